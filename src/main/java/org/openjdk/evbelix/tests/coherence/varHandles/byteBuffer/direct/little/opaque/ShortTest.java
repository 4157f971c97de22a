/*
 * Checks coherence for opaque access to a short in a direct little-endian ByteBuffer. actor1
 * writes -1 once while actor2 reads the same slot twice. Seeing -1 and then 0 means the second
 * read went back to an older value, which is forbidden.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.opaque;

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

@EvbeLixTest
@Outcome.Outcomes({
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
    ByteBuffer buf = ByteBuffer.allocateDirect(16);

    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        VH.setOpaque(buf, off, (short)-1);
    }

    @Actor
    public void actor2(SS_Result r) {
        // The casts give the signature-polymorphic getOpaque call a short return type.
        r.r1 = (short) VH.getOpaque(buf, off);
        r.r2 = (short) VH.getOpaque(buf, off);
    }

}
