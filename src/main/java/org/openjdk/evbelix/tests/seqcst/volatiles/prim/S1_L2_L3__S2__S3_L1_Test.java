/*
 * Declares a three-actor test on three contended volatile ints: actor1 stores x1 and then reads x2
 * and x3, actor2 stores x2, and actor3 stores x3 and then reads x1. The arbiter reads all three
 * values afterward, and six listed outcomes are accepted as sequentially consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@State
@Outcome(id = {"3, 1, 2, 2, 3, 1", "0, 1, 2, 2, 3, 1", "3, 0, 2, 2, 3, 1", "0, 0, 2, 2, 3, 1",
               "3, 1, 0, 2, 3, 1", "0, 1, 0, 2, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class S1_L2_L3__S2__S3_L1_Test {

    // Both Contended annotations pad each field so the three variables sit on separate cache
    // lines.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        x1 = 2;
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x2 = 3;
    }

    @Actor
    public void actor3(IIIIII_Result r) {
        x3 = 1;
        r.r3 = x1;
    }

    // Runs after all actors; every accepted outcome ends with the values 2, 3, 1.
    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
