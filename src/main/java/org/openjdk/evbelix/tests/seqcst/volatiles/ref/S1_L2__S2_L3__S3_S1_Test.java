/*
 * Three actors form a cycle over three volatile strings: each stores one field and reads the next,
 * and actor3 closes the cycle by storing x1 again. The arbiter reads all three fields after the
 * actors end.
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
 * Each id lists r1..r5: r1 is actor1's read of x2; r2 is actor2's read of x3; r3..r5 are the final
 * x1, x2 and x3, read by the arbiter after every actor. x2 and x3 each have one store, so r4 and r5
 * are always "2" and "3".
 */
@EvbeLixTest
@Outcome(id = {"null, null, 4, 2, 3", "null, 3, 1, 2, 3", "null, 3, 4, 2, 3", "2, null, 1, 2, 3",
               "2, null, 4, 2, 3", "2, 3, 1, 2, 3", "2, 3, 4, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S2_L3__S3_S1_Test {

    // Contended padding on each of the three fields keeps them apart.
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
        x1 = "1";
        r.r1 = x2;
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        x2 = "2";
        r.r2 = x3;
    }

    // Rules out "null, null, 1, 2, 3": both nulls force the order x1=1, read x2, x2=2, read x3,
    // x3=3, x1=4, so the final x1 must be "4".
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
