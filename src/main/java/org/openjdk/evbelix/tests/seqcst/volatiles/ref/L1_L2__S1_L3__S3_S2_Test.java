/*
 * Three actors share one object whose three volatile String fields start null. The first reads x1
 * then x2, the second writes x1 and then reads x3, and the third writes x3 and then x2. The
 * arbiter reads all three fields once the actors are done. The outcomes fix the final fields at 2,
 * 3, 1 and accept all eight null-or-value mixes of the three reads.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "null, null, null, 2, 3, 1", "1, null, null, 2, 3, 1", "null, 2, null, 2, 3, 1", "null, null, 3, 2, 3, 1",
                "1, 2, null, 2, 3, 1", "1, null, 3, 2, 3, 1", "null, 2, 3, 2, 3, 1", "1, 2, 3, 2, 3, 1" },
          expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_L3__S3_S2_Test {

    // Each field carries both Contended annotations, one from each package, so the padding request
    // applies whichever package the running JDK honours.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x3;

    // Reads x1 before x2, so r2 can only be "2" if actor2's write came first, and r3 can only be
    // "3" after actor3's second store.
    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        x1 = "2";
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        x3 = "1";
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
