/*
 * Checks that actor2's read-then-write of volatile x2 is ordered correctly against actor4's
 * competing store. actor1 reads x1 twice and actor3 stores x1 once. The listed outcomes are those
 * that one total order of the volatile accesses, kept in each actor's program order, can produce.
 */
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
 * Each id lists r1..r5: r1 and r2 are actor1's two reads of x1; r3 is actor2's read of x2; r4 and
 * r5 are the final x1 and x2, read by the arbiter after every actor. Only one store writes x1, so
 * r4 is always "2".
 */
@EvbeLixTest
@Outcome(id = {"null, null, null, 2, 1", "null, null, null, 2, 3", "null, null, 3, 2, 1",
               "null, 2, null, 2, 1", "null, 2, null, 2, 3", "null, 2, 3, 2, 1", "2, 2, null, 2, 1",
               "2, 2, null, 2, 3", "2, 2, 3, 2, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L2_S2__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r1 = x1;
        r.r2 = x1;
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        // This is never "1", since actor2 stores that value only afterwards. If r3 is "3",
        // actor4's store came first and actor2's "1" follows it, so "3" with a final x2 of "3" is
        // absent.
        r.r3 = x2;
        x2 = "1";
    }

    @Actor
    public void actor3() {
        x1 = "2";
    }

    @Actor
    public void actor4() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }

}
