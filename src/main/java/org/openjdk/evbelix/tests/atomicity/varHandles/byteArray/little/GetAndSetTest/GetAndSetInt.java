/*
 * Checks that getAndSet through a little-endian int view of a byte array swaps atomically. Two
 * actors each swap their own value into the zero-filled slot at index OFF and keep what they
 * displaced, and arbiter1 reads what is left. If the swaps are atomic, exactly one actor gets back
 * 0 and the other gets back the first actor's value.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.GetAndSetTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

/**
 * Whichever getAndSet takes effect second returns the value written by the first, and the arbiter
 * reads the last write.
 */
@EvbeLixTest
@Description("Tests atomicity of getAndSet.")
@Outcome.Outcomes({
        // Tracing actor1 first: it swaps 0 for -1 and returns 0, then actor2 swaps -1 for 2 and
        // returns -1, and 2 remains. The reverse order gives 2, 0, -1.
        @Outcome(id = "0, -1, 2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "2, 0, -1", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "0, 0, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic")
})
@State
public class GetAndSetInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    // A length of OFF + 8 leaves room for the 4-byte value at index OFF.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] byteArray = new byte[OFF + 8];

    static {
        try {
            vh = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(III_Result r) {
        // The displaced value is 0 if this swap came first, and actor2's 2 otherwise.
        r.r1 = (int) vh.getAndSet(byteArray, OFF, -1);
    }

    @Actor
    public void actor2(III_Result r) {
        // The displaced value is 0 if this swap came first, and actor1's -1 otherwise.
        r.r2 = (int) vh.getAndSet(byteArray, OFF, 2);
    }

    @Arbiter
    public void arbiter1(III_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = (int) vh.get(byteArray, OFF);
    }
}
