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
 * Dekker-style test.
 *
 * There are no hard inter-CPU dependencies between accesses in
 * L1, L2, S1, S2 cases here. Even assuming the atomicity/multicopy
 * atomicity, L1/L2 accesses can read the stale values, and
 * S1/S2 accesses can hit late.
 *
 * This results in particularly interesting corner cases when four
 * accesses, even in multicopy-atomic world are ordered as L1 -&gt; S2 -&gt; S2 -&gt; L2,
 * and then stale loads from L1/2 can read the newly published values from S1/2,
 * witnessing the "causality violation".
 *
 * The actual likelyhood of catching the corner cases also depends on the CPU
 * comfortable store buffer depth, how well partial store orders are observed,
 * and how much knowledge about multiple-writes stores is propagated.
 *
 * @see L1_L2_S1__S1__S2__S2_Test for extended version of this test.
 */

@EvbeLixTest
@Outcome(id = {
        "1, 0, 3, 2", "3, 0, 1, 4", "0, 0, 1, 4", "1, 0, 1, 4", "3, 0, 3, 4", "0, 0, 3, 4", "1, 0, 3, 4",
        "3, 4, 1, 2", "0, 4, 1, 2", "1, 4, 1, 2", "3, 4, 3, 2", "0, 4, 3, 2", "3, 0, 1, 2", "1, 4, 3, 2",
        "0, 0, 1, 2", "1, 0, 1, 2", "3, 0, 3, 2", "0, 0, 3, 2"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L2_S2__S1__S1__S2_Test {

    // As in the sibling test, both annotations keep x1 and x2 on separate padded lines.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        // x2 = 2 comes after both reads, so r2 is 0 or 4. If r2 is 4, then x2 = 4 came before x2 =
        // 2, and every listed outcome with r2 = 4 has r4 = 2.
        x2 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x1 = 1;
    }

    @Actor
    public void actor4() {
        x2 = 4;
    }

    // The final values are r3 from {1, 3} and r4 from {2, 4}. The list holds 12 outcomes with r2 =
    // 0 and 6 with r2 = 4, 18 in all.
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
