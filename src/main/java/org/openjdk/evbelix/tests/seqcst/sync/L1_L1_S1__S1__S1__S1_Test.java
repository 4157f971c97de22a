/*
 * Defines a shared state where actor1 reads x1 twice and then writes 1, three more actors each
 * write their own value 2, 3 or 4 to x1, and the arbiter reads what x1 holds at the end. Every
 * access is in its own synchronized block on the state, so the monitor fixes one order among them.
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
 * Fields go r1 to r3 in order: actor1 fills r1 and r2, and the arbiter reads x1 into r3 after every
 * actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 1", "0, 0, 2", "0, 0, 3", "0, 0, 4",
        "0, 2, 1", "0, 2, 3", "0, 2, 4", "0, 3, 1",
        "0, 3, 2", "0, 3, 4", "0, 4, 1", "0, 4, 2",
        "0, 4, 3", "2, 2, 1", "2, 2, 3", "2, 2, 4",
        "2, 3, 1", "2, 3, 4", "2, 4, 1", "2, 4, 3",
        "3, 2, 1", "3, 2, 4", "3, 3, 1", "3, 3, 2",
        "3, 3, 4", "3, 4, 1", "3, 4, 2", "4, 2, 1",
        "4, 2, 3", "4, 3, 1", "4, 3, 2", "4, 4, 1",
        "4, 4, 2", "4, 4, 3"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L1_S1__S1__S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(III_Result r) {
        // r2 is never 1 because actor1's write follows both reads; r1 3 and r2 4 leave only 1 or 2
        // as the final value, since 3 and 4 were already written before actor1's own write.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x1;
        }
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
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x1 = 4;
        }
    }

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r3 = x1;
        }
    }

}
