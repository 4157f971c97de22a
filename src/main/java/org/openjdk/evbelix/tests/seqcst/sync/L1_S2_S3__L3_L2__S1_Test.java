/*
 * Three actors share three ints, and every access runs in its own synchronized block on the test
 * instance. actor1 reads x1 and then writes x2 and x3, actor2 reads x3 and then x2, and actor3
 * writes x1. After all three finish, the arbiter records the final values, so every listed outcome
 * ends in 3, 1, 2.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * @test
 * @summary Checks for SeqCst atomicity for cyclic St/Ld
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 3, 1, 2", "3, 0, 1, 3, 1, 2", "0, 0, 1, 3, 1, 2", "3, 2, 1, 3, 1, 2", "0, 2, 1, 3, 1, 2", "3, 0, 0, 3, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_L2__S1_Test {

    // Each field is padded onto its own cache line.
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
    public void actor1(IIIIII_Result r) {
        // Each step takes and releases the monitor on its own, so another actor can run between
        // the three steps.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            x3 = 2;
        }
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        synchronized (this) {
            r.r2 = x3;
        }
        synchronized (this) {
            r.r3 = x2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        // Runs after the actors, so r4 to r6 hold the final x1, x2 and x3.
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
            r.r6 = x3;
        }
    }

}
