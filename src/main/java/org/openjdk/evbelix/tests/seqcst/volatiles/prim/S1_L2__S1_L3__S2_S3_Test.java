/*
 * A three-actor sequential-consistency check on three volatile ints. Two actors each store to x1
 * and then load x2 or x3. The third stores x2 and then x3, and the arbiter reads all three at the
 * end.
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
 * Every mix of r1 in {0,4}, r2 in {0,2} and r3 in {1,3} is accepted, with r4 fixed at 2 and r5 at
 * 4.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 1, 2, 4", "4, 2, 1, 2, 4", "4, 0, 3, 2, 4", "0, 0, 1, 2, 4", "4, 2, 3, 2, 4", "0, 2, 1, 2, 4", "0, 0, 3, 2, 4", "0, 2, 3, 2, 4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_L3__S2_S3_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        x1 = 3;
        r.r2 = x2;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        x1 = 1;
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        x2 = 2;
        x3 = 4;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
