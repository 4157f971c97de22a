/*
 * Four actors write x1 and x2 under one shared lock, with actor1 reading x1 before its write. Each
 * run is a total order of the blocks, and the arbiter reads the final values.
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
 * Fields go r1 to r3 in order: actor1 fills r1, and the arbiter reads x1 and x2 into r2 and r3
 * after every actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 1, 3", "0, 1, 5", "0, 2, 3", "0, 2, 5",
        "2, 1, 3", "2, 1, 5"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S1__S1__S2__S2_S2_Test {

    // Contended keeps each field on its own padded cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(III_Result r) {
        // r1 is 2 only when actor2 ran first, and then actor1's later write leaves x1 at 1.
        synchronized (this) {
            r.r1 = x1;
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
            x2 = 3;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 4;
        }
        // Program order puts 5 after 4 within this actor, so x2 ends at 3 or 5, never 4.
        synchronized (this) {
            x2 = 5;
        }
    }

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
        }
    }

}
