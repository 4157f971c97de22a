/*
 * Three actors write shared ints, each write under its own lock on this, and actor1 also reads x3.
 * The arbiter then snapshots x1 to x3, and the outcome annotation lists the tuples accepted under
 * sequential consistency.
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

@EvbeLixTest
@Outcome(id = {"0, 5, 2, 1", "1, 5, 2, 1",
               "0, 3, 4, 1", "1, 3, 4, 1",
               "0, 5, 4, 1", "1, 5, 4, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_S2_L3__S2_S1__S3_Test {

    // Each int field is marked @Contended for padding, so the three fields do not share a cache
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
    public void actor1(IIII_Result r) {
        // Separate synchronized blocks let other actors' blocks run between these writes; for
        // example, r1 is 0 if actor3 has not yet run.
        synchronized (this) { x1 = 3; }
        synchronized (this) { x2 = 4; }
        synchronized (this) { r.r1 = x3; }
    }

    @Actor
    public void actor2() {
        synchronized (this) { x2 = 2; }
        synchronized (this) { x1 = 5; }
    }

    @Actor
    public void actor3() {
        synchronized (this) { x3 = 1; }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        // The arbiter reads all three fields under a single lock, so the snapshot it takes is
        // consistent.
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
            r.r4 = x3;
        }
    }

}
