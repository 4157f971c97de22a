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
 * accesses, even in multicopy-atomic world are ordered as L1 -&gt; S1/2 -&gt; L2,
 * and then stale loads from L1/2 can read the newly published values from S1/2,
 * witnessing the "causality violation".
 *
 * The actual likelyhood of catching the corner cases also depends on the CPU
 * comfortable store buffer depth, how well partial store orders are observed,
 * and how much knowledge about multiple-writes stores is propagated.
 *
 * @see L1_L2_S1__S1__S2_Test for simplified version of this test.
 */

@EvbeLixTest
@Outcome(id = {
        "3, 1, 4, 1", "3, 1, 4, 2", "0, 1, 4, 1", "0, 1, 4, 2",
        "0, 1, 3, 1", "0, 1, 3, 2",
        "3, 0, 4, 1", "3, 0, 4, 2", "0, 0, 4, 1", "0, 0, 4, 2",
        "0, 0, 3, 1", "0, 0, 3, 2",
        "3, 2, 4, 1", "3, 2, 4, 2", "0, 2, 4, 1", "0, 2, 4, 2",
        "0, 2, 3, 1", "0, 2, 3, 2"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L2_S1__S1__S2__S2_Test {

    // The two Contended annotations keep x1 and x2 padded apart under JDKs that honour either
    // package. Without them, both fields could share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    // actor1 stores 4 only after both reads, so r1 is never 4. If r1 is 3, then x1 = 3 came before
    // x1 = 4 and the arbiter must see 4. That is why no listed outcome pairs r1 = 3 with r3 = 3.
    @Actor
    public void actor1(IIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        x1 = 4;
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    // The arbiter runs after all actors and records the final values: r3 from {3, 4} and r4 from
    // {1, 2}.
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
