/*
 * Holds three int fields that three actors access. Every access sits in its own synchronized block
 * on the state. actor1 and actor3 each store one read into r1 and r2, and the arbiter reads the
 * final values of all three fields into r3 to r5.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * Outcomes are r1 to r5 in order. The eight listed tuples are accepted as sequentially consistent.
 */
@EvbeLixTest
@Outcome(id = {"2, 4, 2, 4, 3", "0, 4, 2, 4, 3", "2, 4, 2, 4, 1", "0, 4, 2, 4, 1",
        "2, 0, 2, 4, 3", "0, 0, 2, 4, 3", "2, 0, 2, 4, 1", "0, 0, 2, 4, 1"}, expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S2__S1_S3__S3_L2_Test {

    // Each field is marked contended, so it can be padded apart from the others.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) { r.r1 = x1; }
        synchronized (this) { x2 = 4; }
    }

    @Actor
    public void actor2() {
        synchronized (this) { x1 = 2; }
        synchronized (this) { x3 = 3; }
    }

    @Actor
    public void actor3(IIIII_Result r) {
        synchronized (this) { x3 = 1; }
        synchronized (this) { r.r2 = x2; }
    }

    // Takes the same monitor the actors use while reading all three fields.
    @Arbiter
    public void arbiter(IIIII_Result r) { synchronized (this) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;

    }}
}
