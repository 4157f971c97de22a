/*
 * Races four actors on two volatile ints that start at 0; the outcome list is every result that
 * some sequentially consistent interleaving of their steps can give.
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
 * r1 is actor1's load. The arbiter runs after all actors, so r2 and r3 are the last values stored
 * to x1 and x2.
 */
@EvbeLixTest
@Outcome(id = {"0, 2, 1", "0, 2, 5", "0, 3, 1", "0, 3, 5", "0, 4, 1", "0, 4, 5", "3, 2, 1",
               "3, 2, 5", "3, 4, 1", "3, 4, 5", "4, 2, 1", "4, 2, 5", "4, 3, 1", "4, 3, 5"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S1__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(III_Result r) {
        // r1 can be 0, 3 or 4 but never 2, which actor1 stores later. If r1 is 3, actor2's store
        // precedes actor1's store of 2, so final x1 cannot be 3, and "3, 3, 1" is not listed.
        r.r1 = x1;
        x2 = 1;
        x1 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x1 = 4;
    }

    @Actor
    public void actor4() {
        x2 = 5;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
