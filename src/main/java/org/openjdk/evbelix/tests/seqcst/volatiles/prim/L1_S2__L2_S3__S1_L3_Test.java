/*
 * Declares a three-actor test over three volatile ints, each stored exactly once: actor1 reads x1
 * then stores x2, actor2 reads x2 then stores x3, actor3 stores x1 then reads x3, and the arbiter
 * records the final values.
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
 * The eight ids cover every combination of r1 in {0,3}, r2 in {0,2} and r3 in {0,1}; r4..r6 are 2,
 * 3, 1 because each variable receives a single store.
 */
@EvbeLixTest
@Outcome(id = {"3, 0, 1, 2, 3, 1", "0, 0, 0, 2, 3, 1", "0, 0, 1, 2, 3, 1", "3, 2, 0, 2, 3, 1", "0, 2, 0, 2, 3, 1", "3, 2, 1, 2, 3, 1", "0, 2, 1, 2, 3, 1", "3, 0, 0, 2, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__L2_S3__S1_L3_Test {

    // Contended pads the field so the three variables do not share a cache line.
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
        // L.1
        r.r2 = x1;
        // S.2
        x2 = 3;

    }

    @Actor
    public void actor2(IIIIII_Result r) {
        // L.2
        r.r1 = x2;
        // S.3
        x3 = 1;
    }

    @Actor
    public void actor3(IIIIII_Result r) {
        // S.1
        x1 = 2;
        // L.3
        r.r3 = x3;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
