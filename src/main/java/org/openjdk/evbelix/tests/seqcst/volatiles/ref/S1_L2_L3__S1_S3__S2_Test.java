package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLL_Result;

import sun.misc.Contended;

/**
 * This litmus test detects non sequential consistency.
 * This test uses three threads and three shared variables.
 *
 * One thread writes 3 to x1, then reads x2 and x3
 * One thread writes 1 to x1 and 2 to x3
 * One thread writes 4 to x2
 *
 * The arbiter records the final values of x1, x2 and x3.
 */
@EvbeLixTest
@Outcome(id = {"4, null, 1, 4, 2",
               "4, 2, 1, 4, 2",
               "4, null, 3, 4, 2",
               "null, null, 1, 4, 2",
               "4, 2, 3, 4, 2",
               "null, 2, 1, 4, 2",
               "null, null, 3, 4, 2",
               "null, 2, 3, 4, 2"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class S1_L2_L3__S1_S3__S2_Test {

    // The fields are marked @Contended to ask for separate cache lines, so false sharing does not
    // couple them. They are volatile so every access joins the single total order that sequential
    // consistency requires.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLLL_Result r) {
        // The store to x1 must stay ahead of both loads. r1 and r2 show whether actor3's and
        // actor2's writes were seen after it.
        x1 = "3";
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x1 = "1";
        x3 = "2";
    }

    @Actor
    public void actor3() {
        x2 = "4";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        // This runs after all actors finish. r3 is 1 or 3, depending on which write to x1 landed
        // last; r4 and r5 are always 4 and 2.
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }
}
