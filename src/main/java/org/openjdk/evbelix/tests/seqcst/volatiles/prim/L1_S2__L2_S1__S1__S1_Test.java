/*
 * Two actors each read one field and store to the other, while actor3 and actor4 store to x1; all
 * sequentially consistent results are accepted.
 */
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
 * r1 is actor1's load and r2 is actor2's load. The arbiter runs after all actors, so r3 and r4 are
 * the last values stored to x1 and x2.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 2, 1", "0, 0, 3, 1", "0, 0, 4, 1", "0, 1, 2, 1", "0, 1, 3, 1", "0, 1, 4, 1",
               "2, 0, 2, 1", "2, 0, 3, 1", "2, 0, 4, 1", "3, 0, 2, 1", "3, 0, 3, 1", "3, 0, 4, 1",
               "3, 1, 2, 1", "3, 1, 4, 1", "4, 0, 2, 1", "4, 0, 3, 1", "4, 0, 4, 1", "4, 1, 2, 1",
               "4, 1, 3, 1"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__L2_S1__S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        // If r1 is 2, actor2's load preceded actor1's store of 1, so r2 is 0.
        r.r1 = x1;
        x2 = 1;
    }

    @Actor
    public void actor2(IIII_Result r) {
        // If r2 is 1 and r1 is 3, actor3's store precedes actor2's store of 2, so final x1 cannot
        // be 3 and "3, 1, 3, 1" is not listed.
        r.r2 = x2;
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x1 = 3;
    }

    @Actor
    public void actor4() {
        x1 = 4;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        // r4 is always 1, the only store to x2.
        r.r4 = x2;
    }

}
