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
import org.openjdk.evbelix.infra.results.CC_Result;

import sun.misc.Contended;

/**
 * <h1>The Test</h1>
 * <p>Test that coherence order is enforced.</p>
 *
 * <h1>The Subject</h1>
 * <p>Byte buffer accesses via VarHandle(opaque)</p>
 */

@EvbeLixTest
@Outcome(id = {"\u0000, \u0000"}, expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race.")
@Outcome(id = {"\u0000, A"}, expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency.")
@Outcome(id = {"A, A"}, expect = Expect.ACCEPTABLE, desc = "Observers sees both read.")
@Outcome(id = {"A, \u0000"}, expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
@State
public class CharTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocate(16);

    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setOpaque(buf, off, 'A');
    }

    @Actor
    public void actor2(CC_Result r) {
        r.r1 = (char) VH.getOpaque(buf, off);
        r.r2 = (char) VH.getOpaque(buf, off);
    }

}
