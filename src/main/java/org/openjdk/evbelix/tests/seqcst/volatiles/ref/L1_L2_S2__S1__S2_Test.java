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
        "null, 2, 1, 3",
        "1, 2, 1, 3",
        "null, null, 1, 2",
        "null, null, 1, 3",
        "1, null, 1, 2",
        "1, null, 1, 3"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S2__S1__S2_Test {

//    Thread1:    Thread2: Thread3  :
//   r1 = x1;
//   r2 = x2;
//      x2 = 3;  x1 = 1;   x2 = 2;
//   r3 = x1;
//   r4 = x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    // Reads x1 and then x2 before writing "3" to x2. So r2 can be null or 2 but never 3, which
    // matches the outcome list.
    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        x2 = "3";
    }

    @Actor
    public void actor2() {
        x1 = "1";
    }

    @Actor
    public void actor3() {
        x2 = "2";
    }

    // Runs after all actors, so r3 is always 1, the only value ever written to x1. r4 shows
    // whether "2" or "3" was the last write to x2.
    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
