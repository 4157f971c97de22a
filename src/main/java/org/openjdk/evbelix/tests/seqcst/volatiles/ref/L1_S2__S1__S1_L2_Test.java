/*
 * Three actors race on two volatile String fields: actor1 reads x1 and then stores "3" in x2,
 * actor2 stores "2" in x1, and actor3 stores "1" in x1 and then reads x2. The arbiter reads both
 * fields once all actors are done, and the outcome list gives the accepted (r1, r2, r3, r4)
 * tuples.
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

@EvbeLixTest
@State
@Outcome(id = {"1, 3, 1, 3", "2, 3, 2, 3", "null, null, 2, 3", "null, 3, 2, 3", "1, null, 2, 3", "1, 3, 2, 3", "2, null, 1, 3", "2, 3, 1, 3", "null, null, 1, 3", "null, 3, 1, 3", "1, null, 1, 3", "2, null, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2__S1__S1_L2_Test {

    // Each field carries both Contended annotations so that x1 and x2 are padded away from other
    // data.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        x2 = "3";
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3(LLLL_Result r) {
        x1 = "1";
        r.r2 = x2;
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
