/*
 * Checks that three threads, each taking the lock once per field access, see x1, x2 and x3 only in
 * results some single interleaving of their synchronized blocks allows. The three actors share one
 * instance, and arbiter runs after them to copy the final x1, x2 and x3 into r3 to r5.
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
 * Each id gives r1 to r5 in turn. "4, 0, 4, 3, 2" comes from actor2 reading x3 as 0 and storing 4
 * before actor1 reads x1, with actor3's x2 = 3 landing after actor1's x2 = 1.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 4, 3, 2",
               "4, 0, 4, 1, 2",
               "0, 0, 4, 3, 2",
               "0, 2, 4, 3, 2",
               "0, 0, 4, 1, 2",
               "0, 2, 4, 1, 2"},
          expect = Expect.ACCEPTABLE,
          desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_S1__S2_Test {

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
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            r.r2 = x3;
        }
        synchronized (this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 3;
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
