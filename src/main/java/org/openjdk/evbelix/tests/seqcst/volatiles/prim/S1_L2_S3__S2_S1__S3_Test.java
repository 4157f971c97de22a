/*
 * A memory-model test on three volatile ints, each marked @Contended so they are padded apart.
 * actor1 stores x1, loads x2 into r1 and stores x3. actor2 stores x2 and then x1, and actor3
 * stores x3. Every listed outcome has a final x2 of 3, because only actor2 writes x2.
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
 * r1 is actor1's load. The arbiter runs after all actors, so r2 to r4 are the last values stored to
 * x1, x2 and x3.
 */
@EvbeLixTest
@Outcome(id = {"0, 4, 3, 2", "0, 4, 3, 5", "3, 1, 3, 2", "3, 1, 3, 5", "3, 4, 3, 2", "3, 4, 3, 5"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_S3__S2_S1__S3_Test {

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
    public void actor1(IIII_Result r) {
        x1 = 1;
        r.r1 = x2;
        x3 = 2;
    }

    @Actor
    public void actor2() {
        x2 = 3;
        // This store follows x2 = 3, so an r1 of 0 places it after actor1's x1 = 1. That is why
        // every outcome with r1 of 0 has r2 of 4.
        x1 = 4;
    }

    @Actor
    public void actor3() {
        x3 = 5;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
