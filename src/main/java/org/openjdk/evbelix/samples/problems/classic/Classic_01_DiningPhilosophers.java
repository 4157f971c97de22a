/*
 * Two @State variants, each with three actors that take a left and then a right lock from a ring
 * of three and then release both. The ring is f1, f2, f3, and p3 closes it through f1. An arbiter
 * sets a constant true, so every finished run records the same single result and only a hang would
 * show a problem.
 */
package org.openjdk.evbelix.samples.problems.classic;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.Z_Result;

/**
 * The dining philosophers: three philosophers sit at a round table with one fork between each
 * pair of neighbours, and each needs both of their forks to eat. If every philosopher picks up
 * their left fork and then waits for the right one, all three can end up holding one fork each,
 * waiting for each other forever: a deadlock.
 *
 * <p>Both tests below keep that naive left-then-right order and add one rule that makes the
 * deadlock impossible. Here a deadlock shows as a run that never ends, not as a result: the
 * {@code fake} arbiter runs only once all three philosophers have eaten and left, and reports
 * true. A run that ends has shown that every philosopher ate.
 */
public class Classic_01_DiningPhilosophers {

    /**
     * A waiter arbitrates: a philosopher picks up forks only while holding the waiter, and holds
     * the waiter until both forks are in hand. Whoever holds the waiter waits only for forks that
     * an eating philosopher holds, and an eating philosopher waits for nothing, so the wait always
     * ends.
     */
    @EvbeLixTest
    @Outcome(id = "true", expect = Expect.ACCEPTABLE, desc = "Every philosopher has eaten: no deadlock.")
    @State
    public static class Arbitrator {
        /**
         * Never used as a fork; it is only a monitor that serializes the two lock calls in eat.
         */
        private final Object waiter = new Object();
        private final ReentrantLock f1 = new ReentrantLock();
        private final ReentrantLock f2 = new ReentrantLock();
        private final ReentrantLock f3 = new ReentrantLock();

        private void eat(ReentrantLock left, ReentrantLock right) {
            synchronized (waiter) {
                // Both lock calls happen under the monitor, so at most one philosopher holds one
                // fork without the other; everyone else holds both forks or none.
                left.lock();
                right.lock();
            }
            // Eating. The waiter is free again: others may ask for their forks meanwhile.
            right.unlock();
            // Each unlock needs the lock to be held by this thread, which the lock calls above
            // ensure.
            left.unlock();
        }

        @Actor
        public void p1() {
            eat(f1, f2);
        }

        @Actor
        public void p2() {
            eat(f2, f3);
        }

        @Actor
        public void p3() {
            // p3 takes f3 then f1, closing the ring; with no waiter or seat limit, this order
            // could leave each philosopher holding one fork.
            eat(f3, f1);
        }

        @Arbiter
        public void fake(Z_Result r) {
            r.r1 = true;
        }
    }

    /**
     * Only two of the three philosophers may sit at the table at once. Two philosophers share
     * three forks, so at least one of them can take both forks, eat, and free a seat.
     */
    @EvbeLixTest
    @Outcome(id = "true", expect = Expect.ACCEPTABLE, desc = "Every philosopher has eaten: no deadlock.")
    @State
    public static class OneDinerFewer {
        /**
         * Two permits for three philosophers: the third blocks in acquire until a seated one
         * releases.
         */
        private final Semaphore seats = new Semaphore(2);
        private final Object f1 = new Object();
        private final Object f2 = new Object();
        private final Object f3 = new Object();

        private void eat(Object left, Object right) {
            seats.acquireUninterruptibly();
            // Monitors instead of locks: leaving the synchronized blocks releases both forks.
            synchronized (left) {
                synchronized (right) {
                    // Eating.
                }
            }
            // The seat is freed only after both monitors are let go.
            seats.release();
        }

        @Actor
        public void p1() {
            eat(f1, f2);
        }

        @Actor
        public void p2() {
            eat(f2, f3);
        }

        @Actor
        public void p3() {
            eat(f3, f1);
        }

        @Arbiter
        public void fake(Z_Result r) {
            r.r1 = true;
        }
    }

}
