/*
 * A four-actor state test on two padded volatile String fields: actor1 and actor2 each write x1
 * and then read x2 into a result field, while actor3 and actor4 only write x2. The arbiter records
 * the final x1 and x2 after all the actors have run.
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

/**
 * The 36 listed outcomes are every combination of null, 1 or 4 in each of the first two slots, 2
 * or 3 in the third (final x1) and 1 or 4 in the fourth (final x2), and all of them are
 * acceptable.
 */
@EvbeLixTest
@Outcome(id = {"1, 4, 2, 1", "4, 1, 3, 4", "4, 1, 2, 4", "null, 1, 3, 1", "null, 1, 2, 1", "1, 4, 3, 4", "1, 4, 2, 4", "1, null, 3, 1", "1, null, 2, 1", "null, 1, 3, 4", "null, 1, 2, 4", "1, null, 3, 4", "1, null, 2, 4", "4, 4, 3, 1", "4, 4, 2, 1", "4, 4, 3, 4", "4, 4, 2, 4", "4, null, 3, 1", "null, 4, 3, 1", "4, null, 2, 1", "null, 4, 2, 1", "4, null, 3, 4", "null, 4, 3, 4", "4, null, 2, 4", "null, 4, 2, 4", "null, null, 3, 1", "1, 1, 3, 1", "null, null, 2, 1", "1, 1, 2, 1", "null, null, 3, 4", "1, 1, 3, 4", "null, null, 2, 4", "1, 1, 2, 4", "4, 1, 3, 1", "4, 1, 2, 1", "1, 4, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_L2__S2__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        x1 = "3";
        r.r2 = x2;
    }

    @Actor
    public void actor2(LLLL_Result r) {
        x1 = "2";
        r.r1 = x2;
    }

    @Actor
    public void actor3() {
        x2 = "4";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
