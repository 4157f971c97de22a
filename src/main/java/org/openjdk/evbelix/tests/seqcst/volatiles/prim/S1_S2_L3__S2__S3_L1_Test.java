/*
 * Three actors share three volatile ints, each marked @Contended to keep it apart from the others.
 * actor1 writes x1 and x2 then reads x3, actor3 writes x3 then reads x1, actor2 writes x2, and the
 * arbiter reads all three at the end.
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
 * No listed outcome has r1 and r2 both 0, because in any single order of these volatile accesses
 * one actor's store comes before the other actor's load.
 */
@EvbeLixTest
@Outcome(id = {"1, 0, 2, 3, 1", "0, 2, 2, 3, 1", "1, 2, 2, 3, 1",
               "1, 0, 2, 4, 1", "0, 2, 2, 4, 1", "1, 2, 2, 4, 1"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class S1_S2_L3__S2__S3_L1_Test {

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
    public void actor1(IIIII_Result r) {
        x1 = 2;
        x2 = 3;
        r.r1 = x3;
    }

    @Actor
    public void actor2() {
        x2 = 4;
    }

    @Actor
    public void actor3(IIIII_Result r) {
        x3 = 1;
        r.r2 = x1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
