/*
 * Two actors race weakCompareAndSetRelease on one float stored little-endian in a direct
 * ByteBuffer, each expecting 0.0F and writing a different value. The arbiter then reads the float
 * that was stored. A weak CAS may fail spuriously, so the outcomes allow either actor to win or
 * both to fail. Both succeeding is forbidden.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASTest;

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
import org.openjdk.evbelix.infra.results.ZZF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0.0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2.0", expect = Expect.FORBIDDEN, desc = "not both shall succeed")})
@State
public class WeakCompareAndSetReleaseFloat {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static{
        try {
            // The view handle treats the buffer as little-endian float[] with a byte index; any
            // failure here is rethrown as a RuntimeException from class initialization.
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF+8);
    @Actor
    public void actor1(ZZF_Result r) {
        r.r1 = (boolean) vh.weakCompareAndSetRelease(byteBuffer, OFF, 0.0F, 2.35095283E-38F);
    }
    @Actor
    public void actor2(ZZF_Result r) {
        // The int literal 2 is widened to 2.0F when the call is adapted to the handle's float
        // type, which matches the "2.0" outcome.
        r.r2 = (boolean) vh.weakCompareAndSetRelease(byteBuffer, OFF, 0.0F, 2);
    }
    @Arbiter
    public void arbiter1(ZZF_Result r) {
        // Called after both actors finish, so it reads the value left by whichever CAS succeeded,
        // or 0.0 if neither did.
        r.r3 = (float) vh.get(byteBuffer, OFF);
    }
}
