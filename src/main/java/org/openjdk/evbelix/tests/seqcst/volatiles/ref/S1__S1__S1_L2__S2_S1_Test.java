/*
 * Actor3 stores x1 then reads x2, actor4 stores x2 then x1, and the arbiter records the finals;
 * the outcomes tie actor3's read to who wrote x1 last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r3: r1 is actor3's read of x2; r2 and r3 are the final x1 and x2, read by the
 * arbiter after every actor. Only one store writes x2, so r3 is always "4".
 */
@EvbeLixTest
@Outcome(id = {"null, 1, 4", "null, 2, 4", "null, 5, 4", "4, 1, 4", "4, 2, 4", "4, 3, 4",
               "4, 5, 4"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_L2__S2_S1_Test {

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
    }

    @Actor
    public void actor3(LLL_Result r) {
        x1 = "3";
        // Null means this read precedes actor4's x2 store and so its x1 = "5"; final "3" then
        // cannot hold, so "null, 3, 4" is absent.
        r.r1 = x2;
    }

    @Actor
    public void actor4() {
        x2 = "4";
        // Final "5" needs only that this store is last, so it fits either value of r1.
        x1 = "5";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
