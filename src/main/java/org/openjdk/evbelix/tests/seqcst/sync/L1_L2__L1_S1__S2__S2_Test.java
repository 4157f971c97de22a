/*
 * Four actors and an arbiter read and write two int fields, and every access is inside
 * synchronized(this) on the test object. x1 is written only by actor2, after actor2 has read it,
 * so every listed outcome has r1 = 0 and r4 = 2. r5 is 1 or 3, depending on which of actor3 and
 * actor4 stored to x2 last.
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
@Outcome(id = {"0, 0, 0, 2, 1", "0, 2, 0, 2, 3", "0, 0, 3, 2, 3",
               "0, 0, 1, 2, 1", "0, 2, 1, 2, 3",
               "0, 2, 0, 2, 1", "0, 0, 3, 2, 1", "0, 2, 3, 2, 3",
               "0, 2, 1, 2, 1", "0, 2, 3, 2, 1",
               "0, 0, 0, 2, 3", "0, 0, 1, 2, 3"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S2__S2_Test {

    // Each field carries both Contended annotations, so padding applies whichever of the two the
    // running JDK honours.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    @Actor public void actor1(IIIII_Result r) {
        // The two reads take the monitor separately, so another actor's store may land between
        // them.
        synchronized (this) { r.r2 = x1; }
        synchronized (this) { r.r3 = x2; }
    }

    @Actor public void actor2(IIIII_Result r) {
        synchronized (this) { r.r1 = x1; }
        synchronized (this) { x1 = 2; }
    }

    @Actor public void actor3() {
        synchronized (this) { x2 = 1; }
    }

    @Actor public void actor4() {
        synchronized (this) { x2 = 3; }
    }

    @Arbiter public void arbiter(IIIII_Result r) {
        synchronized (this) { r.r4 = x1; r.r5 = x2; }
    }

}
