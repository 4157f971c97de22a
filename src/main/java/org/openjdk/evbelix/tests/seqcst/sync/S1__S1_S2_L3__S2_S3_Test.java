/*
 * A three-actor sequential-consistency test. Every read and write of x1, x2 and x3 happens inside
 * synchronized(this), so all of these actions fall into a single order on one monitor. actor1 and
 * actor2 both write x1, and actor2 and actor3 both write x2. actor2 reads x3, which only actor3
 * writes, and the arbiter then reads all three fields into r2, r3 and r4.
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
 * The eight accepted outcomes are every combination of r1 in {0,4}, r2 in {1,5} and r3 in {2,3},
 * with r4 always 4.
 */
@EvbeLixTest
@Outcome(id = {
        "4, 1, 2, 4",
        "4, 1, 3, 4",
        "0, 1, 2, 4",
        "4, 5, 2, 4",
        "0, 1, 3, 4",
        "4, 5, 3, 4",
        "0, 5, 2, 4",
        "0, 5, 3, 4",
},
           expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S2_L3__S2_S3_Test {
    // Each field is marked @Contended so that the JVM pads it away from the others and the actors
    // do not share a cache line.
    @Contended    @jdk.internal.vm.annotation.Contended    int x1;
    @Contended    @jdk.internal.vm.annotation.Contended    int x2;
    @Contended    @jdk.internal.vm.annotation.Contended    int x3;

    @Actor
    public void actor1() {
        synchronized (this) { x1 = 5; }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) { x1 = 1; }
        synchronized (this) { x2 = 2; }
        // r1 is read after actor2's own writes to x1 and x2, so it is 4 only if actor3's write to
        // x3 came earlier in the monitor order.
        synchronized (this) { r.r1 = x3; }
    }

    @Actor
    public void actor3() {
        synchronized (this) { x2 = 3; }
        synchronized (this) { x3 = 4; }
    }

    @Arbiter
    public void arbiter(IIII_Result r){
        synchronized (this) { r.r2 = x1;
            r.r3 = x2;
            r.r4 = x3; }
    }
}
