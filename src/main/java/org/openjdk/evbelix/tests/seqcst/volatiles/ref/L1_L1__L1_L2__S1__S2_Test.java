/*
 * Has one actor read x1 twice and another read x1 then x2, while x1 and x2 each get one store from
 * their own actor.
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

/**
 * Each id lists r1..r6: r1 and r2 are actor1's two reads of x1; r3 and r4 are actor2's reads of x1
 * and x2; r5 and r6 are the final x1 and x2, read by the arbiter after every actor. x1 and x2 each
 * have one store, so r5 and r6 are always "1" and "2".
 */
@EvbeLixTest
@Outcome(id = {"null, null, null, null, 1, 2", "null, null, null, 2, 1, 2",
               "null, null, 1, null, 1, 2", "null, null, 1, 2, 1, 2", "null, 1, null, null, 1, 2",
               "null, 1, null, 2, 1, 2", "null, 1, 1, null, 1, 2", "null, 1, 1, 2, 1, 2",
               "1, 1, null, null, 1, 2", "1, 1, null, 2, 1, 2", "1, 1, 1, null, 1, 2",
               "1, 1, 1, 2, 1, 2"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L1_L2__S1__S2_Test {

    // Both fields start as null; each is padded by both Contended annotations.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r1 = x1;
        // Like any reader of a field with one store: null, null; null, "1"; or "1", "1".
        r.r2 = x1;
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        r.r3 = x1;
        // These reads hit different fields, so they fix no order between actor3's and actor4's
        // stores; all four null or non-null pairs occur, e.g. "1, null" when "1" is stored before
        // these reads and "2" after.
        r.r4 = x2;
    }

    @Actor
    public void actor3() {
        x1 = "1";
    }

    @Actor
    public void actor4() {
        x2 = "2";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r5 = x1;
        r.r6 = x2;
    }

}
