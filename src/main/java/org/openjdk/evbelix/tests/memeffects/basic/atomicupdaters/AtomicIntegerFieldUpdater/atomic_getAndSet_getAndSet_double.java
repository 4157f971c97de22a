/*
 * State for a two-actor test: actor1 writes the plain double a and then sets volatile int v to 42
 * through a field updater, while actor2 swaps 42 into v and then reads a. If actor2's swap returns
 * 42, actor1's swap came first, so it must also see a as 42. That is why "42, 0.0" is forbidden
 * and the other outcomes are allowed.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicIntegerFieldUpdater;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ID_Result;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = {"0, 0.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = {"0, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = {"42, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = {"42, 0.0"}, expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_getAndSet_getAndSet_double {

    @jdk.internal.vm.annotation.Contended
    @sun.misc.Contended
    static final AtomicIntegerFieldUpdater<atomic_getAndSet_getAndSet_double> g = AtomicIntegerFieldUpdater.newUpdater(atomic_getAndSet_getAndSet_double.class, "v");

    @jdk.internal.vm.annotation.Contended
    @sun.misc.Contended
    volatile int v;

    @jdk.internal.vm.annotation.Contended
    @sun.misc.Contended
    public double a;

    @Actor
    public void actor1() {
        // The plain write of a comes before the updater's swap on v, which the forbidden outcome
        // depends on.
        a = 42;
        g.getAndSet(this, 42);
    }
    
    @Actor
    public void actor2(ID_Result r) {
        // Both actors only ever store 42, so getAndSet returns either 0 or 42, and the ternary
        // reports exactly one of those two values.
        r.r1 = g.getAndSet(this, 42) == 0 ? 0 : 42;
        r.r2 = a;
    }
}
