/*
 * Both actors call compareAndExchangeAcquire on the same byte field of a fresh state, each
 * expecting 0 and writing its own value. An arbiter then reads the field. The VarHandle is looked
 * up once in the static initializer and shared by all instances. Outcome ids list actor1's
 * witness, actor2's witness and the final field.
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
import org.openjdk.evbelix.infra.results.BBB_Result;

import sun.misc.Contended;

/**
 * Both actors try to exchange the field away from its initial value. Exactly one sees the initial
 * value and installs its own, and the other gets back the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // actor2 exchanged first. actor1 got back 2 as its witness and failed, while actor2 got
        // back the initial 0 and the field ends at 2.
        @Outcome(id = "2, 0, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0, -1, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0, 0, 0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeAcquireByte {

    // Starts at the default 0, which is the value both actors expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The lookup goes by field name and type, so renaming or retyping field makes class
            // initialization fail.
            vh = MethodHandles.lookup().findVarHandle(CompareAndExchangeAcquireByte.class, "field", byte.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(BBB_Result r) {
        // Returns the witness, which is the initial value only if this exchange took effect.
        r.r1 = (byte) vh.compareAndExchangeAcquire(this, (byte) 0, (byte) -1);
    }

    @Actor
    public void actor2(BBB_Result r) {
        // Expects the same 0 as actor1. Whichever exchange comes second sees the other's value and
        // leaves the field unchanged.
        r.r2 = (byte) vh.compareAndExchangeAcquire(this, (byte) 0, (byte) 2);
    }

    @Arbiter
    public void arbiter1(BBB_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
