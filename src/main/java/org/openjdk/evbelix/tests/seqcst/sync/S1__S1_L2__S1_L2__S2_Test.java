/*
 * Tests that reads and writes, each in its own block synchronized on this, behave as one total
 * order. Actors one to three each store a distinct value to x1, and actors two and three then read
 * x2. Actor4 alone writes x2, so the arbiter's r4 can only be 4.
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
 * Fields go r1 to r4 in order: actor2 fills r1, actor3 fills r2, and the arbiter reads x1 and x2
 * into r3 and r4 after every actor has run. r4 is always 4.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 1, 4", "0, 0, 2, 4", "0, 0, 3, 4", "0, 4, 1, 4",
        "0, 4, 2, 4", "0, 4, 3, 4", "4, 0, 1, 4", "4, 0, 2, 4",
        "4, 0, 3, 4", "4, 4, 1, 4", "4, 4, 2, 4", "4, 4, 3, 4"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1__S1_L2__S1_L2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            // r1 is 0 when this block runs before actor4's store and 4 otherwise. The read in
            // actor3 follows the same rule on its own, so all four pairs of r1 and r2 appear in
            // the list.
            r.r1 = x2;
        }
    }

    @Actor
    public void actor3(IIII_Result r) {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            r.r2 = x2;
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
