/*
 * Holds the shared state for a two-actor test where both actors race a compareAndExchangeAcquire
 * on one float field through a VarHandle, each storing the witness value it got, and the arbiter
 * reads the final field after both.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.FFF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome(id = "2.0, 0.0, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = "0.0, 2.3509528E-38, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = "0.0, 0.0, 0.0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = "0.0, 0.0, 2.0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = "0.0, 0.0, 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@State
public class CompareAndExchangeAcquireFloat {
    @Contended
    @jdk.internal.vm.annotation.Contended
    float field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        // A failed lookup is wrapped in a RuntimeException, so class initialisation fails rather
        // than leaving vh unset.
        try {
            vh = MethodHandles.lookup().findVarHandle(
                CompareAndExchangeAcquireFloat.class,
                "field",
                float.class
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Actor
    public void actor1(FFF_Result r) {
        // Succeeds only while the field still holds 0.0f; either way r1 gets the value seen, so
        // losing to actor2 gives 2.0.
        r.r1 = (float) vh.compareAndExchangeAcquire(this, 0.0f, 2.3509528E-38f);
    }

    @Actor
    public void actor2(FFF_Result r) {
        r.r2 = (float) vh.compareAndExchangeAcquire(this, 0.0f, 2);
    }

    @Arbiter
    public void arbiter1(FFF_Result r) {
        // Example: if actor2 wins, r2 is 0.0, r1 is 2.0 and this reads 2.0, the first acceptable
        // outcome.
        r.r3 = field;
    }
}
