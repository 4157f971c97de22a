/*
 * Actor3 stores x1 and reads x2, actor4 stores x2 and reads it back, and actors 1 and 2 also store
 * x1. The arbiter records the final values, and outcomes are listed for every interleaving.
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
 * r1 is actor3's load and r2 is actor4's load. The arbiter runs after all actors, so r3 and r4 are
 * the last values stored to x1 and x2.
 */
@EvbeLixTest
@Outcome(id = {"0, 4, 1, 4", "0, 4, 2, 4", "0, 4, 3, 4", "4, 4, 1, 4", "4, 4, 2, 4", "4, 4, 3, 4"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_L2__S2_L2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 1;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3(IIII_Result r) {
        x1 = 3;
        r.r1 = x2;
    }

    @Actor
    public void actor4(IIII_Result r) {
        x2 = 4;
        // Actor4 is the only writer of x2, so this read always returns its own 4. Actor3's read is
        // 0 or 4, and final x1 is any of 1, 2 or 3.
        r.r2 = x2;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
