/*
 * Holds three volatile String fields that the three actors write concurrently, while actor1 also
 * reads x2 into r1; the arbiter then reads all three fields into r2 through r4.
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
 * Each id lists r1, r2, r3, r4 in order; the third value is "2" in every id, since only actor2
 * writes x2 and the arbiter reads it afterwards.
 */
@EvbeLixTest
@Outcome(id = {"2, 3, 2, 1", "2, 4, 2, 1", "2, 3, 2, 5", "null, 4, 2, 1", "2, 4, 2, 5", "null, 4, 2, 5"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_S3__S2_S1__S3_Test {
    // Contended asks the JVM to pad each field apart from the others.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLL_Result r) {
        x1 = "3";
        r.r1 = x2;
        x3 = "5";
    }

    @Actor
    public void actor2() {
        x2 = "2";
        x1 ="4";
    }

    @Actor
    public void actor3() {
        x3 = "1";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
