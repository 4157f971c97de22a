/*
 * Checks that an int written before a getAndSet on a long guard is visible to a thread whose
 * getAndAdd finds the guard set. Both actors change v only through the static updater g. actor2
 * stores the reduced old value and then a in a JI_Result.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JI_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "0, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "42, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_getAndAdd_getAndSet_int {

    /**
     * AtomicLongFieldUpdater needs v to be a volatile long, matched here by the field name string.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final AtomicLongFieldUpdater<atomic_getAndAdd_getAndSet_int> g =
            AtomicLongFieldUpdater.newUpdater(atomic_getAndAdd_getAndSet_int.class, "v");

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile long v;

    @Contended
    @jdk.internal.vm.annotation.Contended
    public int a;

    @Actor
    public void actor1() {
        // The plain write of a comes before the atomic update of the guard, so a reader that sees
        // the guard set must also see a; this is why "42, 0" is forbidden.
        a = 42;
        // If actor2's add ran first, this overwrites 42 with 42; if this runs first, the later add
        // leaves v at 84.
        g.getAndSet(this, 42);
    }

    @Actor
    public void actor2(JI_Result r) {
        // The old value is 0 if the add came first, and 42 if actor1's update came first.
        r.r1 = g.getAndAdd(this, 42) == 0 ? 0 : 42;
        r.r2 = a;
    }

}
