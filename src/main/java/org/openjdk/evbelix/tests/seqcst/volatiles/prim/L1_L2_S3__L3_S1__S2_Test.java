/*
 * A three-thread memory-ordering test on three padded volatile ints: actor1 reads x1 and x2 then
 * writes x3, actor2 reads x3 then writes x1, actor3 writes x2. Once all three actors are done, the
 * arbiter reads the final values.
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
 * No listed outcome pairs r1 = 3 with r2 = 2. If actor2 sees x3 as 3, actor1 read x1 before
 * writing x3, so it read x1 before actor2 wrote it and must have seen 0.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1, 3",
               "3, 0, 1, 2, 1, 3",
               "0, 0, 1, 2, 1, 3",
               "0, 2, 0, 2, 1, 3",
               "0, 2, 1, 2, 1, 3",
               "3, 0, 0, 2, 1, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S3__L3_S1__S2_Test {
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
        r.r2 = x1;
        r.r3 = x2;
        x3 = 3;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        r.r1 = x3;
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
