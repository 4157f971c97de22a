/*
 * Ordering test: actor1 writes the plain field a and then sets the atomic guard g to 42, while
 * actor2 reads g through getAndAdd(42) and then reads a. Once actor2 sees the guard set, it must
 * also see a as 42, so only the outcome 42, 0 is forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"0, 42"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"42, 42"}, expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = {"42, 0"}, expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_getAndAdd_set_int {
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicInteger g = new AtomicInteger();
    @Contended
    @jdk.internal.vm.annotation.Contended
    public int a;

    @Actor
    public void actor1() {
        a = 42;
        g.set(42);
    }

    @Actor
    public void actor2(II_Result r) {
        // getAndAdd returns g's prior value; 0 stays 0, and any other value is reported as 42.
        r.r1 = (g.getAndAdd(42) == 0 ? 0 : 42);
        r.r2 = a;
    }
}
