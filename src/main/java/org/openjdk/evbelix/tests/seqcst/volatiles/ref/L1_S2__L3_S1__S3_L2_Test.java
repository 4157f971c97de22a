/*
 * Declares a three-actor test on three volatile String fields. Each actor reads one field into a
 * result slot and writes a different constant to another field, and the arbiter records the final
 * field values. The accepted outcomes cover every mix of r1, r2 and r3 seeing null or the written
 * value.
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
@Outcome(id = {"null, null, null, 3, 1, 2", "2, 3, 1, 3, 1, 2",
        "null, null, 1, 3, 1, 2", "null, 3, null, 3, 1, 2", "null, 3, 1, 3, 1, 2",
        "2, null, null, 3, 1, 2", "2, null, 1, 3, 1, 2",
        "2, 3, null, 3, 1, 2" },  expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__L3_S1__S3_L2_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1, x2, x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r2 = x1;
        x2 = "1";
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        r.r1 = x3;
        x1 = "3";
    }

    @Actor
    public void actor3(LLLLLL_Result r) {
        x3 = "2";
        r.r3 = x2;
    }

    // The accepted outcomes all expect r4, r5 and r6 to be "3", "1" and "2", the one value each
    // field is ever given.
    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
