/*
 * Declares a test state with one int field x; actor1 writes -1 to it in release mode and actor2
 * reads it in acquire mode into I_Result.r1. Outcomes 0 and -1 are accepted, and anything else is
 * forbidden.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.I_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class IntTest {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x;
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;
    static {
        // A failed lookup becomes IllegalStateException, so the class fails to initialize.
        try {
            VH = MethodHandles.lookup()
                                          .findVarHandle(IntTest.class, "x", int.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        VH.setRelease(this, -1);
    }

    @Actor
    public void actor2(I_Result r) {
        // The (int) cast gives the signature-polymorphic getAcquire an int return type, matching
        // x.
        r.r1 = (int) VH.getAcquire(this);
    }

}
