/*
 * Four actors race on two volatile ints: actor1 reads x1, stores 2 to x2 and reads x1 again into
 * r1 and r2, actor2 and actor3 store 4 and 3 to x1, and actor4 stores 1 to x2. The arbiter runs
 * after the actors and records the final x1 and x2 as r3 and r4. Every tuple in the Outcome list
 * is marked acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

/**
 * The test where all four threads do different iterleaving actions.
 * This actually produces 24 possible outcomes (in SC model):
 *
 *      0 3 3 2
 *      3 4 4 1
 *      0 4 4 1
 *      0 0 3 1
 *      0 0 4 2
 *      3 3 3 1
 *      3 3 4 2
 *      0 3 3 1
 *      0 3 4 2
 *      0 0 4 1
 *      3 3 4 1
 *      0 3 4 1
 *      4 4 3 2
 *      4 4 3 1
 *      4 4 4 2
 *      0 4 3 2
 *      4 3 3 2
 *      3 4 4 2
 *      4 4 4 1
 *      0 4 3 1
 *      0 4 4 2
 *      0 0 3 2
 *      4 3 3 1
 *      3 3 3 2
 */
@EvbeLixTest
@Outcome(id = { "0, 3, 3, 2", "3, 4, 4, 1", "0, 4, 4, 1", "0, 0, 3, 1", "0, 0, 4, 2",
     "3, 3, 3, 1", "3, 3, 4, 2", "0, 3, 3, 1", "0, 3, 4, 2",
     "0, 0, 4, 1", "3, 3, 4, 1", "0, 3, 4, 1", "4, 4, 3, 2", "4, 4, 3, 1", "4, 4, 4, 2",
     "0, 4, 3, 2", "4, 3, 3, 2", "3, 4, 4, 2", "4, 4, 4, 1", "0, 4, 3, 1", "0, 4, 4, 2",
     "0, 0, 3, 2", "4, 3, 3, 1", "3, 3, 3, 2" },
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_S2_L1__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        // If actor1 runs before any store, both reads see the default 0, and a final x1 of 3 with
        // x2 of 1 gives 0, 0, 3, 1.
        r.r1 = x1;
        x2 = 2;
        r.r2 = x1;
    }

    @Actor
    public void actor2() {
        x1 = 4;
    }

    @Actor
    public void actor3() {
        x1 = 3;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }
}
