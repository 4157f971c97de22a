/*
 * Runs three actors and an arbiter against one shared instance, with every access to x1, x2 and x3
 * inside a block synchronized on that instance. Each listed outcome has r3 = 3 and r4 = 2, the
 * final values of x1 and x2.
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
 * Checks that loads and stores guarded by synchronized blocks
 * give sequentially consistent results.
 */

@EvbeLixTest
@State
@Outcome(id = {
        "3, 0, 3, 2, 1",
        "0, 0, 3, 2, 1",
        "0, 2, 3, 2, 1",

        "3, 0, 3, 2, 4",
        "0, 0, 3, 2, 4",
        "0, 2, 3, 2, 4",
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2_S3__L2_S1__S3_Test {

    // Both @Contended annotations ask the JVM to pad each field away from the others, so the
    // actors' accesses do not share a cache line.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized(this) {
            r.r1 = x1;
        }
        synchronized(this) {
            x2 = 2;
        }
        synchronized(this) {
            x3 = 4;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized(this) {
            r.r2 = x2;
        }
        synchronized(this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x3 = 1;
        }
    }

    // r5 is 4 or 1 depending on whether actor1's or actor3's synchronized write to x3 came last.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized(this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
