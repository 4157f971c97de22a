/*
 * A single double is written in opaque mode and read back through a big-endian byte-buffer
 * VarHandle over a 16-byte heap buffer. actor1 stores one fixed value and actor2 copies what it
 * reads into the result. The outcomes accept only the default 0.0 or that exact value; anything
 * else counts as a torn access.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.opaque;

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
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocate(16);

    // alignmentOffset returns a value from 0 to 7, so an 8-byte double at off always fits within
    // the 16 bytes.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setOpaque(buf, off, 1.39067116124321E-309);
    }

    @Actor
    public void actor2(D_Result r) {
        r.r1 = (double) VH.getOpaque(buf, off);
    }
}
