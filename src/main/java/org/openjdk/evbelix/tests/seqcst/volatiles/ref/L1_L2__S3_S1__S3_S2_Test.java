/*
 * Stress test where actor1 reads x1 and then x2, while actor2 and actor3 each store into the
 * shared x3 before publishing a distinct value in x1 or x2. All four r1/r2 combinations are listed
 * as acceptable, since the two writers touch different fields that actor1 reads. Only the
 * arbiter's read of x3 shows which writer's x3 store came last.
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
 * Each id lists r1..r5: r1 and r2 are actor1's reads of x1 and x2; r3..r5 are the final x1, x2 and
 * x3, read by the arbiter after every actor. x1 and x2 each have one store, so r3 and r4 are always
 * "2" and "4".
 */
@EvbeLixTest
@Outcome(id = {"null, null, 2, 4, 1", "null, null, 2, 4, 3", "null, 4, 2, 4, 1", "null, 4, 2, 4, 3",
               "2, null, 2, 4, 1", "2, null, 2, 4, 3", "2, 4, 2, 4, 1", "2, 4, 2, 4, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S3_S1__S3_S2_Test {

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
        r.r2 = x2;
    }

    @Actor
    public void actor2() {
        x3 = "1";
        x1 = "2";
    }

    @Actor
    public void actor3() {
        x3 = "3";
        x2 = "4";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        // r5 is "1" or "3", whichever x3 store came last in the interleaving.
        r.r5 = x3;
    }

}
