/*
 * Defines a stress-test state in which two actors race to flip a boolean field from its default
 * false to true with a release-mode compare-and-exchange, each saving the value it found. The
 * arbiter then reads the field, and the outcome annotations list which triples of actor1 result,
 * actor2 result and final field value are acceptable or forbidden.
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
import org.openjdk.evbelix.infra.results.ZZZ_Result;

import sun.misc.Contended;

/**
 * compareAndExchangeRelease method for boolean value
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // Exactly one exchange should find false and write true, so one actor sees false, the
        // other sees true, and the field ends true.
        @Outcome(id = "true, false, true", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, true, true", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, false, false", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "false, false, true", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "false, false, true", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeReleaseBoolean {

    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean field;

    // Resolved once in the static initializer; a failed lookup is rethrown as a RuntimeException,
    // so the class fails to initialize.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    static {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            vh = l.findVarHandle(CompareAndExchangeReleaseBoolean.class, "field", boolean.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZZ_Result r) {
        // compareAndExchangeRelease returns the value it found, whether or not it swapped, so
        // false here means this actor made the change.
        r.r1 = (boolean)vh.compareAndExchangeRelease(this,false,true);
    }

    @Actor
    public void actor2(ZZZ_Result r) {
        r.r2 = (boolean)vh.compareAndExchangeRelease(this,false,true);
    }


    @Arbiter
    public void arbiter1(ZZZ_Result r) {
        r.r3 = field;
    }
}
