/*
 * Four actors touch two ints, and every step locks the same instance monitor. actor1 reads x1,
 * then reads x2, then writes x2 = 2, each step in its own synchronized block, while each other
 * actor writes one value. The arbiter reads both final values, and the listed tuples are the ones
 * marked acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"1, 0, 3, 2", "3, 0, 1, 4", "0, 0, 1, 4", "1, 0, 1, 4", "3, 0, 3, 4",
               "0, 0, 3, 4", "1, 0, 3, 4", "3, 4, 1, 2", "0, 4, 1, 2", "1, 4, 1, 2",
               "3, 4, 3, 2", "0, 4, 3, 2", "3, 0, 1, 2", "1, 4, 3, 2",
               "0, 0, 1, 2", "1, 0, 1, 2", "3, 0, 3, 2", "0, 0, 3, 2"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_L2_S2__S1__S1__S2_Test {
    // Both Contended annotations ask the JVM to pad each field apart from the other.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    // Each step takes the lock on its own, so other actors can run between steps. For example, "0,
    // 4, 1, 2" means the read of x1 came before both x1 writes, actor4's write came before the
    // read of x2, actor1's write of 2 came after it, and actor3 wrote x1 last.
    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            x2 = 2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 4;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }
}
