/*
 * Checks that an array filled by System.arraycopy and then published through a volatile field is
 * never seen by the reader with its element still at the default. actor1 copies src's single true
 * into a fresh one-element array before the volatile write to copy. actor2 reads copy once and
 * reports whether the class matches, the length and the element, and the outcomes forbid true, 1,
 * false.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.volatiles;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIZ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"true, 1, false"}, expect = Expect.FORBIDDEN, desc = "Seeing array, but not its contents.")
@Outcome(id = {"true, 1, true"}, expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class BooleanTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final boolean[] src = { true };

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile boolean[] copy;

    @Actor
    public void actor1() {
        boolean[] b = new boolean[1];
        System.arraycopy(src, 0, b, 0, b.length);
        copy = b;
    }

    @Actor
    public void actor2(ZIZ_Result r) {
        boolean[] b = copy;
        if (b != null) {
            r.r1 = b.getClass() == boolean[].class;
            r.r2 = b.length;
            r.r3 = b[0];
        } else {
            // Before actor1 has published, report the complete-update triple so that an early read
            // is counted as acceptable rather than as an unlisted outcome.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = true;
        }
    }

}
