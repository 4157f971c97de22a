/*
 * Tests sequential consistency over three shared ints, with each single access in its own
 * synchronized block on this: actor1 reads x1 then writes x2 = 1 and x3 = 2, actor2 reads x2 then
 * x3, and actor3 writes x1 = 3.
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

@EvbeLixTest
@Outcome(id = { "0, 0, 0, 3, 1, 2",
                "3, 1, 2, 3, 1, 2",
                "0, 1, 2, 3, 1, 2",
                "3, 0, 2, 3, 1, 2",
                "0, 0, 2, 3, 1, 2",
                "3, 1, 0, 3, 1, 2",
                "0, 1, 0, 3, 1, 2",
                "3, 0, 0, 3, 1, 2" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L2_L3__S1_Test {

    // Padding is requested so that the three fields sit on separate cache lines.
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
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            x3 = 2;
        }
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            r.r3 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    // Runs after all actors, so r4 to r6 read 3, 1, 2 in every listed outcome. Only r1, r2 and r3
    // vary, each between 0 and the value written to it, which gives the eight rows.
    @Arbiter
    public void arbiter(IIIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
            r.r6 = x3;
        }
    }

}
