/*
 * Checks sequential consistency for three synchronized actors over x1, x2 and x3: actor1 writes x1
 * and x2 and then reads x3, actor2 writes x2 and then reads x1, and actor3 writes x3 once. The
 * outcome 0, 0, 1, 3, 4 never appears: r2 = 0 puts actor2's read, and so its x2 = 3, before
 * actor1's x1 = 1 and x2 = 2, so x2 ends as 2.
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
 * Fields go r1 to r5 in order: actor1 fills r1, actor2 fills r2, and the arbiter reads x1, x2 and
 * x3 into r3, r4 and r5 after every actor has run. r3 and r5 are always 1 and 4.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 1, 2, 4", "0, 1, 1, 2, 4", "0, 1, 1, 3, 4",
        "4, 0, 1, 2, 4", "4, 1, 1, 2, 4", "4, 1, 1, 3, 4"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_S2_L3__S2_L1__S3_Test {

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
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x2 = 2;
        }
        // A third separate block, so actor3's write of x3 can land before or after this read,
        // giving r1 of 4 or 0.
        synchronized (this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x2 = 3;
        }
        synchronized (this) {
            r.r2 = x1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 4;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
