/*
 * Sets up a three-thread race on two volatile ints. One actor writes both ints and reads its own
 * x1 store back, and the arbiter records the final values. The outcome list names the (r1, r2, r3)
 * triples accepted as sequentially consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

/**
 * Requirements:
 *  (a) Restore the seq_cst state of the program
 *  (b) Program order execution
 *  (c) Consistent writes propagation
 */

@EvbeLixTest
@Outcome(id = {
        "2, 2, 3",
        "4, 4, 3",

        "2, 2, 1",
        "4, 4, 1",

        "2, 4, 3",
        "2, 4, 1"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S2_L1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 4;
    }

    @Actor
    public void actor2(III_Result r) {
        x1 = 2;
        x2 = 3;
        // If actor1's 4 lands between x1 = 2 and this read, r1 is 4 and the final x1 is 4 too, so
        // no listed triple pairs r1 = 4 with r2 = 2.
        r.r1 = x1;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
