/*
 * Declares a test over three volatile String fields. actor1 reads x2 and then writes x1, actor2
 * writes x1, x2 and x3 in that order, actor3 writes x3, and the arbiter reads all three fields
 * after the actors have finished.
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
 * Each outcome lists r1 and then the arbiter's x1, x2 and x3. For example, "null, 1, 2, 4" means
 * actor1 ran wholly before actor2, and actor3 wrote after actor2.
 */
@EvbeLixTest
@Outcome(
        id = {"2, 5, 2, 3", "null, 5, 2, 3", "null, 1, 2, 4", "2, 5, 2, 4", "null, 5, 2, 4", "null, 1, 2, 3"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L2_S1__S1_S2_S3__S3_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x2;
        x1 = "5";
    }

    @Actor
    public void actor2() {
        x1 = "1";
        x2 = "2";
        x3 = "3";
    }

    @Actor
    public void actor3() {
        x3 = "4";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }
}
