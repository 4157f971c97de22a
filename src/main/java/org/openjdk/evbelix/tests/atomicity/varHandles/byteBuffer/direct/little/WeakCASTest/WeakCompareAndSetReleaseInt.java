/*
 * Races two release-mode weak compare-and-sets on one int in a direct byte buffer read as
 * little-endian, then reads that int back in the arbiter. Each state object gets its own
 * zero-filled buffer, so both actors expect 0 at byte index OFF and try to replace it with -1 or
 * -2. The harness calls both actors on one state object and then the arbiter, which fills r1, r2
 * and r3 in the order the outcome ids list them.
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
import org.openjdk.evbelix.infra.results.ZZI_Result;

import sun.misc.Contended;

/**
 * Both actors try to set the value at OFF in the buffer from its initial value, so at most one CAS
 * can succeed. A weak CAS may fail spuriously, so both may fail and leave the initial value.
 */
@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        // Ids read r1, r2, r3. For example, true, false, -1 means actor1 stored -1 and actor2's
        // CAS returned false, so the arbiter sees -1.
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, -2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetReleaseInt {

    // OFF is the alignment offset modulo 8 of index 0 in a separate 128-byte direct buffer, so it
    // lies between 0 and 7.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8);

    // Shared by every state object, because the view handle depends only on the element type and
    // byte order.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    // A length of OFF + 8 leaves room for the 4-byte value at index OFF.
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF + 8);

    static {
        try {
            // The view reads four bytes as an int in little-endian order and takes a byte index,
            // not an element index, in every access below.
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZI_Result r) {
        // May fail spuriously even when the initial value is still there.
        r.r1 = vh.weakCompareAndSetRelease(byteBuffer, OFF, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        // Same race as actor1 but with -2 as the new value, so the final value shows which CAS
        // stored its value.
        r.r2 = vh.weakCompareAndSetRelease(byteBuffer, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = (int) vh.get(byteBuffer, OFF);
    }
}
