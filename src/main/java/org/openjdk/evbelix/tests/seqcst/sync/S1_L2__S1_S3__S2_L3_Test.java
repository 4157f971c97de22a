/*
 * Checks sequential consistency across three fields: actor1 stores 1 to x1 and reads x2, actor2
 * stores 2 to x1 and then 3 to x3, and actor3 stores 4 to x2 and reads x3. Each access is its own
 * synchronized block, and the arbiter reads all three fields at the end.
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
 * Fields go r1 to r5 in order: actor1 fills r1, actor3 fills r2, and the arbiter reads x1, x2 and
 * x3 into r3, r4 and r5 after every actor has run. r4 and r5 are always 4 and 3.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 1, 4, 3", "0, 0, 2, 4, 3", "0, 3, 1, 4, 3",
        "0, 3, 2, 4, 3", "4, 0, 1, 4, 3", "4, 0, 2, 4, 3",
        "4, 3, 1, 4, 3", "4, 3, 2, 4, 3"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_L2__S1_S3__S2_L3_Test {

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
            r.r1 = x2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            x3 = 3;
        }
    }

    @Actor
    public void actor3(IIIII_Result r) {
        synchronized (this) {
            x2 = 4;
        }
        synchronized (this) {
            // Both reads can miss: actor2 stores 2, actor1 stores 1 and reads x2 as 0, actor3
            // stores 4 and reads x3 as 0, then actor2 stores 3, giving "0, 0, 1, 4, 3".
            r.r2 = x3;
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
