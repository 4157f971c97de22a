/*
 * Three actors race on three volatile fields, and the arbiter records all three final values;
 * outcomes follow one total order of volatile accesses that keeps each thread's program order.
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
 * Each id lists r1..r3: r1..r3 are the final x1, x2 and x3, read by the arbiter after every actor.
 */
@EvbeLixTest
@Outcome(id = {"1, 3, 4", "1, 6, 4", "1, 6, 5", "2, 3, 4", "2, 6, 4", "2, 6, 5"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S2_S3__S3_S2_Test {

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
        x1 = "1";
    }

    @Actor
    public void actor2() {
        x1 = "2";
        x2 = "3";
        x3 = "4";
    }

    @Actor
    public void actor3() {
        x3 = "5";
        // A final x2 of 3 means this x2 = "6" came before actor2's x2 = "3", so x3 = "5" also
        // preceded actor2's x3 = "4", leaving x3 at 4; thus no outcome pairs a middle 3 with a
        // final 5.
        x2 = "6";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        r.r3 = x3;
    }

}
