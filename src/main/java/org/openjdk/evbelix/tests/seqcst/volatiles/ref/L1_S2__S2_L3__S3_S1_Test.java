/*
 * Three actors and three volatile fields form a cycle: actor1 reads x1 then stores x2, actor2
 * stores x2 then reads x3, and actor3 stores x3 then x1. The arbiter records all three fields. 7
 * of the 8 combinations fit one total order and are listed.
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
 * Each id lists r1..r5: r1 is actor1's read of x1; r2 is actor2's read of x3; r3..r5 are the final
 * x1, x2 and x3, read by the arbiter after every actor. x1 and x3 each have one store, so r3 and r5
 * are always "4" and "3".
 */
@EvbeLixTest
@Outcome(id = {"null, null, 4, 1, 3", "null, null, 4, 2, 3", "null, 3, 4, 1, 3", "null, 3, 4, 2, 3",
               "4, null, 4, 1, 3", "4, 3, 4, 1, 3", "4, 3, 4, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S2_L3__S3_S1_Test {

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
    public void actor1(LLLLL_Result r) {
        r.r1 = x1;
        x2 = "1";
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        x2 = "2";
        // A final x2 of "2" puts this store after actor1's, which follows actor1's read. So with
        // r1 "4", actor3's x3 store has already happened and this read sees "3", which excludes
        // "4, null, 4, 2, 3".
        r.r2 = x3;
    }

    @Actor
    public void actor3() {
        x3 = "3";
        x1 = "4";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
