/*
 * Races two plain compare-and-exchange calls on one float array element, each expecting 0.0f, and
 * records both witnesses and the element's final value. Both actors run concurrently on one state,
 * and arbiter1 runs after both.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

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

/**
 * Both actors try to exchange the single array element away from its initial value. Exactly one
 * sees the initial value and installs its own, and the other gets back the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        // Ids are r1, r2, r3. In this outcome actor2 wins: actor1's witness is 2.0, actor2's
        // witness is the initial 0.0, and the element ends as 2.0. Two witnesses of 0.0 would mean
        // two successful exchanges.
        @Outcome(id = "2.0, 0.0, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0.0, 2.3509528E-38, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0.0, 0.0, 0.0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0.0, 0.0, 2.0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0.0, 0.0, 2.3509528E-38", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeFloat {

    // Padded by both Contended annotations, so the array reference sits apart from neighbouring
    // fields.
    @Contended
    @jdk.internal.vm.annotation.Contended
    float[] array = new float[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // An element handle for float[], so each call takes the array, an int index, then
            // float expected and new values.
            vh = MethodHandles.arrayElementVarHandle(float[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(FFF_Result r) {
        // Returns the witness, which is the initial value only if this exchange took effect.
        r.r1 = (float) vh.compareAndExchange(array, 0, 0.0f, 2.3509528e-38f);
    }

    @Actor
    public void actor2(FFF_Result r) {
        // 2.0f differs from actor1's new value and from the initial 0.0, so r3 alone shows which
        // actor won.
        r.r2 = (float) vh.compareAndExchange(array, 0, 0.0f, 2.0f);
    }

    @Arbiter
    public void arbiter1(FFF_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
