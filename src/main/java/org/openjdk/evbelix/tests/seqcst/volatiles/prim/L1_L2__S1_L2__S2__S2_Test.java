/*
 * Actor1 loads x1 then x2, actor2 stores 1 to x1 and then loads x2, and actors 3 and 4 store 2 and
 * 3 to x2. Final x1 is always 1. All 36 combinations are listed: r1 in 0, 1, r2 and r3 in 0, 2, 3,
 * and final x2 in 2, 3.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * r1 and r2 are actor1's loads and r3 is actor2's load, in program order. The arbiter runs after
 * all actors, so r4 and r5 are the last values stored to x1 and x2.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 1, 2", "0, 0, 0, 1, 3", "0, 0, 2, 1, 2", "0, 0, 2, 1, 3", "0, 0, 3, 1, 2",
               "0, 0, 3, 1, 3", "0, 2, 0, 1, 2", "0, 2, 0, 1, 3", "0, 2, 2, 1, 2", "0, 2, 2, 1, 3",
               "0, 2, 3, 1, 2", "0, 2, 3, 1, 3", "0, 3, 0, 1, 2", "0, 3, 0, 1, 3", "0, 3, 2, 1, 2",
               "0, 3, 2, 1, 3", "0, 3, 3, 1, 2", "0, 3, 3, 1, 3", "1, 0, 0, 1, 2", "1, 0, 0, 1, 3",
               "1, 0, 2, 1, 2", "1, 0, 2, 1, 3", "1, 0, 3, 1, 2", "1, 0, 3, 1, 3", "1, 2, 0, 1, 2",
               "1, 2, 0, 1, 3", "1, 2, 2, 1, 2", "1, 2, 2, 1, 3", "1, 2, 3, 1, 2", "1, 2, 3, 1, 3",
               "1, 3, 0, 1, 2", "1, 3, 0, 1, 3", "1, 3, 2, 1, 2", "1, 3, 2, 1, 3", "1, 3, 3, 1, 2",
               "1, 3, 3, 1, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_L2__S2__S2_Test {

    // Padded onto its own cache line, apart from x2.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 1;
        // This is a store then a load of different fields, and 0, 2, 0 fits one order: actor1
        // reads x1 = 0, actor2 stores 1 and reads x2 = 0, actor3 stores 2, then actor1 reads 2.
        r.r3 = x2;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 3;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }

}
