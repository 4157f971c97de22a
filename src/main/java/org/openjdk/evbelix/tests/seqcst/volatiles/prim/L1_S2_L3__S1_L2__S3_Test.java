/*
 * Declares a three-actor sequential-consistency test over three padded volatile ints. actor1 loads
 * x1, stores x2 and loads x3; actor2 stores x1 and then loads x2; actor3 stores x3. The arbiter
 * reads all three fields last, and @Outcome lists every allowed result.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * r1 and r2 are actor1's loads and r3 is actor2's load, in program order. The arbiter runs after
 * all actors, so r4 to r6 are the last values stored to x1, x2 and x3.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1, 3", "0, 0, 1, 2, 1, 3", "0, 3, 0, 2, 1, 3", "0, 3, 1, 2, 1, 3",
               "2, 0, 0, 2, 1, 3", "2, 0, 1, 2, 1, 3", "2, 3, 0, 2, 1, 3", "2, 3, 1, 2, 1, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L3__S1_L2__S3_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r1 = x1;
        x2 = 1;
        r.r2 = x3;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        x1 = 2;
        r.r3 = x2;
    }

    @Actor
    public void actor3() {
        x3 = 3;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        // Each field is stored exactly once, so the final triple is always 2, 1, 3. Only the three
        // loads vary, and all eight combinations of r1 in {0, 2}, r2 in {0, 3} and r3 in {0, 1}
        // are listed.
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
