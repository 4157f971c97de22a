/*
 * Three writer actors store into x1 or x2 under the instance lock, while one reader takes x1 and
 * then x2 twice, each read in its own locked block. The arbiter reads the final values after the
 * actors finish.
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
 * Worked case: actor4 leaves x2 at 1, so r5 is 1. r4 is 2 or 3, depending on which x1 write came
 * last. r2 is never 1 when r3 is 0, since x2 only moves from 0 to 1.
 */
@EvbeLixTest
@Outcome(id = { "0, 0, 0, 2, 1", "0, 0, 1, 3, 1", "0, 1, 1, 2, 1", "3, 0, 1, 2, 1", "0, 0, 1, 2, 1", "2, 0, 0, 3, 1",
        "2, 1, 1, 3, 1", "2, 0, 0, 2, 1", "2, 1, 1, 2, 1", "2, 0, 1, 3, 1", "3, 0, 0, 3, 1", "3, 1, 1, 3, 1",
        "0, 0, 0, 3, 1", "0, 1, 1, 3, 1", "3, 0, 0, 2, 1", "3, 1, 1, 2, 1", "2, 0, 1, 2, 1", "3, 0, 1, 3, 1" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L2__S1__S1__S2_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        // Each read takes the lock separately, so writers can run between the reads and r1, r2 and
        // r3 may reflect different moments.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            r.r3 = x2;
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
            x1 = 2;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 1;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
        }
    }
}
