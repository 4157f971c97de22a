/*
 * Declares a three-actor test on three volatile String fields. The arbiter copies the final values
 * of those fields into an LLL_Result, and the annotations mark six final triples as acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

/**
 * Example: an x1 of 3 means actor1's x1 write came after actor2's, so actor1's later x2 of 4
 * follows actor2's 2. That is why no listed outcome begins with 3, 2.
 */
@EvbeLixTest
@Outcome(id = {
        "5, 2, 1",
        "5, 2, 6",
        "3, 4, 1",
        "5, 4, 1",
        "3, 4, 6",
        "5, 4, 6",
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_S2_S3__S2_S1__S3_Test {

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
    public void actor1() {
        x1 = "3";
        x2 = "4";
        x3 = "6";
    }

    @Actor
    public void actor2() {
        x2 = "2";
        x1 = "5";
    }

    @Actor
    public void actor3() {
        x3 = "1";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        r.r3 = x3;
    }

}
