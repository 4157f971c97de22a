/*
 * One thread stores 'A' into a char slot of a byte array with release semantics, while another
 * reads that slot twice with acquire semantics. The two reads land in a CC_Result as r1 and r2.
 * The outcome table accepts every pair except 'A' followed by the zero default, which would mean
 * the later read saw an older value than the earlier one.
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
import org.openjdk.evbelix.infra.results.CC_Result;

import sun.misc.Contended;

/**
 * This tests the ByteArrayViewVarHandle of a char type.
 */
@EvbeLixTest
@Outcome.Outcomes({
    // Each id lists r1 then r2, with \0 standing for the untouched array.
    @Outcome(id = "\0, \0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
    @Outcome(id = "\0, A", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
    @Outcome(id = "A, A", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
    @Outcome(id = "A, \0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation."),
})
@State
public class CharTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] xs = new byte[OFF+8];

    @Actor
    public void actor1() {
        VH.setRelease(xs, OFF, 'A');
    }

    @Actor
    public void actor2(CC_Result r) {
        // The cast fixes the polymorphic call's return type as char. Reading into r1 before r2 is
        // what makes ('A', '\0') a coherence violation.
        r.r1 = (char)VH.getAcquire(xs, OFF);
        r.r2 = (char)VH.getAcquire(xs, OFF);
    }

}
