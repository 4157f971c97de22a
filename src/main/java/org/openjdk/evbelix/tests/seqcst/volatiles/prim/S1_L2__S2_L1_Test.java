/*
 * Two actors each write one volatile field and then read the other actor's field into r2 or r1.
 * After both have run, the arbiter reads the final values into r3 and r4.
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
 * Results are listed as r1, r2, r3, r4. The pair 0, 0 for r1 and r2 is not listed, since each
 * actor's write comes before its read.
 */
@EvbeLixTest
@Outcome(id = {"2, 1, 2, 1", "2, 0, 2, 1", "0, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S2_L1_Test {

    // -------------------------------------------------------------------------------------
    // Dekker variant, 2 locations, but with extra reads. Allowed behavior is same as Dekker.
    // -------------------------------------------------------------------------------------

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        x1 = 2;
        r.r2 = x2;
    }

    @Actor
    public void actor2(IIII_Result r) {
        x2 = 1;
        r.r1 = x1;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
