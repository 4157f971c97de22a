package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

/**
 * The test where actor1 reads x1 before and after storing to x2,
 * while the other actors store to x1 and x2.
 * This produces the following outcomes (in SC model):
 * - [0,  0,  2, 3]
 * - [2,  2,  2, 3]
 * - [0,  0,  2, 1]
 * - [0,  2,  2, 3]
 * - [2,  2,  2, 1]
 * - [0,  2,  2, 1]
 */
@EvbeLixTest
@Outcome(id = { "0, 0, 2, 3", "2, 2, 2, 3", "0, 0, 2, 1", "0, 2, 2, 3", "2, 2, 2, 1", "0, 2, 2, 1"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S2_L1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        // Only actor2 writes x1, and it is never reset during a run, so r2 can be 0 only if r1 is
        // 0; no listed outcome has r1 = 2 with r2 = 0.
        r.r1 = x1;
        x2 = 3;
        r.r2 = x1;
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
    public void arbiter(IIII_Result r) {
        // After all actors, x1 is always 2; x2 is 3 or 1 depending on which store came last.
        r.r3 = x1;
        r.r4 = x2;
    }
}
