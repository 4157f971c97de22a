/*
 * Tests whether a weak acquire compare-and-set and a strong compare-and-set on the same
 * little-endian int slot of a heap ByteBuffer can both win. A fresh buffer holds zeros, so both
 * calls expect 0; actor1 writes -1 and actor2 writes -2. The arbiter runs after both and reads the
 * slot, so the final value shows which actor won, and 0 shows that neither succeeded.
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
import org.openjdk.evbelix.infra.results.ZZI_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome(id = {"true, false, -1"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1")
@Outcome(id = {"false, true, -2"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1")
@Outcome(id = {"false, false, 0"}, expect = Expect.FORBIDDEN, desc = "not both shall fail")
@Outcome(id = {"true, true, -1"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = {"true, true, -2"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@State
public class WeakCompareAndSetAcquireInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    static {
        try {
            vh = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    @Actor
    public void actor1(ZZI_Result r) {
        // A weak CAS may fail even when the slot holds 0, which is why false, true, -2 is accepted
        // even when actor2 did not run first.
        r.r1 = (boolean)vh.weakCompareAndSetAcquire(byteBuffer, OFF, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        r.r2 = (boolean)vh.compareAndSet(byteBuffer, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Runs after both actors, so -1 or -2 shows which CAS stored its value, and 0 would mean
        // neither did.
        r.r3 = (int)vh.get(byteBuffer, OFF);
    }

}
