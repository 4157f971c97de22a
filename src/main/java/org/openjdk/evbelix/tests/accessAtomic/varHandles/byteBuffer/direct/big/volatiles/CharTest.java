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
import org.openjdk.evbelix.infra.results.C_Result;

import sun.misc.Contended;

/**
 * Test that volatile accesses on BB views work
 */
@EvbeLixTest
@Outcome(id = "\u0000", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race.")
@Outcome(id = "A",      expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update.")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class CharTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocateDirect(16);

    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setVolatile(buf, off, 'A');
    }

    @Actor
    public void actor2(C_Result r) {
        r.r1 = (char)VH.getVolatile(buf, off);
    }

}
