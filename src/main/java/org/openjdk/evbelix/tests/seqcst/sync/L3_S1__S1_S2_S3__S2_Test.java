/*
 * Defines a three-thread test on shared ints x1, x2 and x3. actor1 reads x3 and then writes x1,
 * actor2 writes x1, x2 and x3 in that order, and actor3 writes x2. Every access sits in its own
 * synchronized block on the same instance.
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
 * Fields go r1 to r4 in order: actor1 fills r1, and the arbiter reads x1, x2 and x3 into r2, r3 and
 * r4 after every actor has run. r4 is always 4.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 1, 3, 4", "0, 1, 5, 4", "0, 2, 3, 4", "0, 2, 5, 4",
        "4, 1, 3, 4", "4, 1, 5, 4"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L3_S1__S1_S2_S3__S2_Test {

    // Both Contended annotations are given, so the field is padded apart from the other two under
    // whichever one the JVM honors.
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
    public void actor1(IIII_Result r) {
        // The lock is released between the read and the write, so blocks from other actors can run
        // in between.
        synchronized (this) {
            r.r1 = x3;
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
        synchronized (this) {
            x2 = 3;
        }
        synchronized (this) {
            x3 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 5;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
            r.r4 = x3;
        }
    }

}
