/*
 * Runs the same race on two volatile ints with a fourth actor. One actor writes x1 then x2 and
 * reads x1 back, three others each store a single constant, and the arbiter records the final x1
 * and x2. The outcome list names the triples accepted as sequentially consistent.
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
        "3, 3, 2",
        "5, 5, 2",
        "3, 5, 2",

        "3, 3, 1",
        "5, 5, 1",
        "3, 5, 1",


        "3, 3, 4",
        "5, 5, 4",
        "3, 5, 4"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency." )

@State
public class S1__S1_S2_L1__S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 5;
    }

    @Actor
    public void actor2(III_Result r) {
        x1 = 3;
        x2 = 4;
        // r1 = 5 means actor1's store came after x1 = 3, so the final x1 is 5 as well. r3 is 2, 1
        // or 4, whichever of the three x2 stores lands last.
        r.r1 = x1;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
