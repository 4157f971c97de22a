/*
 * Checks how a freshly copied array is published through a plain field. actor1 fills a new
 * one-element boolean array from a static source holding true via System.arraycopy and stores it
 * in copy. actor2 records the array's class check, its length and its element. A false element
 * means the array was seen without its copied contents.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIZ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "true, 1, false", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents."),
        @Outcome(id = "true, 1, true", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
})
@State
public class BooleanTest {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final boolean[] src = new boolean[1];

    static {
        src[0] = true;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean[] copy;

    @Actor
    public void actor1() {
        boolean[] c = new boolean[1];
        System.arraycopy(src, 0, c, 0, 1);
        copy = c;
    }

    @Actor
    public void actor2(ZIZ_Result r) {
        boolean[] c = copy;
        if (c != null) {
            r.r1 = c.getClass() == boolean[].class;
            r.r2 = c.length;
            r.r3 = c[0];
        } else {
            // When no array has been published yet, actor2 reports the complete-update values, so
            // a null read never gives a result of its own.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = true;
        }
    }

}
