/*
 * Defines a two-actor state in which actor1 stores 1 into the byte a and then moves the AtomicLong
 * guard g from 0 to 42 with compareAndSet. actor2 adds 42 to g, records whether the old value was
 * 0, and then reads a into a JB_Result. The @Outcome annotations forbid seeing the guard set
 * without the updated value.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicLong;

import java.util.concurrent.atomic.AtomicLong;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "42, 1", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_getAndAdd_compareAndSet_byte {

    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicLong g = new AtomicLong();

    @Contended
    @jdk.internal.vm.annotation.Contended
    public byte a;

    @Actor
    public void actor1() {
        // The plain write of a comes before the atomic update of the guard, so a reader that sees
        // the guard set must also see a; this is why "42, 0" is forbidden.
        a = 1;
        // If actor2's add ran first, g is already 42, this CAS fails and g stays 42; a is still
        // written.
        g.compareAndSet(0, 42);
    }

    @Actor
    public void actor2(JB_Result r) {
        // The old value is 0 if the add came first, and 42 if actor1's update came first.
        r.r1 = g.getAndAdd(42) == 0 ? 0 : 42;
        r.r2 = a;
    }

}
