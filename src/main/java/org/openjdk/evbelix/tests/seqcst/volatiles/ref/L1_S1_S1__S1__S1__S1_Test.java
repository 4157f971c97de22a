/*
 * Four actors race on one volatile String field, and the arbiter then reads what is left. actor1
 * first reads the field and then stores "1" and "2"; each other actor stores one value. The listed
 * outcomes are tagged acceptable as sequentially consistent orders.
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
 * Each id lists r1..r2: r1 is actor1's read of x1; r2 is the final x1, read by the arbiter after
 * every actor.
 */
@EvbeLixTest
@Outcome(id = {"null, 2", "null, 3", "null, 4", "null, 5", "3, 2", "3, 4", "3, 5", "4, 2", "4, 3",
               "4, 5", "5, 2", "5, 3", "5, 4"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_S1__S1__S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    // Reads before its own stores, so r1 is never "1" or "2". Because "2" follows "1" here, no
    // order leaves "1" as the final value. For example, actor2, actor1, actor3, actor4 gives "3,
    // 5".
    @Actor
    public void actor1(LL_Result r) {
        r.r1 = x1;
        x1 = "1";
        x1 = "2";
    }

    @Actor
    public void actor2() {
        x1 = "3";
    }

    @Actor
    public void actor3() {
        x1 = "4";
    }

    @Actor
    public void actor4() {
        x1 = "5";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        r.r2 = x1;
    }

}
