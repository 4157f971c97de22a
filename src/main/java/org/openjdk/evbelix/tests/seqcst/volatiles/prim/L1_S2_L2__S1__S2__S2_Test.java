/*
 * Defines a test state with two padded volatile ints, which actor1 loads and stores while three
 * other actors each store once. actor1 reads x1, stores 2 to x2 and reads x2 back; actor2 stores 3
 * to x1, and actor3 and actor4 store 1 and 4 to x2. The arbiter then captures the final values of
 * both fields.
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

/**
 * Only actor2 writes x1, so r3 is 3 in every listed outcome. r2 = 1 means store 1 came after S2,
 * so the final x2 cannot be 2, which is why "3, 1, 3, 2" is absent.
 */
@EvbeLixTest
@Outcome(id = {"3, 4, 3, 4", "3, 1, 3, 1", "3, 2, 3, 2", "0, 4, 3, 4", "0, 1, 3, 1", "0, 2, 3, 2", "3, 2, 3, 1", "3, 1, 3, 4", "0, 2, 3, 1", "0, 1, 3, 4", "3, 2, 3, 4", "0, 2, 3, 4", "3, 4, 3, 1", "0, 4, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L2__S1__S2__S2_Test {

    // Each volatile is marked contended so the two fields are padded apart in memory.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r1 = x1; // L1
        x2 = 2;    // S2
        r.r2 = x2; // L2
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Actor
    public void actor4() {
        x2 = 4;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
