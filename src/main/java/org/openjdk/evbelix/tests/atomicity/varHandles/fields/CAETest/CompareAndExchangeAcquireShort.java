/*
 * Checks that two threads racing compareAndExchangeAcquire on one short field cannot both succeed.
 * Each actor expects 0, the field's default, and stores its own value, and the arbiter then
 * records the field's final value.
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
import org.openjdk.evbelix.infra.results.SSS_Result;

import sun.misc.Contended;

/**
 * Both actors try to exchange the field away from its initial value. Exactly one sees the initial
 * value and installs its own, and the other gets back the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // Ids read r1, r2, r3. Here actor2 saw 0 and wrote 2, so actor1 got 2 back and the field
        // ends at 2. Every forbidden id has both actors seeing 0.
        @Outcome(id = "2, 0, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0, -1, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0, 0, 0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeAcquireShort {

    // There is no initializer, so every new instance starts at 0, which is the expected value both
    // actors pass. The two Contended annotations ask the JVM to pad the field away from its
    // neighbours.
    @Contended
    @jdk.internal.vm.annotation.Contended
    short field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The name and type must match the declared field exactly, or the lookup throws.
            vh = MethodHandles.lookup().findVarHandle(CompareAndExchangeAcquireShort.class, "field", short.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(SSS_Result r) {
        // Returns the witness, which is the initial value only if this exchange took effect.
        r.r1 = (short) vh.compareAndExchangeAcquire(this, (short) 0, (short) -1);
    }

    @Actor
    public void actor2(SSS_Result r) {
        r.r2 = (short) vh.compareAndExchangeAcquire(this, (short) 0, (short) 2);
    }

    @Arbiter
    public void arbiter1(SSS_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
