/*
 * Races three actors on two volatile ints. The two-write actor reads back x2 rather than x1, and
 * the arbiter records the final x1 and x2 against the listed sequentially consistent triples.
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
        "4, 1, 4",
        "3, 2, 3",
        "4, 2, 4",
        "4, 1, 3",
        "3, 1, 3",
        "4, 2, 3"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency." )
@State
public class S1__S1_S2_L2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 2;
    }

    @Actor
    public void actor2(III_Result r) {
        x1 = 1;
        x2 = 4;
        // If actor3's 3 lands after x2 = 4, r1 is 3 and the final x2 must also be 3. This matches
        // the listed "3, 2, 3" and "3, 1, 3", and no listed triple has r1 = 3 with r3 = 4.
        r.r1 = x2;
    }

    @Actor
    public void actor3() {
        x2 = 3;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
