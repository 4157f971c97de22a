/*
 * Defines a shared state where actor1 reads x1 twice and then writes 1, actor2 writes 2, and the
 * arbiter reads the final x1, with each access in its own synchronized block on the state.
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
        "0, 0, 1", "0, 0, 2", "0, 2, 1", "2, 2, 1"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L1_S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(III_Result r) {
        // r2 is never 1, since actor1's own write comes after both reads; a final 2 means actor2
        // wrote after actor1, so both reads saw 0.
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

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r3 = x1;
        }
    }

}
