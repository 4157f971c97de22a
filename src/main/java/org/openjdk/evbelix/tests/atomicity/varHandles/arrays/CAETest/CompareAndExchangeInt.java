/*
 * Declares a state with one int array element that two actors race to change from 0 through
 * compareAndExchange, with one actor writing -1 and the other -2, each keeping the witness value
 * it got back. The arbiter then reads the element.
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
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        @Outcome(id = "-2, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0, -1, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0, 0, 0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeInt {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int[] array = new int[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // Element VarHandle over int[], whose coordinates are the array and an int index.
            vh = MethodHandles.arrayElementVarHandle(int[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(III_Result r) {
        // Keeps the witness value: 0 if this call won and stored -1, or -2 if actor2 had already
        // stored its value.
        r.r1 = (int) vh.compareAndExchange(array, 0, 0, -1);
    }

    @Actor
    public void actor2(III_Result r) {
        r.r2 = (int) vh.compareAndExchange(array, 0, 0, -2);
    }

    @Arbiter
    public void arbiter1(III_Result r) {
        // Plain read, taken only after both actors have run.
        r.r3 = array[0];
    }
}
