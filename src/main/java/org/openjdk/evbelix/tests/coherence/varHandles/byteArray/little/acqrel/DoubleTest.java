/*
 * One thread stores a fixed double constant into an 8-byte little-endian double slot of a byte
 * array with release semantics. Another thread reads that slot twice with acquire semantics into
 * DD_Result's r1 and r2. The outcome table accepts every pair except the constant followed by 0.0,
 * which would mean the later read saw an older value. Apart from the element type and result
 * class, the layout and access modes match the char case.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.acqrel;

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
 * This tests the ByteArrayViewVarHandle of a double type.
 */
@EvbeLixTest
@Outcome.Outcomes({
    // Each id lists r1 then r2. 0.0 is the value read from the untouched, all-zero bytes.
    @Outcome(id = "0.0, 0.0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
    @Outcome(id = "0.0, 1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
    @Outcome(id = "1.39067116124321E-309, 1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
    @Outcome(id = "1.39067116124321E-309, 0.0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation."),
})
@State
public class DoubleTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] xs = new byte[OFF+8];

    @Actor
    public void actor1() {
        // The whole 8-byte value is written by one release store.
        VH.setRelease(xs, OFF, 1.39067116124321E-309);
    }

    @Actor
    public void actor2(DD_Result r) {
        // The double cast fixes the polymorphic call's return type. Reading r1 before r2 is what
        // makes (constant, 0.0) forbidden.
        r.r1 = (double)VH.getAcquire(xs, OFF);
        r.r2 = (double)VH.getAcquire(xs, OFF);
    }

}
