/*
 * Sets up a three-actor litmus state over three int fields, where each single read or write takes
 * the instance's monitor on its own, and an arbiter reads all three fields after the actors
 * finish.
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
 * Every accepted outcome has the arbiter seeing x2 as 2 and x3 as 4, with x1 as 1 or 3 depending
 * on which actor's locked write came last.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 1, 2, 4", "4, 2, 1, 2, 4", "4, 0, 3, 2, 4",
        "0, 0, 1, 2, 4", "4, 2, 3, 2, 4", "0, 2, 1, 2, 4",
        "0, 0, 3, 2, 4", "0, 2, 3, 2, 4"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_S2_L3__S3_Test {

    // Each field is padded apart from the others to cut false sharing between threads.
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
    public void actor1(IIIII_Result l) {
        // Each statement takes its own lock, so other actors can interleave between this write and
        // the read that follows.
        synchronized (this) { x1 = 3;}
        synchronized (this) {l.r2 = x2;}
    }

    @Actor
    public void actor2(IIIII_Result l) {
        synchronized (this) { x1 = 1;}
        synchronized (this) { x2 = 2;}
        synchronized (this) {l.r1 = x3;}

    }

    @Actor
    public void actor3() {
        synchronized (this) { x3 = 4;}
    }

    @Arbiter
    public void arbiter(IIIII_Result l) {
        // One lock around all three reads gives the arbiter a single consistent snapshot.
        synchronized (this) {
            l.r3 = x1;
            l.r4 = x2;
            l.r5 = x3;
        }
    }

}
