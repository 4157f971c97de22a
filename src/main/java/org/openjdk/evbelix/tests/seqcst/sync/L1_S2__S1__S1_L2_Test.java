/*
 * Three actors and an arbiter share two int fields, and every access sits in its own synchronized
 * block on the same instance. actor1 reads x1 and then writes x2, actor3 writes x1 and then reads
 * x2, and actor2 only writes x1. The arbiter reads both fields after the actors finish.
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
 * The list pairs each r1 of 0, 2 or 3 with each r2 of 0 or 1 and each r3 of 2 or 3, which gives
 * twelve entries; r4 is 1 in all of them.
 */
@EvbeLixTest
@Outcome(id = {
        "2, 1, 2, 1", "2, 0, 3, 1", "3, 1, 3, 1", "0, 1, 3, 1", "3, 1, 2, 1", "2, 0, 2, 1", "3, 0, 3, 1",
        "0, 1, 2, 1", "0, 0, 3, 1", "3, 0, 2, 1", "0, 0, 2, 1", "2, 1, 3, 1"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S1__S1_L2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIII_Result r) {
        // The lock is released between the read and the write, so other actors may run in between.
        synchronized(this) {
            r.r1 = x1;
        }
        synchronized(this) {
            x2 = 1;
        }
    }

    @Actor
    public void actor2() {
        synchronized(this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3(IIII_Result r) {
        synchronized(this) {
            x1 = 2;
        }
        synchronized(this) {
            r.r2 = x2;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized(this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }
}
