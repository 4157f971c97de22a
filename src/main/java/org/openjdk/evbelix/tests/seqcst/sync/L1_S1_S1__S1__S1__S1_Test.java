/*
 * Four actors run at once over one int under one monitor: actor1 reads x1 into r1, then stores 1
 * and 2 in separate blocks, while the other three each store a distinct value. Every block locks
 * this, so results follow one total order, and the arbiter records the final x1 after all actors
 * return.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

/**
 * Fields go r1 to r2 in order: actor1 fills r1, and the arbiter reads x1 into r2 after every actor
 * has run.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 2", "0, 3", "0, 4", "0, 5",
        "3, 2", "3, 4", "3, 5", "4, 2",
        "4, 3", "4, 5", "5, 2", "5, 3",
        "5, 4"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S1_S1__S1__S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(II_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        // Actor1's next store always overwrites x1 = 1, so neither r1 nor r2 is ever 1. Also, r2
        // never repeats a nonzero r1, because that store came before actor1's own stores.
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x1 = 5;
        }
    }

    @Arbiter
    public void arbiter(II_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
    }

}
