/*
 * Races two plain compareAndExchange calls on one String field that both expect to be null. Each
 * witness goes to r1 or r2, and the arbiter stores the final field in r3 once both actors have
 * finished. The loser's witness is the winner's string, so the triple shows which actor got in
 * first.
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
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

/**
 * Both actors try to exchange the field away from its initial value. Exactly one sees the initial
 * value and installs its own, and the other gets back the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // Worked case: actor1 swaps null for object and gets null back, then actor2 sees object
        // and changes nothing, which gives null, object, object. Any triple with two null
        // witnesses would mean both calls matched null, and the outcomes forbid that.
        @Outcome(id = "2, null, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "null, object, object", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "null, null, null", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "null, null, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "null, null, object", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeString {

    // Has no initializer, so it starts as null, the value both exchanges expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // Looked up with type String, matching the field's declared type and the casts the
            // actors apply to the returned witness.
            vh = MethodHandles.lookup().findVarHandle(CompareAndExchangeString.class, "field", String.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(LLL_Result r) {
        // Returns the witness, which is the initial value only if this exchange took effect.
        r.r1 = (String) vh.compareAndExchange(this, null, "object");
    }

    @Actor
    public void actor2(LLL_Result r) {
        // Reference exchanges compare by identity, and only null matches null here, so on a fresh
        // instance only the first caller gets in.
        r.r2 = (String) vh.compareAndExchange(this, null, "2");
    }

    @Arbiter
    public void arbiter1(LLL_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
