/*
 * Four actors store to the single volatile x1, actor3 reads it after its own store, and the
 * arbiter records the final value. The listed pairs are those reachable by interleavings that keep
 * each actor's order.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

/**
 * r1 is actor3's load. The arbiter runs after all actors, so r2 is the last value stored to x1.
 */
@EvbeLixTest
@Outcome(id = {"1, 1", "1, 2", "1, 5", "2, 1", "2, 2", "2, 5", "3, 1", "3, 2", "3, 3", "3, 5",
               "4, 1", "4, 2", "4, 5", "5, 1", "5, 2", "5, 5"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_L1__S1_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1() {
        x1 = 1;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3(II_Result r) {
        x1 = 3;
        r.r1 = x1;
    }

    @Actor
    public void actor4() {
        x1 = 4;
        // This overwrites 4, so actor3 can read 4 but 4 is never final. A final value of 3 needs
        // actor3's store to come last, which forces r1 to be 3.
        x1 = 5;
    }

    @Arbiter
    public void arbiter(II_Result r) {
        r.r2 = x1;
    }

}
