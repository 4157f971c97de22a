/*
 * Tests whether a weak acquire compare-and-set and a strong compare-and-set on the same
 * little-endian float slot of a heap ByteBuffer can both win. Each state object starts with zero
 * bytes, which read as 0.0F. actor1 tries to swap in 2.3509528e-38F and actor2 tries to swap in
 * 2.0. The arbiter runs after both and reads the slot, so the outcome table can reject results
 * where both succeed or both fail.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASContendStrongTest;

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
@Outcome(id = {"true, false, 2.3509528E-38"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1")
@Outcome(id = {"false, true, 2.0"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1")
@Outcome(id = {"false, false, 0.0"}, expect = Expect.FORBIDDEN, desc = "not both shall fail")
@Outcome(id = {"true, true, 2.3509528E-38"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = {"true, true, 2.0"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@State
public class WeakCompareAndSetAcquireFloat {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    static {
        try {
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    @Actor
    public void actor1(ZZF_Result r) {
        // A weak CAS may fail even when the slot holds 0.0F, which is why the outcome false, true,
        // 2.0 is accepted even when actor2 did not run first.
        r.r1 = (boolean)vh.weakCompareAndSetAcquire(byteBuffer, OFF, 0.0F, 2.3509528e-38F);
    }

    @Actor
    public void actor2(ZZF_Result r) {
        // The VarHandle invocation converts the int literal 2 to float, which is why the success
        // outcome reads 2.0.
        r.r2 = (boolean)vh.compareAndSet(byteBuffer, OFF, 0.0F, 2);
    }

    @Arbiter
    public void arbiter1(ZZF_Result r) {
        r.r3 = (float)vh.get(byteBuffer, OFF);
    }

}
