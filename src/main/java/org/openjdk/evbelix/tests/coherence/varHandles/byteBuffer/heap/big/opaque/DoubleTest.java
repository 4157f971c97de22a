/*
 * Defines a coherence test. actor1 does one opaque write of a fixed double into a 16-byte heap
 * buffer, and actor2 does two opaque reads of the same slot. The outcome where the first read sees
 * the write but the second sees 0.0 is forbidden.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.big.opaque;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.DD_Result;

import sun.misc.Contended;

/**
 * <h1>The Test</h1>
 * <p>Test that coherence order is enforced.</p>
 *
 * <h1>The Subject</h1>
 * <p>Byte buffer accesses via VarHandle(opaque)</p>
 */

@EvbeLixTest
@Outcome(id = {"0.0, 0.0"}, expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race.")
@Outcome(id = {"0.0, 1.39067116124321E-309"}, expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency.")
@Outcome(id = {"1.39067116124321E-309, 1.39067116124321E-309"}, expect = Expect.ACCEPTABLE, desc = "Observers sees both read.")
@Outcome(id = {"1.39067116124321E-309, 0.0"}, expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
@State
public class DoubleTest {

    // Views the byte buffer as big-endian doubles, so each access moves 8 bytes starting at a byte
    // index.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocate(16);

    // alignmentOffset returns a value from 0 to 7 here, and off + 8 stays within the 16 bytes;
    // both actors use off as the index.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, Double.BYTES);

    @Actor
    public void actor1() {
        VH.setOpaque(buf, off, 1.39067116124321E-309);
    }

    @Actor
    public void actor2(DD_Result r) {
        // These are two opaque reads of one index in program order. The outcomes accept 0.0
        // followed by the written value, but forbid the written value followed by 0.0.
        r.r1 = (double) VH.getOpaque(buf, off);
        r.r2 = (double) VH.getOpaque(buf, off);
    }

}
