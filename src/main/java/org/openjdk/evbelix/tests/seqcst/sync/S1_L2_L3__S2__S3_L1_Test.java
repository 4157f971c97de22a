/*
 * Three actors share the fields x1, x2 and x3. They touch them only inside blocks synchronized on
 * the same test instance, with one block per access: actor1 writes x1 and then reads x2 and x3,
 * actor2 writes x2, and actor3 writes x3 and then reads x1. The arbiter reads all three fields
 * once the actors are done.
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
 * The final values r4..r6 are always 1, 2, 3, while r1 is 0 or 2, r2 is 0 or 3 and r3 is 0 or 1.
 * The list leaves out r2 = 0 together with r3 = 0, because a single lock order cannot have x1 = 1
 * before read x3 before x3 = 3 before read x1 before x1 = 1.
 */
@EvbeLixTest
@Outcome(id = {
        "2, 0, 1, 1, 2, 3", "2, 3, 0, 1, 2, 3", "2, 3, 1, 1, 2, 3",
        "0, 0, 1, 1, 2, 3", "0, 3, 0, 1, 2, 3", "0, 3, 1, 1, 2, 3",
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2__S3_L1_Test {
    @Contended @jdk.internal.vm.annotation.Contended int x1, x2, x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        synchronized (this) {
            x1 = 1;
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
            x2 = 2;
        }
    }

    @Actor
    public void actor3(IIIIII_Result r) {
        synchronized (this) {
            x3 = 3;
        }
        synchronized (this) {
            r.r3 = x1;
        }
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
            r.r6 = x3;
        }
    }
}
