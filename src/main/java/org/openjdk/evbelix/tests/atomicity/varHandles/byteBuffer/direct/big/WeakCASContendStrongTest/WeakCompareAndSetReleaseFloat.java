/*
 * Pits a weak compare-and-set with release semantics against a strong compare-and-set on the same
 * float, stored big-endian in a direct byte buffer. Each instance owns its own zero-filled buffer.
 * actor1 tries to change 0 to one value and actor2 tries to change 0 to 2, and the arbiter reads
 * what ended up stored. The outcome table accepts only a single winner, with the stored value
 * matching that winner.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASContendStrongTest;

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
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false," + " 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true," + " 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, 0.0", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true," + " 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true," + " 2.0", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
})
@State
public class WeakCompareAndSetReleaseFloat {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer;

    static {
        try {
            // View of the buffer's bytes as big-endian floats; a failure to create it is rethrown
            // unchecked, which fails class initialization.
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.BIG_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public WeakCompareAndSetReleaseFloat() {
        // OFF + 8 bytes leaves room for the 4-byte float at index OFF, and allocateDirect
        // zero-fills, so the expected value 0f holds until an actor succeeds.
        byteBuffer = ByteBuffer.allocateDirect(OFF + 8);
    }

    @Actor
    public void actor1(ZZF_Result r) {
        // The weak form may fail even while the stored value is 0; its outcome goes to r1 and
        // actor2's to r2.
        r.r1 = vh.weakCompareAndSetRelease(byteBuffer, OFF, 0f, 2.3509528e-38f);
    }

    @Actor
    public void actor2(ZZF_Result r) {
        r.r2 = vh.compareAndSet(byteBuffer, OFF, 0f, 2f);
    }

    @Arbiter
    public void arbiter1(ZZF_Result r) {
        // Read after both actors have run; the cast matches the float view's access type.
        r.r3 = (float) vh.get(byteBuffer, OFF);
    }
}
