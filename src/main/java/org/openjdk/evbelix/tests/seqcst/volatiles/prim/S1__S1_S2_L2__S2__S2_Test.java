/*
 * Declares the shared state for a sequential-consistency case: four actors write two volatile
 * ints, actor2 also reads x2 back, and the arbiter then reads both. The Outcome list names the
 * acceptable result triples; for example, running actor1, actor2 and then actor4 gives r1 = 3, r2
 * = 2 and r3 = 1, the listed 3, 2, 1.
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

@EvbeLixTest
@Outcome(id = {"5, 2, 1", "3, 2, 3", "3, 2, 1", "5, 4, 1", "3, 4, 3", "1, 2, 1", "5, 2, 5", "3, 4, 1", "3, 2, 5", "1, 4, 1", "5, 4, 5", "1, 2, 5", "3, 4, 5", "1, 4, 5"},
        expect = Expect.ACCEPTABLE,
      desc = "Sequential consistency.")
@State
public class S1__S1_S2_L2__S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int   x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int   x2;
    @Actor
    public void actor1() {
        x1 = 4;
    }

    @Actor
    public void actor2(III_Result r) {
        x1 = 2;
        x2 = 3;
        // Yields 3 unless actor3 or actor4 writes x2 between this line and actor2's own write of
        // 3.
        r.r1 = x2;
    }

    @Actor
    public void actor3() {
        x2 = 5;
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
