/*
 * Sets up a three-thread memory test on three volatile String fields that start as null. One
 * thread reads x1 and then stores x2 and x3, a second reads x2 and then x3, a third stores x1, and
 * an arbiter reads all three fields after the threads finish. The outcome list accepts all eight
 * null-or-stored combinations of the three racy reads, each with the arbiter's final reads.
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
@Outcome(id = "null, null, null, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "1, null, null, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 3, null, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "1, 3, null, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")

@Outcome(id = "null, null, 2, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 3, 2, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "1, null, 2, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "1, 3, 2, 2, 1, 3", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L2_L3__S1_Test {

    /**
     * Each field carries both the older and the newer Contended annotation, asking the JVM to pad
     * it away from the other fields so the three are not laid out on one cache line.
     */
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
    public void actor1(LLLLLL_Result r) {
        // The load of x1 comes before this actor's own stores, so r3 is null or "2" depending on
        // whether actor3's store is visible yet.
        r.r3 = x1;
        x2 = "1";
        x3 = "3";
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        // Loads happen in the same order actor1 stores, x2 then x3, so r1 and r2 can each be null
        // or the stored value.
        r.r1 = x2;
        r.r2 = x3;
    }

    @Actor
    public void actor3() {
        x1 = "2";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        // Runs only after every actor has finished, so it observes all three stores.
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }
}
