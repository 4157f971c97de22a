/*
 * Same atomicity check as the char case, but for an 8-byte double through a big-endian view
 * VarHandle over a 16-byte heap ByteBuffer. The writer stores one fixed double with setVolatile,
 * and the reader loads it with getVolatile. The outcome ids are the printed forms of the default
 * and of the stored value. Any other reading is forbidden.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.D_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0.0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class DoubleTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle VH = MethodHandles.byteBufferViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);

    @Contended @jdk.internal.vm.annotation.Contended ByteBuffer buf = ByteBuffer.allocate(16);
    // The index is at most 7, so the 8 bytes at off end no later than byte 14 of the 16.
    @Contended @jdk.internal.vm.annotation.Contended int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setVolatile(buf, off, 1.39067116124321e-309);
    }

    @Actor
    public void actor2(D_Result r) {
        r.r1 = (double)VH.getVolatile(buf, off);
    }

}
