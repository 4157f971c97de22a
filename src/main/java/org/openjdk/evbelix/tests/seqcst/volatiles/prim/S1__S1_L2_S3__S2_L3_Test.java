/*
 * actor2 and actor3 each store one volatile and then load the other's variable, with actor2
 * storing x3 after its load. actor1 races actor2 on x1. x2 and x3 have one writer each, so the
 * arbiter always reads 4 and 3 for them.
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
 * r1 is actor2's load and r2 is actor3's load. The arbiter runs after all actors, so r3 to r5 are
 * the last values stored to x1, x2 and x3.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 1, 4, 3", "0, 0, 2, 4, 3", "0, 3, 1, 4, 3", "0, 3, 2, 4, 3", "4, 0, 1, 4, 3",
               "4, 0, 2, 4, 3", "4, 3, 1, 4, 3", "4, 3, 2, 4, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2_S3__S2_L3_Test {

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
    public void actor1() {
        x1 = 1;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 2;
        r.r1 = x2;
        // This store comes after the load of x2, so all four pairs of r1 and r2 fit some single
        // order. For example, 0 and 0 arise when actor2 loads x2, actor3 then runs in full, and
        // only then is x3 stored.
        x3 = 3;
    }

    @Actor
    public void actor3(IIIII_Result r) {
        x2 = 4;
        r.r2 = x3;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
