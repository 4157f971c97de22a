/*
 * Runs a weak acquire compare-and-set and a strong compare-and-set from two actors against the
 * same 4-byte float slot of a direct little-endian buffer. Each actor tries to replace 0.0 with
 * its own value. The arbiter then reads the slot, so each result holds both success flags and the
 * float that stayed. Each instance owns its own zeroed buffer, so every run starts from 0.0 and at
 * most one swap can match. The outcome ids use the printed form of the written values, which is
 * why actor1's long literal appears as 2.3509528E-38.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASContendStrongTest;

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

/**
 * @test
 * @summary Tests weakCompareAndSet contend with strong compareAndSet.
 */

@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, 0.0", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2.0", expect = Expect.FORBIDDEN, desc = "not both shall succeed")})
@State
public class WeakCompareAndSetAcquireFloat {
    // Byte index of the slot in every instance's buffer, taken from what alignmentOffset(0, 8)
    // reports for a sample 128-byte direct buffer, so it lies in 0 to 7.
    static final @Contended @jdk.internal.vm.annotation.Contended int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8);
    static final @Contended @jdk.internal.vm.annotation.Contended VarHandle vh;

    static {
        try {
            // A failure is rethrown unchecked from the static initializer, so it surfaces as an
            // error when the class is first initialized.
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF + 8);

    @Actor
    public void actor1(ZZF_Result r) {
        // The weak form may fail even while the slot still holds 0.0. r1 is true only when this
        // call stored the value.
        r.r1 = vh.weakCompareAndSetAcquire(byteBuffer, OFF, 0f, 2.35095282773002933e-38f);
    }

    @Actor
    public void actor2(ZZF_Result r) {
        // The literal 2 is widened to 2.0f. The call fails if actor1 has already replaced the 0.0.
        r.r2 = vh.compareAndSet(byteBuffer, OFF, 0f, 2);
    }

    @Arbiter
    public void arbiter1(ZZF_Result r) {
        // Runs after both actors, so it reports the value left in the slot; the cast fixes the
        // call's return type to float.
        r.r3 = (float) vh.get(byteBuffer, OFF);
    }
}
