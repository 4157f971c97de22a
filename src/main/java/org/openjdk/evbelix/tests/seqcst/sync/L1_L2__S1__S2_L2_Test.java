/*
 * State for a three-actor test in which every read and write of x1 and x2 happens inside a lock on
 * this object, including the arbiter's final reads. actor1 reads x1 then x2, actor2 writes 2 to
 * x1, and actor3 writes 1 to x2 and reads it back.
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
 * Only r1 and r2 vary in the accepted rows; r3, r4 and r5 are always 1, 2 and 1.
 */
@EvbeLixTest
@Outcome(id = {"0, 1, 1, 2, 1",
        "0, 0, 1, 2, 1",
        "2, 1, 1, 2, 1",
        "2, 0, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1__S2_L2_Test {

    // Marked under both annotation names so the JVM may pad the field away from its neighbour.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor3(IIIII_Result r) {
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            r.r3 = x2;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
        }
    }

}
