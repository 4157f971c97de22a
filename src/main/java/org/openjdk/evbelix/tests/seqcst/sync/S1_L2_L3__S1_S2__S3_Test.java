/*
 * Pits three actors against three shared ints, with each write and each read in its own
 * synchronized block on this instance, and the arbiter reads all three once the actors are done.
 * actor1 writes x1 and then reads x2 and x3, actor2 writes x1 and then x2, and actor3 writes x3.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * Result order is r1 to r5. r4 and r5 must end as 4 and 1, r3 is 2 or 3 depending on which write
 * to x1 came last, and r1 and r2 may each see the written value or 0.
 */
@EvbeLixTest
@Outcome(id = {"4, 1, 3, 4, 1", "4, 0, 3, 4, 1", "4, 1, 2, 4, 1", "4, 0, 2, 4, 1", "0, 1, 3, 4, 1", "0, 0, 3, 4, 1", "0, 1, 2, 4, 1", "0, 0, 2, 4, 1"}, expect = Expect.ACCEPTABLE, desc="Sequential consistency.")
@State
public class S1_L2_L3__S1_S2__S3_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }

        synchronized (this) {
            r.r1 = x2;
        }

        synchronized (this) {
            r.r2 = x3;
        }

    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 3;
        }

        synchronized (this) {
            x2 = 4;
        }

    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 1;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
