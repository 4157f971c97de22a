/*
 * Declares a two-actor test on two padded volatile String fields. actor1 stores "3" into x1 and
 * then reads x2 into r1, actor2 stores "1" into x2 and then "2" into x1, and the arbiter copies x1
 * and x2 into r2 and r3.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

/**
 * Worked example for "1, 2, 1": actor2 sets x2 to "1", actor1 sets x1 to "3" and reads "1", and
 * then actor2 sets x1 to "2".
 */
@EvbeLixTest
@Outcome(id = {"null, 2, 1", "1, 3, 1", "1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S2_S1_Test {

    @sun.misc.Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @sun.misc.Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        x1 = "3";
        r.r1 = x2;
    }

    @Actor
    public void actor2() {
        x2 = "1";
        x1 = "2";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
