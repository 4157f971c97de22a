/*
 * One reader takes x1 and then x2 twice, each read in its own block synchronized on the instance.
 * Two actors store 2 into x1 and 1 into x2, and the arbiter reads both final values.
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
 * Both writes finish before the arbiter, so r4 is 2 and r5 is 1. r1 is 0 or 2, and (r2, r3) is
 * never (1, 0), which gives the six listed tuples.
 */
@EvbeLixTest
@Outcome(id = { "0, 0, 0, 2, 1", "0, 1, 1, 2, 1", "0, 0, 1, 2, 1", "2, 0, 0, 2, 1", "2, 1, 1, 2, 1", "2, 0, 1, 2, 1" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L2__S1__S2_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            r.r3 = x2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 1;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
        }
    }
}
