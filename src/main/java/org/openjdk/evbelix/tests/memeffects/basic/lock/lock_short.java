/*
 * Checks that a plain short write made before a guard write under a ReentrantLock is visible to a
 * reader that takes the same lock to read the guard. actor1 sets a to 42 and then sets g to 42
 * inside the lock. actor2 locks, reads g, unlocks, and then reads a.
 */
package org.openjdk.evbelix.tests.memeffects.basic.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IS_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "0, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "42, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class lock_short {

    /**
     * Both actors must lock this one instance. g is not volatile, so the ordering between the
     * actors comes only from this shared lock.
     */
    final Lock lock = new ReentrantLock();

    @Contended
    @jdk.internal.vm.annotation.Contended
    int g;

    @Contended
    @jdk.internal.vm.annotation.Contended
    public short a;

    @Actor
    public void actor1() {
        // a is written before the guard is set under the lock. A reader that sees the guard
        // under the same lock must also see a, which is why "42, 0" is forbidden.
        a = 42;
        lock.lock();
        try {
            g = 42;
        } finally {
            lock.unlock();
        }
    }

    @Actor
    public void actor2(IS_Result r) {
        lock.lock();
        try {
            r.r1 = g;
        } finally {
            lock.unlock();
        }
        // This read of a happens outside the lock, after the locked read of g. Its visibility
        // rests on actor2 having already acquired the lock that actor1 released after writing g.
        r.r2 = a;
    }

}
