/*
 * Checks that compareAndExchange on an int in a heap ByteBuffer, read little-endian, is atomic
 * when two actors race on one index. Each actor tries to swap 0 for its own value and records the
 * witness it got back. The arbiter records the final value, so a result shows who won and what the
 * loser saw.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest;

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
 * Both actors try to exchange the value at OFF in the buffer away from its initial value. Exactly
 * one sees the initial value and installs its own, and the other gets back the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // Ids list r1, r2 and r3 in order. Here actor2 swapped 0 for -2 first, so actor1 got -2 as
        // its witness and installed nothing, actor2 got 0, and -2 remained.
        @Outcome(id = "-2, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0, -1, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0, 0, 0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    // A length of OFF + 8 leaves room for the 4-byte value at index OFF.
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    static {
        try {
            // Little-endian int view over the buffer. A newly allocated buffer is zero-filled, so
            // the value at OFF starts at 0.
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(III_Result r) {
        // Returns the witness, which is the initial value only if this exchange took effect.
        r.r1 = (int) vh.compareAndExchange(byteBuffer, OFF, 0, -1);
    }

    @Actor
    public void actor2(III_Result r) {
        // actor2 installs -2 rather than -1, so both the witness and the final value show which
        // actor won.
        r.r2 = (int) vh.compareAndExchange(byteBuffer, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(III_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = (int) vh.get(byteBuffer, OFF);
    }
}
