/*
 * Holds two contended ints that the actors read and write, each access inside its own synchronized
 * (this) block. The arbiter reads both fields under the same lock after the actors have run. The
 * listed outcomes are accepted as sequentially consistent.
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

/**
 * In every listed id the third value is 2: r3 is the final x1, and actor2's store of 2 is the only
 * write to x1.
 */
@EvbeLixTest
@Outcome(id = {"3, 0, 2, 3", "0, 0, 2, 3", "4, 2, 2, 1", "3, 0, 2, 1", "4, 0, 2, 4", "1, 0, 2, 3", "3, 2, 2, 3",
        "0, 0, 2, 1", "0, 2, 2, 3", "1, 0, 2, 1", "3, 2, 2, 1", "4, 2, 2, 4", "1, 2, 2, 3", "3, 0, 2, 4", "0, 2, 2, 1",
        "0, 0, 2, 4", "1, 2, 2, 1", "1, 0, 2, 4", "3, 2, 2, 4", "0, 2, 2, 4", "1, 2, 2, 4", "4, 0, 2, 3", "4, 0, 2, 1",
        "4, 2, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S1_L2__S2__S2_Test {
    
    // Contended keeps x1 and x2 apart so the two fields do not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x2 = 3;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            r.r1 = x2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 4;
        }
    }

    // Writes 1 to x2, which is one of the last values the arbiter can see in r4.
    @Actor
    public void actor4() {
        synchronized(this) {
            x2 = 1;
        }
    }

    // Reads x1 into r3 and x2 into r4 inside one lock, so the pair is taken as a single snapshot.
    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }
}
