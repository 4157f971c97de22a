/*
 * Tests sequential consistency with three actors. actor1 reads x1 then x2, actor2 reads x3 then
 * writes x2, and actor3 writes x3 then x1. The arbiter reads all three fields after the actors
 * have run. r1 to r3 hold the actors' reads and r4 to r6 the final values, which always come out
 * 3, 2, 1, so the accepted outcomes differ only in their first three numbers.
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
 * Three actors load and store volatile fields; the arbiter records
 * the final values of all three fields.
 */
@EvbeLixTest
@Outcome(id = { "0, 0, 2, 3, 2, 1", "1, 3, 0, 3, 2, 1", "1, 0, 2, 3, 2, 1",
                "0, 3, 2, 3, 2, 1", "1, 3, 2, 3, 2, 1", "0, 0, 0, 3, 2, 1",
                "1, 0, 0, 3, 2, 1", "0, 3, 0, 3, 2, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L3_S2__S3_S1_Test {

    // Each field starts at 0, and @Contended asks the JVM to keep these fields on separate cache
    // lines.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1, x2, x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r2 = x1; // load 1
        r.r3 = x2; // load 2
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        r.r1 = x3; // load 3
        x2 = 2; // store 2
    }

    @Actor
    public void actor3() {
        x3 = 1; // store 3
        x1 = 3; // store 1
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1; // load 1
        r.r5 = x2; // load 2
        r.r6 = x3; // load 3
    }
}
