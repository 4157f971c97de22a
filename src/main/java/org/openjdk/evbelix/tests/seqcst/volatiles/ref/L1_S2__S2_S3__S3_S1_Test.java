/*
 * A sequential-consistency case on three padded volatile String fields. actor1 reads x1 and then
 * stores x2. actor2 stores x2 and then x3. actor3 stores x3 and then x1. The arbiter copies the
 * final values after every actor has run.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r4: r1 is actor1's read of x1; r2..r4 are the final x1, x2 and x3, read by the
 * arbiter after every actor. Only one store writes x1, so r2 is always "5".
 */
@EvbeLixTest
@Outcome(id = {"null, 5, 1, 3", "null, 5, 1, 4", "null, 5, 2, 3", "null, 5, 2, 4", "5, 5, 1, 3",
               "5, 5, 1, 4", "5, 5, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S2_S3__S3_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x3;

    @Actor
    public void actor1(LLLL_Result r) {
        // The id 5, 5, 2, 4 is not listed. r1 = 5 puts x3 = "4" and then x1 = "5" before this
        // read. r4 = 4 puts actor2's x2 = "2" and x3 = "3" before x3 = "4". So x2 = "1" is the
        // last store to x2, and r3 must be 1.
        r.r1 = x1;
        x2 = "1";
    }

    @Actor
    public void actor2() {
        x2 = "2";
        x3 = "3";
    }

    @Actor
    public void actor3() {
        x3 = "4";
        x1 = "5";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
