/*
 * Three actors write x1, x2 and x3 once each, so the arbiter always sees 2, 3 and 1; only the
 * three loads vary, each reading 0 or the single stored value. All eight combinations of those
 * loads are listed, as each arises under some interleaving.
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
 * r1 is actor1's load and r2 and r3 are actor2's loads, in program order. The arbiter runs after
 * all actors, so r4 to r6 are the last values stored to x1, x2 and x3.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 3, 1", "0, 0, 1, 2, 3, 1", "0, 3, 0, 2, 3, 1", "0, 3, 1, 2, 3, 1",
               "2, 0, 0, 2, 3, 1", "2, 0, 1, 2, 3, 1", "2, 3, 0, 2, 3, 1", "2, 3, 1, 2, 3, 1"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S3__S1_L2_L3__S2_Test {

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
        r.r1 = x1;
        x3 = 1;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        x1 = 2;
        r.r2 = x2;
        // r1 = 0 with r3 = 0 arises in this order: actor1 loads x1, then x1 = 2, then both loads
        // here, then x3 = 1.
        r.r3 = x3;
    }

    @Actor
    public void actor3() {
        x2 = 3;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
