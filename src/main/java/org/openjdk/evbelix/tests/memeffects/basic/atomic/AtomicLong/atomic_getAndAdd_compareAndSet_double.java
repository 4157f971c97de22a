/*
 * Test state: actor1 writes the plain double a, then CASes the AtomicLong guard from 0 to 42.
 * actor2 adds 42 to the guard, reports whether it was already set, then reads a. Seeing the guard
 * set but a still 0.0 is forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicLong;

import java.util.concurrent.atomic.AtomicLong;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JD_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 0.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"0, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"42, 42.0"}, expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = {"42, 0.0"}, expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_getAndAdd_compareAndSet_double {

    // @Contended pads these fields apart so the two actors do not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicLong g;

    @Contended
    @jdk.internal.vm.annotation.Contended
    public double a;

    public atomic_getAndAdd_compareAndSet_double(){
        this.g = new AtomicLong();
    }

    @Actor
    public void actor1() {
        a = 42.0;
        g.compareAndSet(0, 42);
    }

    @Actor
    public void actor2(JD_Result aa) {
        // The CAS only ever stores 42, so a prior value of 0 maps to 0 and any other value maps to
        // 42.
        aa.r1 = (g.getAndAdd(42) == 0) ? 0 : 42;
        aa.r2 = a;
    }   

}
