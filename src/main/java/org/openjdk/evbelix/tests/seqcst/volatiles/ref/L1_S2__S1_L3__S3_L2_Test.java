/*
 * Three actors race on three volatile String fields: each writes one field and reads another into
 * a result slot. The arbiter then copies the final values of x1, x2 and x3 into r4 to r6. The
 * outcome list accepts all eight null-or-written combinations of r1 to r3, each with final values
 * 2, 3, 1.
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
@Outcome(id = {
        "null, null, null, 2, 3, 1",
        "1, null, null, 2, 3, 1",
        "null, 2, null, 2, 3, 1",
        "null, null, 3, 2, 3, 1",
        "1, 2, null, 2, 3, 1",
        "1, null, 3, 2, 3, 1",
        "null, 2, 3, 2, 3, 1",
        "1, 2, 3, 2, 3, 1"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S1_L3__S3_L2_Test {

    // Each field carries both the sun.misc and the jdk.internal Contended annotation, so whichever
    // one the running JDK honours pads it apart from its neighbours.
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
    public void actor1(LLLLLL_Result r) {
        r.r2 = x1;
        x2 = "3";
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        x1 = "2";
        r.r1 = x3;
    }

    @Actor
    public void actor3(LLLLLL_Result r) {
        x3 = "1";
        r.r3 = x2;
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
