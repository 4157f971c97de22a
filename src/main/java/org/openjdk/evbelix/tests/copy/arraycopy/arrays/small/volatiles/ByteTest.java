/*
 * Same check as BooleanTest, for byte arrays. actor1 copies src's single -1 into a fresh
 * one-element array and publishes it through the volatile copy, and actor2 must not see that array
 * with its element still 0.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.volatiles;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"true, 1, 0"}, expect = Expect.FORBIDDEN, desc = "Seeing array, but not its contents.")
@Outcome(id = {"true, 1, -1"}, expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class ByteTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final byte[] src = { -1 };

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile byte[] copy;

    @Actor
    public void actor1() {
        byte[] b = new byte[1];
        System.arraycopy(src, 0, b, 0, b.length);
        copy = b;
    }

    @Actor
    public void actor2(ZIB_Result r) {
        byte[] b = copy;
        if (b != null) {
            r.r1 = b.getClass() == byte[].class;
            r.r2 = b.length;
            r.r3 = b[0];
        } else {
            // A null read reports true, 1, -1, the acceptable complete-update outcome, so an early
            // read is not counted as a failure.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = -1;
        }
    }

}
