/*
 * Four actors write x1 under the lock of this instance, and actor3 and actor4 each read x1 back in
 * a later locked block, so their reads see whichever store came last in the lock order; the
 * arbiter records the value left at the end.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

/**
 * Fields go r1 to r3 in order: actor3 fills r1, actor4 fills r2, and the arbiter reads x1 into r3
 * after every actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "1, 1, 1", "1, 1, 2", "1, 2, 1", "1, 2, 2",
        "1, 3, 1", "1, 3, 2", "1, 4, 1", "1, 4, 2",
        "1, 4, 4", "2, 1, 1", "2, 1, 2", "2, 2, 1",
        "2, 2, 2", "2, 3, 1", "2, 3, 2", "2, 4, 1",
        "2, 4, 2", "2, 4, 4", "3, 1, 1", "3, 1, 2",
        "3, 1, 3", "3, 2, 1", "3, 2, 2", "3, 2, 3",
        "3, 3, 1", "3, 3, 2", "3, 3, 3", "3, 4, 1",
        "3, 4, 2", "3, 4, 3", "3, 4, 4", "4, 1, 1",
        "4, 1, 2", "4, 2, 1", "4, 2, 2", "4, 4, 1",
        "4, 4, 2", "4, 4, 4"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1__S1__S1_L1__S1_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor3(III_Result r) {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            // r1 and r2 cannot be 4 and 3: r1 = 4 puts x1 = 4 after x1 = 3, while r2 = 3 needs x1
            // = 3 after x1 = 4.
            r.r1 = x1;
        }
    }

    @Actor
    public void actor4(III_Result r) {
        synchronized (this) {
            x1 = 4;
        }
        synchronized (this) {
            r.r2 = x1;
        }
    }

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            // The final value is 3 only if r1 is 3 and 4 only if r2 is 4, since the last store
            // overall precedes both actors' reads and so is what they see.
            r.r3 = x1;
        }
    }

}
