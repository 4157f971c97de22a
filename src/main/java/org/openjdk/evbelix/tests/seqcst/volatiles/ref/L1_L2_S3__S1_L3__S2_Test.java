/*
 * A test state with three volatile String fields, each annotated Contended so it is padded away
 * from the others. Two actors read fields that another actor writes, a third actor only writes,
 * and the arbiter reads all three afterwards. The listed outcomes are all eight combinations of
 * r1, r2 and r3 each being its written value or null, with r4, r5 and r6 fixed at 1, 2 and 3.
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
@Outcome(id = {"3, 1, null, 1, 2, 3",
               "3, null, null, 1, 2, 3",
               "null, 1, null, 1, 2, 3",
               "null, null, null, 1, 2, 3",

               "3, 1, 2, 1, 2, 3",
               "3, null, 2, 1, 2, 3",
               "null, 1, 2, 1, 2, 3",
               "null, null, 2, 1, 2, 3"},
            expect = Expect.ACCEPTABLE,
            desc = "Sequential consistency.")
@State
public class L1_L2_S3__S1_L3__S2_Test {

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

        r.r2 = x1;
        r.r3 = x2;
        x3 = "3";
    }

    @Actor
    public void actor2(LLLLLL_Result r) {

        x1 = "1";
        r.r1 = x3;
    }

    @Actor
    public void actor3() {

        x2 = "2";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {

        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
