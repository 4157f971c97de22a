/*
 * Three actors race on two volatile String fields: actor1 reads x1 then x2, actor2 reads x1 and
 * then stores "1" into x2, and actor3 stores "2" into x1. The arbiter records the final values,
 * and the listed outcomes are the results counted as sequentially consistent.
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

@EvbeLixTest
@Outcome(id = {"null, null, null, 2, 1", "2, 2, null, 2, 1", "null, null, 1, 2, 1", "2, 2, 1, 2, 1",
        "null, 2, null, 2, 1", "null, 2, 1, 2, 1", "2, null, null, 2, 1", "2, null, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S2__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r2 = x1; // L1
        r.r3 = x2; // L2
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        r.r1 = x1; // L1
        x2 = "1";   // S2
    }

    @Actor
    public void actor3() {
        x1 = "2";   // S1
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        // Each field has a single writer, so every listed outcome ends in "2, 1"; only the three
        // racing reads r1 to r3 vary.
        r.r4 = x1;
        r.r5 = x2;
    }

}
