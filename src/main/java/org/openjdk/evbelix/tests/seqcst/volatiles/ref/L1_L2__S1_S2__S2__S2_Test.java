/*
 * Holds two volatile string fields that four actors race on. actor1 reads x1 then x2, actor2
 * writes x1 then x2, actor3 and actor4 each overwrite x2, and the arbiter reads both fields after
 * the actors. Every listed outcome has r3 equal to 2, since actor2 alone writes x1.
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

@EvbeLixTest
@Outcome(id = {"null, 1, 2, 3", "2, 1, 2, 1", "2, 4, 2, 4", "2, 3, 2, 3",
               "null, null, 2, 3", "2, null, 2, 1", "null, 1, 2, 1", "null, 4, 2, 4", "null, 3, 2, 3",
               "2, 3, 2, 1", "null, null, 2, 1", "2, 1, 2, 4", "null, 3, 2, 1", "2, null, 2, 4",
               "null, 1, 2, 4", "2, 3, 2, 4", "null, null, 2, 4", "null, 3, 2, 4", "2, 4, 2, 3",
               "null, 4, 2, 3", "2, 4, 2, 1", "2, 1, 2, 3", "null, 4, 2, 1", "2, null, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_S2__S2__S2_Test {

    // The @Contended annotations place the two fields apart from each other to avoid false
    // sharing.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        // For example, reading x1 before actor2 runs and x2 after it, before actor3 or actor4,
        // gives r1 null and r2 "3".
        r.r1 = x1;
        r.r2 = x2;
    }

    @Actor
    public void actor2() {
        x1 = "2";
        x2 = "3";
    }

    @Actor
    public void actor3() {
        x2 = "4";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        // Holds whichever x2 write landed last: "3", "4" or "1".
        r.r4 = x2;
    }

}
