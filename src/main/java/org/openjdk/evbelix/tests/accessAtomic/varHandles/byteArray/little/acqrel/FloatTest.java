/*
 * Test state for acquire/release access to a float stored little-endian inside a byte array
 * through a VarHandle view. actor1 writes one fixed value with setRelease, and actor2 reads it
 * with getAcquire into F_Result. Only the default 0.0 or that exact value is accepted, so any
 * mixed bytes count as a forbidden outcome.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.F_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = {"0.0"}, expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = {"2.3509528E-38"}, expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class FloatTest {

    @jdk.internal.vm.annotation.Contended
    @Contended
    final static int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @jdk.internal.vm.annotation.Contended
    @Contended
    final static VarHandle VH = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);

    @jdk.internal.vm.annotation.Contended
    @Contended
    byte[] xs = new byte[OFF + 8];

    @Actor
    public void actor1() {
        VH.setRelease(xs, OFF, 2.3509528E-38f);
    }

    @Actor
    public void actor2(F_Result r) {
        // The (float) cast sets the return type of the signature-polymorphic getAcquire call.
        r.r1 = (float) VH.getAcquire(xs, OFF);
    }

}
