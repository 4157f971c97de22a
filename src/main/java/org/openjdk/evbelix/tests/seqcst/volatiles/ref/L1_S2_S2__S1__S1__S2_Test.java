/*
 * Actor1 reads x1 and then stores x2 twice, while three other actors each store once to x1 or x2;
 * the arbiter reads both fields after every actor, and the outcome annotation lists the triples
 * sequential interleavings allow.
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
 * Each id lists r1..r3: r1 is actor1's read of x1; r2 and r3 are the final x1 and x2, read by the
 * arbiter after every actor.
 */
@EvbeLixTest
@Outcome(id = {"null, 3, 2", "null, 3, 5", "null, 4, 2", "null, 4, 5", "3, 3, 2", "3, 3, 5",
               "3, 4, 2", "3, 4, 5", "4, 3, 2", "4, 3, 5", "4, 4, 2", "4, 4, 5"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S2__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        // Actor1 never writes x1, so r1 (null, "3" or "4") leaves the final x1 open to either
        // store.
        r.r1 = x1;
        x2 = "1";
        // Follows "1" in the same actor, so the final x2 is "2" or "5", never "1".
        x2 = "2";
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
        x2 = "5";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
