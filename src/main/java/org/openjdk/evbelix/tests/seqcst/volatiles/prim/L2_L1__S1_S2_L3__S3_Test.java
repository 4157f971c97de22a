/*
 * Defines three concurrent actors on three volatile ints: actor1 reads x2 then x1, actor2 writes
 * x1=2 and x2=3 and then reads x3, and actor3 writes x3=1. The arbiter then reads the final
 * values. Only outcomes consistent with some interleaving of these steps are declared acceptable.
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
 * Every listed outcome ends with 2, 3, 1, the values the arbiter reads after all actors finish.
 */
@EvbeLixTest
@Outcome(id = { "0, 0, 0, 2, 3, 1",
                "1, 0, 0, 2, 3, 1",
                "0, 0, 2, 2, 3, 1",
                "1, 0, 2, 2, 3, 1",
                "0, 3, 2, 2, 3, 1",
                "1, 3, 2, 2, 3, 1",
        },
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L2_L1__S1_S2_L3__S3_Test {

    // Each field is marked contended, to keep the three variables on separate cache lines.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2, x1, x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r2 = x2;
        r.r3 = x1;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        x1 = 2;
        x2 = 3;
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        x3 = 1;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
