/*
 * Two actors each subtract 1 from the same int of a direct ByteBuffer through a big-endian int
 * view VarHandle, and each stores the value it saw before its own update. The arbiter then reads
 * the final value. The buffer starts zeroed, so an atomic getAndAdd gives one actor 0, the other
 * -1, and leaves -2; both seeing 0 with a final -1 would mean one update was lost.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.GetAndAddTest;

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

    // Byte index of the tested int, taken once as alignmentOffset(0, 8) of a separate 128-byte
    // direct buffer; every instance reuses it.
    @Contended @jdk.internal.vm.annotation.Contended static final int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8);
    @Contended @jdk.internal.vm.annotation.Contended static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF + 8);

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
