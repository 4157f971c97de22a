/*
 * Declares a two-actor test on two volatile String fields: actor1 reads x1 then writes x2, actor2
 * writes x2 then x1, and the arbiter reads both afterwards.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

/**
 * Each listed outcome is one interleaving: actor1 wholly first gives null, 3, 2, and actor2 wholly
 * first gives 3, 3, 1.
 */
@EvbeLixTest
@Outcome(id = {
        "null, 3, 2",
        "3, 3, 1",
        "null, 3, 1"
        }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S2_S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        r.r1 = x1;
        x2 = "1";
    }

    @Actor
    public void actor2() {
        x2 = "2";
        x1 = "3";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }
}
