/*
 * Checks sequentially consistent volatile String fields with three actors: actor1 and actor2 store
 * x1, actor2 then reads x2, and actor3 stores x2 and reads it back.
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
 * Each id lists r1..r4: r1 is actor2's read of x2; r2 is actor3's read of x2; r3 and r4 are the
 * final x1 and x2, read by the arbiter after every actor. Only one store writes x2, so r4 is always
 * "3".
 */
@EvbeLixTest
@Outcome(id = {"null, 3, 1, 3", "null, 3, 2, 3", "3, 3, 1, 3", "3, 3, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2__S2_L2_Test {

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
    public void actor2(LLLL_Result r) {
        x1 = "2";
        // Null if actor3's store has not happened yet, otherwise "3".
        r.r1 = x2;
    }

    @Actor
    public void actor3(LLLL_Result r) {
        x2 = "3";
        // No other actor writes x2, so reading back its own store always yields "3"; r2 is "3" in
        // every id.
        r.r2 = x2;
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
