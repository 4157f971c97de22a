/*
 * Four actors write two volatile fields with no reads, and the arbiter records which write to each
 * field landed last under one total order of volatile accesses.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r2: r1 and r2 are the final x1 and x2, read by the arbiter after every actor.
 */
@EvbeLixTest
@Outcome(id = {"1, 4", "1, 6", "3, 4", "3, 6"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S1__S2__S2_S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1() {
        x1 = "1";
    }

    @Actor
    public void actor2() {
        x1 = "2";
        x1 = "3";
    }

    @Actor
    public void actor3() {
        x2 = "4";
    }

    @Actor
    public void actor4() {
        x2 = "5";
        // x2 = "6" always follows "5" in this thread, so 5 never ends up final and x2 ends as 4 or
        // 6.
        x2 = "6";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
    }

}
