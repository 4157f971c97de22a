/*
 * Checks that a volatile write and read through a big-endian double view of a direct ByteBuffer
 * are atomic. One actor stores a fixed double while the other reads it into D_Result, so only the
 * zeroed default or the full written value is acceptable.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles;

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

/**
 * Test that volatile accesses on BB views work
 */
@EvbeLixTest
@Outcome(id = "0.0",                  expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race.")
@Outcome(id = "1.39067116124321E-309",      expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update.")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class DoubleTest {

    /**
     * Its access modes take a ByteBuffer and a byte index, and read or write eight bytes as one
     * big-endian double.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);

    /**
     * Direct buffers start zero-filled, which is why 0.0 is an acceptable outcome for a read that
     * happens before the write.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocateDirect(16);

    /**
     * The byte index comes from the buffer's alignment at index 0 for an 8-byte unit, and both
     * actors use this same index.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        // The literal must stay equal to the ACCEPTABLE outcome id; if one changes, the other must
        // change with it.
        VH.setVolatile(buf, off, 1.39067116124321E-309);
    }

    @Actor
    public void actor2(D_Result r) {
        // The cast makes double the return type of the signature-polymorphic getVolatile call,
        // matching the double view.
        r.r1 = (double)VH.getVolatile(buf, off);
    }

}
