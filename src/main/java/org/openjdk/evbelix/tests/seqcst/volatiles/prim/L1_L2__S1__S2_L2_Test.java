/*
 * Defines a test state with two volatile ints: one actor reads both, one writes x1 = 2, one writes
 * x2 = 1 and reads it back, and the arbiter reads both at the end.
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

@EvbeLixTest
@Outcome(id = {"1, 0, 0, 2, 1", "1, 0, 1, 2, 1", "1, 2, 0, 2, 1", "1, 2, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1__S2_L2_Test {
    // Each field is marked contended at both annotation names, so the two variables are padded
    // apart and do not share a cache line.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3(IIIII_Result r) {
        // Only this actor writes x2, so reading it back gives r1 = 1 in every listed outcome.
        x2 = 1;
        r.r1 = x2;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }
}
