/*
 * Checks two racing stores to volatile x1, actor2's "1" and actor3's "2". actor3 follows its store
 * with a store of "3" to x2, which competes with actor4's store of "4" to x2, while actor1 reads
 * x1 twice. The list gives the results of any single total order of the volatile accesses.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r4: r1 and r2 are actor1's two reads of x1; r3 and r4 are the final x1 and x2,
 * read by the arbiter after every actor.
 */
@EvbeLixTest
@Outcome(id = {"null, null, 1, 3", "null, null, 1, 4", "null, null, 2, 3", "null, null, 2, 4",
               "null, 1, 1, 3", "null, 1, 1, 4", "null, 1, 2, 3", "null, 1, 2, 4", "null, 2, 1, 3",
               "null, 2, 1, 4", "null, 2, 2, 3", "null, 2, 2, 4", "1, 1, 1, 3", "1, 1, 1, 4",
               "1, 1, 2, 3", "1, 1, 2, 4", "1, 2, 2, 3", "1, 2, 2, 4", "2, 1, 1, 3", "2, 1, 1, 4",
               "2, 2, 1, 3", "2, 2, 1, 4", "2, 2, 2, 3", "2, 2, 2, 4"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1__S1_S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        // "1, 2" forces a final x1 of "2", and "2, 1" forces "1". The x2 result stays free; for
        // example, "1, 2, 2, 4" occurs when actor4 stores last.
        r.r1 = x1;
        r.r2 = x1;
    }

    @Actor
    public void actor2() {
        x1 = "1";
    }

    @Actor
    public void actor3() {
        x1 = "2";
        x2 = "3";
    }

    @Actor
    public void actor4() {
        x2 = "4";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
