/*
 * Tests whether getAndAdd on a little-endian int view over a heap ByteBuffer is atomic. Two actors
 * each subtract 1 from the same int at byte index OFF and keep the value they saw. The arbiter
 * then reads the final int after both actors have run.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.GetAndAddTest;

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

@EvbeLixTest
@Description("Tests atomicity of getAndAdd.")
@Outcome.Outcomes({
        // The buffer starts zero-filled, so one actor sees 0, the other sees -1, and the final
        // value is -2. The result 0, 0, -1 would mean one subtraction was lost.
        @Outcome(id = {"-1, 0, -2"}, expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = {"0, -1, -2"}, expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = {"0, 0, -1"}, expect = Expect.FORBIDDEN, desc = "This won't happen because getAndAdd is atomic")
})
@State
public class GetAndAddInt {


    // Every access uses this as its byte index. It is the alignment offset reported for index 0 of
    // a 128-byte buffer at unit size 8.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final static int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle vh;

    static {
        try {
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Sized OFF + 8 so that the four bytes at index OFF fit; each state object owns its own
    // buffer.
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    @Actor
    public void actor1(III_Result result) {
        result.r1 = (int) vh.getAndAdd(byteBuffer, OFF, -1);
    }

    @Actor
    public void actor2(III_Result result) {
        result.r2 = (int) vh.getAndAdd(byteBuffer, OFF, -1);
    }

    @Arbiter
    public void arbiter1(III_Result result) {
        result.r3 = (int) vh.get(byteBuffer, OFF);

    }
}
