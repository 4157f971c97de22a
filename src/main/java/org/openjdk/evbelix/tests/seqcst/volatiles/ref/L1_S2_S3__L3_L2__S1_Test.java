/*
 * Tests three threads over three volatile String fields: one reads x1 and then writes x2 and x3,
 * one reads x3 and then x2, and one writes x1. After all actors finish, the arbiter records the
 * final values, and the six listed outcomes are accepted as sequentially consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "null, null, null, 3, 1, 2", "3, null, 1, 3, 1, 2", "null, null, 1, 3, 1, 2",
        "3, 2, 1, 3, 1, 2", "null, 2, 1, 3, 1, 2", "3, null, null, 3, 1, 2", },
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_L2__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r1 = x1;
        x2 = "1";
        x3 = "2";
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        r.r2 = x3;
        r.r3 = x2;
    }

    @Actor
    public void actor3() {
        x1 = "3";
    }

    // Runs only after every actor has finished, so r4, r5 and r6 always read 3, 1 and 2, the tail
    // that every accepted outcome shares.
    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
