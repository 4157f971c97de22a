/*
 * Defines a two-actor state in which actor1 copies a 131072-element static String array element by
 * element into a new array and publishes it through the plain field copy, while actor2 reads copy
 * and classifies what it sees into a ZII_Result. The outcome annotations mark which r3 codes are
 * acceptable and which are forbidden.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.large.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id    = "true, 131072, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array with all elements set.")
@Outcome(id    = "true, 131072, 1", expect = Expect.ACCEPTABLE, desc = "Seeing array, but some contents are default")
@Outcome(id    = "true, 131072, 2", expect = Expect.FORBIDDEN,  desc = "Seeing array, but some contents are weird")
@Outcome(id    = "true, 131072, 3", expect = Expect.FORBIDDEN,  desc = "Seeing array, but some contents are default/weird")
@State
public class StringTest {

    @jdk.internal.vm.annotation.Contended
    @Contended
    static final String[] src;

    @jdk.internal.vm.annotation.Contended
    @Contended
    String[] copy;

    static {
        src = new String[131072];
        for (int c = 0; c < src.length; c++) {
            // Every element holds the same literal, which actor2 relies on for its identity check.
            src[c] = "object";
        }
    }

    @Actor
    public void actor1() {
        String[] c = new String[131072];
        for (int i = 0; i < src.length; i++) {
            c[i] = src[i];
        }
        copy = c;
    }

    @Actor
    public void actor2(ZII_Result r) {
        String[] c = copy;
        if (c != null) {
            // r1 checks the array class and r2 the length; r3 is 1 if any null was seen, plus 2 if
            // any non-null element is not the literal, so a mix of both gives 3.
            r.r1 = (c.getClass() == String[].class);
            r.r2 = c.length;
            boolean defs = false;
            boolean weird = false;
            for (String s : c) {
                // Reference comparison is enough because src holds the literal, and equal string
                // literals are the same instance.
                boolean isObj = (s == "object");
                boolean isDef = (s == null);
                defs |= isDef;
                weird |= (!isDef && !isObj);
            }
            r.r3 = ((defs ? 1 : 0) + (weird ? 2 : 0));
        } else {
            // When nothing has been published yet, the result is reported as if the full array had
            // been seen: true, 131072, 0.
            r.r1 = true;
            r.r2 = 131072;
            r.r3 = 0;
        }
    }

}
