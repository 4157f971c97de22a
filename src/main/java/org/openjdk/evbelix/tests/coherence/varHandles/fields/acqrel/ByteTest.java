/*
 * Same coherence test as the boolean variant, on a byte field: actor1 stores -1 with release
 * semantics while actor2 takes two acquire reads of it. Every pair except -1 then 0 is accepted,
 * since reading the new value and then the old one would break per-field coherence.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.BB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0",   expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "0, -1",  expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "-1, 0",  expect = Expect.FORBIDDEN,  desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class ByteTest {

    // Padding requested for both the field and the handle, under either annotation type the JDK
    // honours.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte x;
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            VH = MethodHandles.lookup().findVarHandle(ByteTest.class, "x", byte.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Failing class initialisation here stops any test from running with an unset handle.
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        // -1 differs from the default 0, so any nonzero read shows the store was observed.
        VH.setRelease(this, (byte) -1);
    }

    @Actor
    public void actor2(BB_Result r) {
        r.r1 = (byte) VH.getAcquire(this);
        // Second read on the same thread; seeing 0 here after -1 above is the forbidden outcome.
        r.r2 = (byte) VH.getAcquire(this);
    }

}
