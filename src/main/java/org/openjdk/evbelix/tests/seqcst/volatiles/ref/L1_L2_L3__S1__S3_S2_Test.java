/*
 * Test state with three volatile String fields: actor2 writes x1, actor3 writes x3 and then x2,
 * actor1 reads x1, x2 and x3 in that order, and the arbiter reads their final values.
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

/**
 * The arbiter always sees 3, 2, 1. For example, "3, null, 1" means actor1 saw actor2's write and
 * actor3's first write but not its second.
 */
@EvbeLixTest
@Outcome(id = {"3, 2, 1, 3, 2, 1",
               "null, 2, 1, 3, 2, 1",
               "3, null, null, 3, 2, 1",
               "null, null, null, 3, 2, 1",
               "3, null, 1, 3, 2, 1",
               "null, null, 1, 3, 2, 1"
        }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L3__S1__S3_S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        r.r3 = x3;
    }

    @Actor
    public void actor2() {
        x1 = "3";
    }

    @Actor
    public void actor3() {
        x3 = "1";
        x2 = "2";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
