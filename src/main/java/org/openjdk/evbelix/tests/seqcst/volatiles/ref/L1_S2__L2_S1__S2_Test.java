/*
 * Three actors race on two volatile String fields: actor1 loads x1 into r2 then stores "3" to x2,
 * actor2 loads x2 into r1 then stores "1" to x1, and actor3 stores "2" to x2; the arbiter then
 * copies x1 and x2 into r3 and r4.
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
 * r3 is "1" in every listed outcome because actor2 is the only actor that stores to x1; for
 * example, running actor3, then actor2, then actor1 gives "2, 1, 1, 3".
 */
@EvbeLixTest
@Outcome(id = { "2, null, 1, 2", "2, 1, 1, 3", "3, null, 1, 2", "2, null, 1, 3", "null, 1, 1, 2", "null, null, 1, 2",
                "3, null, 1, 3", "null, 1, 1, 3", "null, null, 1, 3" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__L2_S1__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r2 = x1;
        x2 = "3";
    }

    @Actor
    public void actor2(LLLL_Result r) {
        r.r1 = x2;
        x1 = "1";
    }

    @Actor
    public void actor3() {
        x2 = "2";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
