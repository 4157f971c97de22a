/*
 * Holds the shared state for a four-actor test in which every read and write of x1 and x2 happens
 * inside synchronized (this), and the arbiter copies the final x1 and x2 into r3 and r4.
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
 * With the arbiter running after the actors, x1 is written only by actor1 after its own read, so
 * r1 is 0 and r3 is 4. r2 is 0 or 4, and r4 is whichever of 3, 2 or 1 was stored last, giving the
 * six ids.
 */
@EvbeLixTest
@Outcome(id = {"0, 4, 4, 1", "0, 0, 4, 2", "0, 0, 4, 3", "0, 0, 4, 1", "0, 4, 4, 2", "0, 4, 4, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")

@State
public class L1_S1__S2__S2__S2_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1, x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x2 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 2;
        }
    }

    @Actor
    public void actor4(IIII_Result r) {
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            r.r2 = x1;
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
