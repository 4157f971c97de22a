/*
 * Defines a three-actor test over three int fields where every access sits in its own block
 * synchronized on the test object. actor1 makes two reads, and actor2 writes, reads and writes.
 * The outcome list gives the results a single interleaving allows.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * Fields go r1 to r6 in order: actor1 fills r1 and r2, actor2 fills r3, and the arbiter reads x1,
 * x2 and x3 into r4, r5 and r6 after every actor has run. r4, r5 and r6 are always 1, 3 and 2.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 0, 1, 3, 2", "0, 0, 3, 1, 3, 2", "0, 1, 0, 1, 3, 2",
        "0, 1, 3, 1, 3, 2", "2, 1, 0, 1, 3, 2", "2, 1, 3, 1, 3, 2"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L3_L1__S1_L2_S3__S2_Test {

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
    public void actor1(IIIIII_Result r) {
        synchronized (this) {
            r.r1 = x3;
        }
        synchronized (this) {
            r.r2 = x1;
        }
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            r.r3 = x2;
        }
        synchronized (this) {
            // This write comes after x1 = 1 in actor2, so once actor1 sees r1 = 2, its later read
            // of x1 must see 1. That is why no listed outcome has r1 = 2 with r2 = 0.
            x3 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 3;
        }
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
            r.r6 = x3;
        }
    }

}
