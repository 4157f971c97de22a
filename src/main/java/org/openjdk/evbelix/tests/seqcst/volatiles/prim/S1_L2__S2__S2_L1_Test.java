/*
 * Holds the shared state for a sequential-consistency check on two volatile ints. actor1 stores 3
 * to x1 then loads x2, actor3 stores 1 to x2 then loads x1, and actor2 only stores 2 to x2. The
 * arbiter records the final values, and the outcome list names the accepted tuples.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 3, 3, 2", "1, 0, 3, 2", "2, 3, 3, 1", "1, 3, 3, 2", "0, 3, 3, 1", "1, 0, 3, 1", "1, 3, 3, 1", "2, 0, 3, 2", "2, 3, 3, 2"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_L2__S2__S2_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        x1 = 3;
        r.r1 = x2;
    }

    @Actor
    public void actor2() {
        x2 = 2;
    }

    @Actor
    public void actor3(IIII_Result r) {
        x2 = 1;
        r.r2 = x1;
    }

    // Runs after all actors, so r3 is always 3, since only actor1 writes x1. For example, running
    // actor1, actor2 and actor3 in that order gives "0, 3, 3, 1".
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
