/*
 * Defines the state for a three-actor test on three volatile ints, each padded with Contended.
 * actor2 reads x2 into r1 between its writes, and the arbiter reads the final x1, x2 and x3 after
 * all actors finish.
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
 * Only actor3 writes x2, so it always ends at 3. x1 ends at 5 or 1, x3 ends at 2 or 4, and r1 is 0
 * or 3, which gives the eight listed outcomes.
 */
@EvbeLixTest
@Outcome(id = {"3, 1, 3, 2", "0, 1, 3, 2", "3, 5, 3, 2", "0, 5, 3, 2", "3, 1, 3, 4", "0, 1, 3, 4", "3, 5, 3, 4", "0, 5, 3, 4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2_S3__S2_S3_Test {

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
    public void actor1() {
        x1 = 5;
    }

    @Actor
    public void actor2(IIII_Result r) {
        x1 = 1;
        r.r1 = x2;
        x3 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 3;
        x3 = 4;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
