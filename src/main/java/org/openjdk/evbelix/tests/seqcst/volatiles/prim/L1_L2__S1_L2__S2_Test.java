/*
 * Three actors race on two volatile ints: actor1 reads x1 then x2, actor2 writes x1 = 1 then reads
 * x2, and actor3 writes x2 = 2. The arbiter reads both fields after all actors have finished.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * All eight combinations of r1 in {0,1}, r2 in {0,2} and r3 in {0,2} are listed as acceptable, and
 * each pairs them with r4 = 1, r5 = 2, the final values seen by the arbiter.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 0, 1, 2",
        "1, 0, 0, 1, 2",
        "0, 0, 2, 1, 2",
        "0, 2, 0, 1, 2",
        "1, 0, 2, 1, 2",
        "1, 2, 0, 1, 2",
        "0, 2, 2, 1, 2",
        "1, 2, 2, 1, 2"
        },
    expect = Expect.ACCEPTABLE,
    desc = "Sequential consistency.")
@State
public class L1_L2__S1_L2__S2_Test {

    // Each field is marked contended, so the JVM may pad it away from the other field when padding
    // is enabled.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;      // (1)
        r.r2 = x2;      // (2)
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 1;         // (3)
        r.r3 = x2;      // (4)
    }

    @Actor
    public void actor3() {
        x2 = 2;         // (5)
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;      // (6)
        r.r5 = x2;      // (7)
    }
}
