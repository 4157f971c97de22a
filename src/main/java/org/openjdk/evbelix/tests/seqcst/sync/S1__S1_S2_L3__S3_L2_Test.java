/*
 * Three actors each write and read shared ints, with every single access inside its own
 * synchronized block on this, and an arbiter copies the final x1, x2 and x3 into r3, r4 and r5.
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
 * The tuples are r1..r5. In every accepted tuple r1 and r2 are not both 0, r3 is 2 or 4 depending
 * on which write to x1 comes last, r4 is 3 and r5 is 1.
 */
@EvbeLixTest
@Outcome(id = {"0, 3, 2, 3, 1",
        "1, 0, 2, 3, 1",
        "1, 3, 2, 3, 1",
        "0, 3, 4, 3, 1",
        "1, 0, 4, 3, 1",
        "1, 3, 4, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S2_L3__S3_L2_Test {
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
    public void actor1() {
        synchronized (this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }

        synchronized (this) {
            x2 = 3;
        }

        synchronized (this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor3(IIIII_Result r) {
        synchronized (this) {
            x3 = 1;
        }

        synchronized (this) {
            r.r2 = x2;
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
