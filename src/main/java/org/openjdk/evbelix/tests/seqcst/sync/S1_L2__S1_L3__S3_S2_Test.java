/*
 * Three actors race on three int fields, with every read and every write inside its own
 * synchronized block on the same instance. actor1 and actor2 each store to x1 and then read x2 or
 * x3, while actor3 stores x3 and then x2. The arbiter reads all three final values under the same
 * lock once the actors are done.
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
 * The eight accepted tuples are every combination of r1 in {0,1}, r2 in {0,4} and final x1 in
 * {3,2}, with x2 fixed at 4 and x3 fixed at 1.
 */
@EvbeLixTest
@Outcome(id = {"0, 4, 3, 4, 1", "0, 4, 2, 4, 1",
               "1, 4, 3, 4, 1", "1, 4, 2, 4, 1",
               "0, 0, 3, 4, 1", "0, 0, 2, 4, 1",
               "1, 0, 3, 4, 1", "1, 0, 2, 4, 1"},
           expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_L3__S3_S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized(this) {
            x1 = 3;
        }
        synchronized(this) {
            r.r2 = x2;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized(this) {
            x1 = 2;
        }
        synchronized(this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x3 = 1;
        }
        synchronized(this) {
            x2 = 4;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized(this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
