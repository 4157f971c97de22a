/*
 * Declares a sequential-consistency test over three volatile ints: actor1 writes x1, actor2 writes
 * x1 then reads x2 and x3, actor3 writes x3 then x2, and the arbiter records the final values into
 * r3..r5.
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
 * Each outcome lists r1..r5; e.g. "2, 1, 4, 2, 1" means actor2 saw x2 = 2 and x3 = 1, and actor1's
 * write of 4 landed last.
 */
@EvbeLixTest
@State
@Outcome(id = {"0, 1, 3, 2, 1", "0, 0, 3, 2, 1", "2, 1, 4, 2, 1", "0, 1, 4, 2, 1", "0, 0, 4, 2, 1", "2, 1, 3, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class S1__S1_L2_L3__S3_S2_Test {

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
        x1 = 4;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 3;
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor3() {
        x3 = 1;
        x2 = 2;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
