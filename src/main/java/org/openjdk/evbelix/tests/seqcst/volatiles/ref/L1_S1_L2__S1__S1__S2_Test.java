/*
 * Lists the sequentially consistent outcomes of a race on two volatile String fields: actor1 reads
 * x1, stores "2" to x1 and reads x2, actor2 and actor3 each store to x1, actor4 stores "3" to x2,
 * and the arbiter then reads the final x1 and x2.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

/**
 * For example, "4, null, 1, 3" comes from this order: actor2 stores 4, actor1 reads it, stores 2
 * and reads x2 before actor4 runs, and then actor3 stores 1 last.
 */
@Outcome(id = {"null, null, 2, 3", "null, 3, 2, 3", "1, null, 2, 3", "null, null, 4, 3", "1, 3, 2, 3", "null, 3, 4, 3", "1, null, 4, 3", "1, 3, 4, 3", "4, null, 1, 3", "4, 3, 1, 3", "4, null, 2, 3", "null, null, 1, 3", "4, 3, 2, 3", "null, 3, 1, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@EvbeLixTest
@State
public class L1_S1_L2__S1__S1__S2_Test {

          @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
          @Contended @jdk.internal.vm.annotation.Contended volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        x1 = "2";
        r.r2 = x2;
    }

    @Actor
    public void actor2() {
        x1 = "4";
    }

    @Actor
    public void actor3() {
        x1 = "1";
    }

    @Actor
    public void actor4() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }
}
