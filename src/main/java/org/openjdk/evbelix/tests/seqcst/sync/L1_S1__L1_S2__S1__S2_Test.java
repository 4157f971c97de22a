/*
 * Four actors and an arbiter share one instance, and every read or write of x1 and x2 sits in its
 * own block synchronized on this. All accesses therefore fall into one total order, and the
 * arbiter reads the final x1 and x2 once the actors are done. The outcome list holds every r1, r2,
 * r3, r4 those interleavings can give.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

/**
 * Take 2, 0, 3, 1: actor1 read 0 before any store, and actor2 read the 2 that actor1 stored.
 * Actor3's 3 was the last store to x1, and actor2's 1 the last store to x2.
 */
@EvbeLixTest
@State
@Outcome(id = {
        "2, 0, 3, 1",
        "0, 0, 3, 1",
        "2, 3, 2, 1",
        "0, 3, 2, 1",
        "3, 3, 2, 1",
        "2, 0, 2, 1",
        "3, 0, 3, 1",
        "0, 0, 2, 1",
        "3, 0, 2, 1",
        "2, 0, 3, 4",
        "0, 0, 3, 4",
        "2, 3, 2, 4",
        "0, 3, 2, 4",
        "3, 3, 2, 4",
        "2, 0, 2, 4",
        "3, 0, 3, 4",
        "0, 0, 2, 4",
        "3, 0, 2, 4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S1__L1_S2__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 4;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }

}
