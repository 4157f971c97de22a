/*
 * The same shape with three actors: actor1 reads x1 and then x2 twice, actor2 stores 2 into x1,
 * actor3 stores 1 into x2, and the arbiter records the final pair, so every accepted outcome ends
 * with 2, 1.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * |  L1 |  L2 |  L2 |  S1 |  S2 |
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1", "0, 1, 1, 2, 1", "0, 0, 1, 2, 1", "2, 0, 0, 2, 1", "2, 1, 1, 2, 1", "2, 0, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L2__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        // Because r3 is read after r2, the pair 1, 0 is missing from the accepted list while 0, 1
        // is accepted.
        r.r3 = x2;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }
}
