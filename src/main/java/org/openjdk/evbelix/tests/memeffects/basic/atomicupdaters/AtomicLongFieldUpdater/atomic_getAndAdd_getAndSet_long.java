/*
 * State for a two-actor test on a long field updated through the static AtomicLongFieldUpdater g.
 * actor1 stores 42 in plain a and then getAndSets volatile v to 42. actor2 getAndAdds 42 to v,
 * maps the old value to r1, and then reads a into r2. Seeing v set (r1 42) while a is still 0 is
 * the forbidden outcome.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 0"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"0, 42"}, expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = {"42, 42"}, expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = {"42, 0"}, expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_getAndAdd_getAndSet_long {

    @Contended @jdk.internal.vm.annotation.Contended static final AtomicLongFieldUpdater<atomic_getAndAdd_getAndSet_long> g =
                AtomicLongFieldUpdater.newUpdater(atomic_getAndAdd_getAndSet_long.class, "v");

    @Contended @jdk.internal.vm.annotation.Contended volatile long v;
    @Contended @jdk.internal.vm.annotation.Contended public long a;

    @Actor
    public void actor1() {
        a = 42L; g.getAndSet(this, 42L);
    }

    @Actor
    public void actor2(JJ_Result r) {
        long res = g.getAndAdd(this, 42L);
        // The old value is 0 unless actor1's getAndSet already ran, in which case it is 42 and r1
        // becomes 42.
        r.r1 = (res == 0) ? 0L : 42L;
        r.r2 = a;
    }
}
