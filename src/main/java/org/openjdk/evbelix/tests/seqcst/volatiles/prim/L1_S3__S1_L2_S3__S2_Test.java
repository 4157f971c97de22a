/*
 * Sequential-consistency stress test over three volatile ints. actor1 reads x1 then writes x3;
 * actor2 writes x1, reads x2, then writes x3; actor3 writes x2; the arbiter reads all three final
 * values.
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
 * Lists all eight mixes of r1 in {0,3}, r2 in {0,1} and r5 in {4,2}. r3 is fixed at 1 and r4 at 3
 * because the arbiter sees every write, and r5 shows which write to x3 came last.
 */
@EvbeLixTest
@Outcome(id = {"3, 1, 1, 3, 4", "3, 0, 1, 3, 4", "0, 1, 1, 3, 4", "0, 0, 1, 3, 4",
               "3, 1, 1, 3, 2", "3, 0, 1, 3, 2", "0, 1, 1, 3, 2", "0, 0, 1, 3, 2"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_S3__S1_L2_S3__S2_Test {

    // Contended asks for padding around each field, so writes to one do not share a cache line
    // with another.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x3;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r2 = x1;
        x3 = 4;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 1;
        r.r1 = x2;
        x3 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 3;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
