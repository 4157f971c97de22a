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
 * Test for simple litmus test to check that all
 * threads agree about orders of reads/writes to memory.
 * (Single order could be found in such a test if
 * all reads/writes are concerns as volatile read/writes)
 */
@EvbeLixTest
@Outcome(id = {
        "1, null, 3, 2",
        "3, null, 1, 4",
        "null, null, 1, 4",
        "1, null, 1, 4",
        "3, null, 3, 4",
        "null, null, 3, 4",
        "1, null, 3, 4",
        "3, 4, 1, 2",
        "null, 4, 1, 2",
        "1, 4, 1, 2",
        "3, 4, 3, 2",
        "null, 4, 3, 2",
        "3, null, 1, 2",
        "1, 4, 3, 2",
        "null, null, 1, 2",
        "1, null, 1, 2",
        "3, null, 3, 2",
        "null, null, 3, 2"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S2__S1__S1__S2_Test {

//    Thread1:    Thread2: Thread3  :Thread4
//   r1 = x1;
//   r2 = x2;
//      x2 = 2;  x1 = 3;   x1 = 1;  x2 = 4;
//   r3 = x1;
//   r4 = x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    // Both fields are volatile and marked Contended so each sits apart from the other in memory.
    // The test observes only how the volatile accesses are ordered across threads.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    // Both reads happen before this actor writes "2", so r2 can only be null or 4. The listed
    // outcomes never have 2 there.
    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        x2 = "2";
    }

    @Actor
    public void actor2() {
        x1 = "3";
    }

    @Actor
    public void actor3() {
        x1 = "1";
    }

    @Actor
    public void actor4() {
        x2 = "4";
    }

    // Runs after every actor has finished, so r3 and r4 hold the final values. An r4 of 2 or 4
    // tells which write to x2 landed last.
    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
