/*
 * Three actors lock the shared instance around every single read or write of x1, x2 and x3. The
 * arbiter then reads all three under the same lock, after the actors have run. r1 and r2 hold what
 * the actors read, and r3 to r5 hold the final values.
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
 * Only one actor writes x1 and only one writes x3, so r3 is always 3 and r5 always 2. r4 is 1 or
 * 4, depending on which write to x2 came last. r1 and r2 are each 0 or the written value, which
 * gives the eight tuples listed.
 */
@EvbeLixTest
@State
@Outcome(id = {
        "3, 0, 3, 1, 2",
        "0, 0, 3, 1, 2",
        "3, 2, 3, 1, 2",
        "0, 2, 3, 1, 2",
        "3, 0, 3, 4, 2",
        "0, 0, 3, 4, 2",
        "3, 2, 3, 4, 2",
        "0, 2, 3, 4, 2"
  }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2__S1_L3__S2_S3_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 4;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            r.r2 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            x3 = 2;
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
