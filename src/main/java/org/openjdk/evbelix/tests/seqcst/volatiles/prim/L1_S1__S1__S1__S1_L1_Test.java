/*
 * Four actors race on a single volatile int that starts at 0. actor1 loads and then stores it,
 * actor2 and actor3 each store once, and actor4 stores 4 and then reads it back.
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
 * r1 is actor1's load and r2 is actor4's load. The arbiter runs after all actors, so r3 is the last
 * value stored to x1.
 */
@EvbeLixTest
@Outcome(id = {"0, 1, 1", "0, 1, 2", "0, 1, 3", "0, 2, 1", "0, 2, 2", "0, 2, 3", "0, 3, 1",
               "0, 3, 2", "0, 3, 3", "0, 4, 1", "0, 4, 2", "0, 4, 3", "0, 4, 4", "2, 1, 1",
               "2, 1, 3", "2, 2, 1", "2, 2, 3", "2, 3, 1", "2, 3, 3", "2, 4, 1", "2, 4, 3",
               "2, 4, 4", "3, 1, 1", "3, 1, 2", "3, 2, 1", "3, 2, 2", "3, 3, 1", "3, 3, 2",
               "3, 4, 1", "3, 4, 2", "3, 4, 4", "4, 1, 1", "4, 1, 2", "4, 1, 3", "4, 2, 1",
               "4, 2, 2", "4, 2, 3", "4, 3, 1", "4, 3, 2", "4, 3, 3", "4, 4, 1", "4, 4, 2",
               "4, 4, 3"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1__S1__S1__S1_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1(III_Result r) {
        r.r1 = x1;
        x1 = 1;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x1 = 3;
    }

    @Actor
    public void actor4(III_Result r) {
        // r2 is between 1 and 4, never 0. The final value is 4 only if actor4's store came last,
        // and then its load also sees 4. For example, actor4 stores, actor1 reads 4 and stores 1,
        // actor4 reads 1, then actor2 stores, which gives "4, 1, 2".
        x1 = 4;
        r.r2 = x1;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r3 = x1;
    }

}
