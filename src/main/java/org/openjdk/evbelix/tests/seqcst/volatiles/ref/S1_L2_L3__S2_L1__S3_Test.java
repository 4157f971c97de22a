/*
 * Three actors each store a fixed string into their own volatile field; actor1 then reads x2 and
 * x3, actor2 reads x1, and the arbiter copies all three fields, so r4, r5 and r6 always end as 2,
 * 1 and 3.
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

/**
 * Of the eight combinations of r1, r2 and r3, only the two with r1 and r3 both null are left out:
 * they would need actor1 to read x2 before actor2's store and actor2 to read x1 before actor1's
 * store, a cycle that no single interleaving allows.
 */
@EvbeLixTest
@Outcome(id = {
        "1, null, null, 2, 1, 3",
        "null, null, 2, 2, 1, 3",
        "1, 3, null, 2, 1, 3",
        "null, 3, 2, 2, 1, 3",
        "1, null, 2, 2, 1, 3",
        "1, 3, 2, 2, 1, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2_L1__S3_Test {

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
        x1 = "2";
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        x2 = "1";
        r.r3 = x1;
    }

    @Actor
    public void actor3() {
        x3 = "3";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
