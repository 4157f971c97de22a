/*
 * Three actors run synchronized blocks on the same monitor against three int fields, and the
 * arbiter reads the final values under that monitor. The actors finish before the arbiter runs, so
 * r3 is always 4 and r4 is always 2. r1 and r2 may be 0 or the written value, and r5 is 1 or 3
 * depending on which write to x3 came last.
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

@EvbeLixTest
@Outcome(id = {"4, 2, 4, 2, 3", "4, 0, 4, 2, 1", "0, 0, 4, 2, 3", "4, 2, 4, 2, 1", "0, 2, 4, 2, 3", "0, 0, 4, 2, 1", "0, 2, 4, 2, 1", "4, 0, 4, 2, 3"}, expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S2_S3__S1_L2__S3_Test {

    // Marked with both @Contended annotations so the JVM may pad each field onto its own cache
    // line.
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
        // Each access holds the lock alone, so the read of x1 and the two writes are separate
        // critical sections that other actors can interleave.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 2;
        }
        synchronized (this) {
            x3 = 3;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 4;
        }
        synchronized (this) {
            r.r2 = x2;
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
