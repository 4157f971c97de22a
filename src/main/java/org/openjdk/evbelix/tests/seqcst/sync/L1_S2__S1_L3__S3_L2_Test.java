/*
 * Three actors share one instance and lock it around each single load or store: actor1 reads x1
 * and then stores 3 to x2, actor2 stores 2 to x1 and then reads x3, and actor3 stores 1 to x3 and
 * then reads x2. The arbiter, also under the lock, reads the final x1, x2 and x3.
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
 * The eight ids are every combination of the first three values being either 0 or the value
 * another actor stored (1, 2 and 3 in turn). Each id ends with the final 2, 3, 1 read by the
 * arbiter.
 */
@EvbeLixTest
@Outcome(
        id = {"0, 0, 0, 2, 3, 1",
              "1, 0, 0, 2, 3, 1",
              "0, 2, 0, 2, 3, 1",
              "0, 0, 3, 2, 3, 1",
              "1, 2, 0, 2, 3, 1",
              "1, 0, 3, 2, 3, 1",
              "0, 2, 3, 2, 3, 1",
              "1, 2, 3, 2, 3, 1" },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_S2__S1_L3__S3_L2_Test {

    // Both Contended annotations ask the JVM to pad the field, so the three ints need not share
    // one cache line.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x2 = 3;
        }
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor3(IIIIII_Result r) {
        synchronized (this) {
            x3 = 1;
        }
        synchronized (this) {
            r.r3 = x2;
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
