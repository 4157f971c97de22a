/*
 * Sets up a coherence test on a little-endian short view of a heap ByteBuffer. One actor writes -1
 * with volatile semantics at byte offset off. The other reads that same slot twice with volatile
 * semantics into an SS_Result, and the outcome annotations classify each pair it sees.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.little.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.SS_Result;

import sun.misc.Contended;

/**
 * A volatile write to a little-endian short view of a heap byte buffer races two volatile reads of
 * it. Once r1 sees -1, coherence forbids r2 from reading the older 0.
 */
@EvbeLixTest
@Outcome.Outcomes({
        // Ids list r1 then r2, and only a first read of -1 followed by a second read of 0 counts
        // as a failure.
        @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "-1, 0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class ShortTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocate(16);

    // alignmentOffset returns 0..7, so an access of up to 8 bytes at off fits the 16-byte buffer.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setVolatile(buf, off, (short) -1);
    }

    @Actor
    public void actor2(SS_Result r) {
        // The two reads stay in this order: seeing the write first and then the default is the
        // forbidden outcome.
        r.r1 = (short) VH.getVolatile(buf, off);
        r.r2 = (short) VH.getVolatile(buf, off);
    }

}
