/*
 * Sets up a three-thread test on the volatile String fields x1, x2 and x3. actor1 reads x1 into r2
 * and then writes x2 and x3. actor2 reads x2 into r1 and then writes x3. actor3 writes x1. The
 * arbiter then copies the final x1, x2 and x3 into r3, r4 and r5. The Outcome annotation lists the
 * eight result tuples that count as acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@State
@Outcome(id = {"2, 3, 3, 2, 1", "null, null, 3, 2, 1", "null, 3, 3, 2, 1", "2, null, 3, 2, 4", "2, 3, 3, 2, 4",
        "null, null, 3, 2, 4", "null, 3, 3, 2, 4", "2, null, 3, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")

public class L1_S2_S3__L2_S3__S1_Test {


    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x3;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r2 = x1;
        x2 = "2";
        // This write races with actor2's x3 = "1", so the arbiter's r5 ends as 4 or 1, as the
        // listed outcomes show.
        x3 = "4";
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        r.r1 = x2;
        x3 = "1";
    }

    @Actor
    public void actor3() {
        x1 = "3";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }
}
