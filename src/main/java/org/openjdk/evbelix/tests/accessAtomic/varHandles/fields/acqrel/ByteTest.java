/*
 * Acquire/release check on a byte field: actor1 stores -1 with setRelease, and actor2 reads the
 * field with getAcquire into a B_Result. -1 sets all eight bits, so any value other than 0 or -1
 * falls under the forbidden catch-all outcome.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.B_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class ByteTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // A failed lookup becomes an IllegalStateException, which fails class initialization.
            VH = MethodHandles.lookup().findVarHandle(ByteTest.class, "x", byte.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        // The cast is needed because -1 is an int literal and the VarHandle is typed for byte.
        VH.setRelease(this, (byte)-1);
    }

    @Actor
    public void actor2(B_Result r) {
        // The cast fixes the return type the signature-polymorphic getAcquire is invoked with.
        r.r1 = (byte) VH.getAcquire(this);
    }

}
