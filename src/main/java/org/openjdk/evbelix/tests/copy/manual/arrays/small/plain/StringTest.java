/*
 * Checks whether a reader that sees a freshly published one-element String array also sees its
 * element. actor1 builds a new array, fills it from src and stores it in copy; actor2 reads copy
 * into a ZIL_Result. Both declared outcomes are acceptable.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.small.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "true, 1, null", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents."),
    @Outcome(id = "true, 1, object", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update."),
})
@State
public class StringTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final String[] src;

    static {
        src = new String[1];
        src[0] = "object";
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] copy;

    @Actor
    public void actor1() {
        String[] c = new String[1];
        c[0] = src[0];
        copy = c;
    }

    @Actor
    public void actor2(ZIL_Result r) {
        String[] c = copy;
        if (c != null) {
            r.r1 = (c.getClass() == String[].class);
            r.r2 = c.length;
            r.r3 = c[0];
        } else {
            // When nothing has been published yet, actor2 reports the complete-update values, so
            // that case is also counted as acceptable.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = "object";
        }
    }

}
