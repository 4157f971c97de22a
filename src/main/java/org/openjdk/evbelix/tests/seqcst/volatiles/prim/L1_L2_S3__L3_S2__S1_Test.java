/*
 * Three actors race on three volatile ints: actor1 loads x1 and x2 and then stores x3, actor2
 * loads x3 and then stores x2, and actor3 stores x1. The arbiter records the final values once all
 * three have run.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * A result such as 3, 0, 1 is not listed. r1 = 3 puts actor1's store before actor2's load of x3,
 * and that load comes before x2 = 1, so actor1 must have read x2 as 0.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1, 3", "0, 0, 1, 2, 1, 3", "3, 2, 0, 2, 1, 3", "0, 2, 0, 2, 1, 3", "0, 2, 1, 2, 1, 3", "3, 0, 0, 2, 1, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S3__L3_S2__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r2 = x1; // L
        r.r3 = x2; // L
                    x3 = 3; // S
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        r.r1 = x3; // L
               x2 = 1; // S
    }

    @Actor
    public void actor3() {
        x1 = 2; // S
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
