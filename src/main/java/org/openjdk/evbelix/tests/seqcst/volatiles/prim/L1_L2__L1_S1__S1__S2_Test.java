/*
 * Four actors race on two volatile ints: actor1 reads x1 then x2, actor2 reads x1 and then stores
 * 3 into it, actor3 stores 2 into x1, and actor4 stores 1 into x2. The arbiter then records the
 * final values.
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
 * r5 is 1 in every listed outcome because actor4 is the only writer of x2, and r4 is 2 or 3
 * depending on which store to x1 came last; for "3, 0, 2, 3, 1", actor3 stored 2, actor2 read it
 * and stored 3, and actor1 saw x1 = 3 before actor4 wrote x2.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1", "0, 1, 2, 3, 1", "3, 0, 2, 3, 1", "0, 0, 2, 3, 1",
        "2, 1, 0, 3, 1", "2, 1, 0, 2, 1", "2, 0, 0, 3, 1", "3, 1, 0, 3, 1",
        "0, 1, 0, 3, 1", "3, 1, 0, 2, 1", "2, 0, 0, 2, 1", "3, 0, 0, 3, 1",
        "2, 1, 2, 3, 1", "0, 0, 0, 3, 1", "0, 1, 0, 2, 1", "3, 0, 0, 2, 1",
        "2, 0, 2, 3, 1", "3, 1, 2, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S1__S2_Test {

    // Each field is padded onto its own cache line, so the two variables never share one.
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
    }

    @Actor
    public void actor2(IIIII_Result r) {
        r.r3 = x1;
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x1 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }

}
