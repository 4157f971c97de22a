/*
 * Checks that a concurrent opaque read of a little-endian double, stored through a byte-array view
 * VarHandle, never sees a torn value. One actor does an opaque write of a fixed double into the
 * 8-byte slot at the aligned offset, and the other does an opaque read of that slot into the
 * result. Only the all-zero default or the full written value are accepted outcomes.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.opaque;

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
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation."),
})
@State
public class DoubleTest {

    // alignment offset used as the VH index, with the array padded to fit it
    @Contended @jdk.internal.vm.annotation.Contended static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended @jdk.internal.vm.annotation.Contended static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);
    @Contended @jdk.internal.vm.annotation.Contended byte[] xs = new byte[OFF + 8];

    @Actor
    public void actor1() {
        // This constant must stay identical to the acceptable outcome id above, or complete reads
        // get counted as forbidden.
        VH.setOpaque(xs, OFF, 1.39067116124321e-309);
    }

    @Actor
    public void actor2(D_Result r) {
        r.r1 = (double) VH.getOpaque(xs, OFF);
    }
}
