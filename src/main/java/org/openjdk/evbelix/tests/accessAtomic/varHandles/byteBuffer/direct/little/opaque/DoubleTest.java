/*
 * Checks that an opaque eight-byte double write through a little-endian view of a direct
 * ByteBuffer is seen whole by a concurrent opaque read at the same offset. A value mixing bytes
 * from the zeroed buffer and the written constant would read as some third double, which the
 * outcomes mark forbidden.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.opaque;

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
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocateDirect(16);

    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setOpaque(buf, off, 1.39067116124321e-309);
    }

    @Actor
    public void actor2(D_Result r) {
        r.r1 = (double) VH.getOpaque(buf, off);
    }
}
