/*
 * Declares a two-actor test. actor1 writes a plain float field and then compare-and-sets an
 * AtomicInteger guard from 0 to 42. actor2 adds 42 to the guard, reports the old value as 0 or 42,
 * and then reads the float; the outcome table forbids a set guard paired with 0.0.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = {"0, 0.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = {"0, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = {"42, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = {"42, 0.0"}, expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_getAndAdd_compareAndSet_float {

    // -------------------------------- default guard ------------------------

    @Contended @jdk.internal.vm.annotation.Contended final AtomicInteger g = new AtomicInteger();
    @Contended @jdk.internal.vm.annotation.Contended public      float a;

    // -------------------------------- set guard ---------------------------

    @Actor
    public void actor1() {
        a = 42.0f;
        g.compareAndSet(0, 42);
    }

    @Actor
    public void actor2(IF_Result r) {
        // getAndAdd returns the old value, and any nonzero old value is reported as 42. If this
        // add runs first, actor1's compareAndSet(0, 42) then fails, because the guard is no longer
        // 0.
        r.r1 = g.getAndAdd(42) == 0 ? 0 : 42;
        r.r2 = a;
    }
}
