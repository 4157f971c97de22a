/*
 * Lists the sequentially consistent outcomes when actor1 reads x1, stores "2" and reads x2, while
 * actor2 stores "1" to x1 and actor3 stores "3" to x2; the arbiter then reads both final values.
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
 * "1, null, 1, 3" is absent: reading 1 means actor2's store came first, so actor1's later "2" must
 * be the final x1.
 */
@Outcome(id = {"null, null, 2, 3", "null, 3, 2, 3", "1, null, 2, 3", "1, 3, 2, 3", "null, null, 1, 3", "null, 3, 1, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@EvbeLixTest
@State
public class L1_S1_L2__S1__S2_Test {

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
        x1 = "1";
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }
}
