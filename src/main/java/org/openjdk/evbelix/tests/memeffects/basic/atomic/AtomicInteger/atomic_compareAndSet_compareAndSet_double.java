/*
 * Runs the same guard check as the byte test, with a double payload: actor1 stores 42 into the
 * double and then swaps the guard from 0 to 42, and actor2 swaps it back and reads the double.
 * Seeing the guard swapped while still reading 0.0 is forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ID_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0.0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "0, 42.0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "42, 42.0", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = "42, 0.0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_compareAndSet_compareAndSet_double {

    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicInteger g = new AtomicInteger();

    @Contended
    @jdk.internal.vm.annotation.Contended
    public double a;

    @Actor
    public void actor1() {
        // The payload differs from the field's default 0.0, so a stale read shows up as 0.0 in the
        // second result field.
        a = 42;
        g.compareAndSet(0, 42);
    }

    @Actor
    public void actor2(ID_Result r) {
        // 42 is recorded only when the exchange succeeded, meaning actor1's exchange had already
        // taken effect.
        r.r1 = g.compareAndSet(42, 0) ? 42 : 0;
        r.r2 = a;
    }

}
