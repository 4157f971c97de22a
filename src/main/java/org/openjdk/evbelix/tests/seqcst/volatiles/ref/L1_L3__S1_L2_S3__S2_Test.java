/*
 * Test state with three volatile String fields. actor1 reads x1, then x3; actor2 writes x1, reads
 * x2, then writes x3; actor3 writes x2. The arbiter copies the final x1, x2 and x3 into r4, r5 and
 * r6. Every outcome listed as acceptable ends with "1, 3, 2".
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
@Outcome(id = {"3, 1, null, 1, 3, 2", "3, null, null, 1, 3, 2", "null, 1, null, 1, 3, 2", "null, null, null, 1, 3, 2",
        "3, 1, 2, 1, 3, 2", "3, null, 2, 1, 3, 2", "null, 1, 2, 1, 3, 2", "null, null, 2, 1, 3, 2"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L3__S1_L2_S3__S2_Test {

    // Each field carries both Contended annotations, so padding applies under either annotation
    // package.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r2 = x1;
        r.r3 = x3;
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        x1 = "1";
        r.r1 = x2;
        x3 = "2";
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
