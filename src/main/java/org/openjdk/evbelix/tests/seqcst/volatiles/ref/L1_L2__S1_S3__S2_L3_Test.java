/*
 * Three volatile fields are raced by three actors. actor1 reads x1 and x2 into r2 and r3, actor2
 * writes x1 then x3, and actor3 writes x2 then reads x3 into r1. The arbiter stores the final x1,
 * x2 and x3 in r4 to r6; every listed outcome ends with 2, 1, 3 since each field has a single
 * writer.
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
@Outcome(id = {"null, null, null, 2, 1, 3", "3, null, 1, 2, 1, 3", "null, null, 1, 2, 1, 3",
               "3, 2, null, 2, 1, 3", "null, 2, null, 2, 1, 3", "3, 2, 1, 2, 1, 3",
               "null, 2, 1, 2, 1, 3", "3, null, null, 2, 1, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_S3__S2_L3_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2() {
        x1 = "2";
        x3 = "3";
    }

    @Actor
    public void actor3(LLLLLL_Result r) {
        // For example, r1 equal to "3" means actor2 had already written x3, and so x1 before it.
        x2 = "1";
        r.r1 = x3;
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
