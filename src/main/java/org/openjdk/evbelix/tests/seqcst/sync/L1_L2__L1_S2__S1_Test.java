/*
 * Three actors and an arbiter use x1 and x2 only under synchronized(this). actor2 reads x1 before
 * storing to x2, and actor3 stores to x1. Every listed outcome has r4 = 2 and r5 = 1, while r1, r2
 * and r3 depend on the interleaving.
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
@Outcome(id = {"0, 0, 0, 2, 1", "2, 2, 0, 2, 1",
               "0, 0, 1, 2, 1", "2, 2, 1, 2, 1",
               "0, 2, 0, 2, 1", "0, 2, 1, 2, 1",
               "2, 0, 0, 2, 1", "2, 0, 1, 2, 1"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_L2__L1_S2__S1_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    @Actor public void actor1(IIIII_Result r) {
        synchronized (this) { r.r2 = x1; }
        synchronized (this) { r.r3 = x2; }
    }

    @Actor public void actor2(IIIII_Result r) {
        // r1 is 0 or 2, depending on whether actor3's store to x1 took the monitor first.
        synchronized (this) { r.r1 = x1; }
        synchronized (this) { x2 = 1; }
    }

    @Actor public void actor3() {
        synchronized (this) { x1 = 2; }
    }

    @Arbiter public void arbiter(IIIII_Result r) {
        synchronized (this) { r.r4 = x1; r.r5 = x2; }
    }

}
