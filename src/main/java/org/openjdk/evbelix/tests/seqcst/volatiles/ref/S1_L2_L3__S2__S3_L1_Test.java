/*
 * Three actors write the volatile String fields x1, x2 and x3 under stress, and two of them then
 * read fields the others write; the arbiter reads all three once the actors are done. The
 * acceptable outcomes never have both r2 and r3 null, since actor1 writes x1 before it reads x3
 * and actor3 writes x3 before it reads x1.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "2, null, 1, 1, 2, 3", "2, 3, null, 1, 2, 3", "2, 3, 1, 1, 2, 3", "null, null, 1, 1, 2, 3", "null, 3, null, 1, 2, 3", "null, 3, 1, 1, 2, 3" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2__S3_L1_Test {

    // Contended pads the fields onto separate cache lines, so the actors do not share a line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1, x2, x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        x1 = "1";
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x2 = "2";
    }

    @Actor
    public void actor3(LLLLLL_Result r) {
        x3 = "3";
        r.r3 = x1;
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
