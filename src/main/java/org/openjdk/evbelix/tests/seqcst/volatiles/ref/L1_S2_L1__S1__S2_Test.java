/*
 * Checks sequential consistency of two volatile String fields. actor1 reads x1 before and after
 * writing x2, actor2 stores into x1, actor3 stores into x2, and the arbiter records the final x1
 * and x2.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"null, null, 2, 3", "2, 2, 2, 3", "null, 2, 2, 3", "null, null, 2, 1", "2, 2, 2, 1", "null, 2, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L1__S1__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        // Once r1 has seen "2", r2 must see it as well, so "2, null" is not among the accepted
        // outcomes.
        r.r1 = x1;
        x2 = "1";
        r.r2 = x1;
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
