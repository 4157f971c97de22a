/*
 * Declares a three-actor test on two volatile String fields. actor1 reads x1 and then x2, actor2
 * stores "2" into x2, and actor3 stores "1" into x2 and then "3" into x1. The arbiter reads both
 * fields after the actors finish. Outcomes list r1 through r4, and every listed outcome is marked
 * acceptable.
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

@EvbeLixTest
@Outcome(id = {"3, 1, 3, 1", "3, 2, 3, 2", "null, 1, 3, 1", "null, 2, 3, 2", "null, null, 3, 1", "null, 2, 3, 1", "3, 1, 3, 2", "null, 1, 3, 2", "null, null, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S2__S2_S1_Test {

    // Both Contended annotations are applied to request padding between the two fields.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1, x2;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1; // L1
        r.r2 = x2; // L2
    }

    @Actor
    public void actor2() {
        x2 = "2"; // S2
    }

    @Actor
    public void actor3() {
        // x2 is stored before x1 and both are volatile, so if actor1 sees r1 = "3", r2 must be "1"
        // or "2" and never null; this is why no "3, null" outcome is listed.
        x2 = "1"; // S2
        x1 = "3"; // S1
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1; // L1
        r.r4 = x2; // L2
    }
}
