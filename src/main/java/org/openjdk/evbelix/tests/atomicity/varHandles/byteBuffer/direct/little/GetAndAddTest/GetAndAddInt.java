/*
 * Two actors each atomically subtract one from the same little-endian int in a direct ByteBuffer
 * and record the value they saw before their own update; an arbiter then reads the final int. A
 * new direct buffer is zero-filled, so two atomic updates give one actor 0, the other -1, and a
 * final -2. A lost update would leave the arbiter reading -1.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.GetAndAddTest;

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
        @Outcome(id = "-1, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "0, -1, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndAdd is atomic")
})
@State
public class GetAndAddInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocateDirect(16 * 8).alignmentOffset(0, 8);
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    // Sized OFF + 8 so the 4-byte int at byte index OFF always fits, since OFF is at most 7.
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF + 8);

    static {
        try {
            // The index passed to each access through this handle is a byte offset into the
            // buffer, not an int index.
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(III_Result r) {
        r.r1 = (int) vh.getAndAdd(byteBuffer, OFF, -1);
    }

    @Actor
    public void actor2(III_Result r) {
        r.r2 = (int) vh.getAndAdd(byteBuffer, OFF, -1);
    }

    @Arbiter
    public void arbiter1(III_Result r) {
        r.r3 = (int) vh.get(byteBuffer, OFF);
    }

}
