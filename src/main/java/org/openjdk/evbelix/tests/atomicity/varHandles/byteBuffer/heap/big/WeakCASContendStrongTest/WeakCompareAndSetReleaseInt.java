/*
 * Pits a release-mode weak compare-and-set in actor1 against a strong compare-and-set in actor2,
 * both expecting 0 in a zero-filled heap buffer read as big-endian. r1 and r2 record each call's
 * success flag, and r3 records the value left at byte index OFF. The outcome table allows actor1
 * to lose even when it ran first, but never lets both fail, because the strong CAS then finds 0
 * still there.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.WeakCASContendStrongTest;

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
 * actor1's weak CAS may fail spuriously, but actor2's strong CAS fails only once actor1 has changed
 * the value at OFF in the buffer. So at most one succeeds, and both cannot fail.
 */
@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        // Ids read r1, r2, r3. For false, true, -2, actor2 found 0 and stored -2, and actor1
        // either ran later and saw -2 or failed spuriously before actor2 ran.
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true, -2", expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, 0", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, -2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetReleaseInt {

    // OFF is the alignment offset modulo 8 of index 0 in a separate 128-byte heap buffer, so it
    // lies between 0 and 7.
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
            // The big-endian int view is shared by both actors and addresses the buffer by byte
            // index.
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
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
        // The strong CAS fails only if actor1's CAS took effect first.
        r.r2 = vh.compareAndSet(byteBuffer, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = (int) vh.get(byteBuffer, OFF);
    }
}
