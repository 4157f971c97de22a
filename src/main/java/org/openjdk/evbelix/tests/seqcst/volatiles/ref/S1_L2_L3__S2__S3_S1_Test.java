/*
 * Three threads race on the volatile String fields x1, x2 and x3: actor1 writes x1 and then reads
 * x2 and x3 into r1 and r2, actor2 writes x2, and actor3 writes x3 and then x1. After the actors
 * finish, the arbiter reads the final values into r3 to r5.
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
 * Two of the final values are fixed: r4 is always 2 and r5 is always 3. If r3 is 1, actor1's store
 * to x1 came after actor3's store of 4, so x3 already held 3 and r2 must be 3.
 */
@EvbeLixTest
@Outcome(id = {"2, null, 4, 2, 3",
        "2, 3, 4, 2, 3",
        "null, null, 4, 2, 3",
        "null, 3, 4, 2, 3",
        "2, 3, 1, 2, 3",
        "null, 3, 1, 2, 3"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2__S3_S1_Test {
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
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x2 = "2";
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
