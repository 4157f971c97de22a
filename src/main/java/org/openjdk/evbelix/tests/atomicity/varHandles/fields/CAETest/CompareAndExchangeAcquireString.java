/*
 * Two actors race to exchange a String field from null to their own value with acquire ordering,
 * and an arbiter reads the field afterwards. The declared outcomes accept only runs where one
 * exchange returned null and the other returned the winner's value, with the field left holding
 * that value.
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

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome(id = {"2, null, 2"}, expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = {"null, object, object"}, expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = {"null, null, null"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = {"null, null, 2"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = {"null, null, object"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@State
public class CompareAndExchangeAcquireString {

    // Starts null, which is the value both exchanges expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        // findVarHandle throws checked lookup exceptions, so a failure is rethrown unchecked and
        // class initialization fails.
        try {
            vh = MethodHandles.lookup().findVarHandle(CompareAndExchangeAcquireString.class,"field",String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(LLL_Result r) {
        // Returns the value seen: null if this call installed "object", otherwise the string
        // actor2 stored.
        r.r1 = (String) vh.compareAndExchangeAcquire(this,null,"object");
    }

    @Actor
    public void actor2(LLL_Result r) {
        r.r2 = (String) vh.compareAndExchangeAcquire(this,null,"2");
    }

    @Arbiter
    public void arbiter1(LLL_Result r) {
        // Read after both actors finish, so it holds whichever string won the exchange.
        r.r3 = field;
    }
}
