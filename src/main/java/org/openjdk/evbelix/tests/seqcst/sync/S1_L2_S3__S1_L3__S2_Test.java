/*
 * Checks sequential consistency of three int fields when every access, both writes and reads,
 * happens inside synchronized(this) on one shared instance. actor1 writes x1 and x3 and reads x2,
 * actor2 writes x1 and reads x3, and actor3 writes x2. After all actors finish, arbiter reads the
 * final value of each field. Each field is marked @Contended so it can be padded apart from its
 * neighbours.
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
 * The accepted outcomes are every combination of r1 in {0, 4}, r2 in {0, 2} and r3 in {1, 3}, with
 * r4 fixed at 2 and r5 fixed at 4. That gives eight in total. r3 is 1 or 3 depending on whether
 * actor1 or actor2 wrote x1 last.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 1, 2, 4", "4, 2, 1, 2, 4", "4, 0, 3, 2, 4", "0, 0, 1, 2, 4", "4, 2, 3, 2, 4", "0, 2, 1, 2, 4", "0, 0, 3, 2, 4", "0, 2, 3, 2, 4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_S3__S1_L3__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1; // sync(this)#0
    @Contended @jdk.internal.vm.annotation.Contended int x2; // sync(this)#1
    @Contended @jdk.internal.vm.annotation.Contended int x3; // sync(this)#2

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            x1 = 3;
        }

        synchronized (this) {
            r.r2 = x2;
        }

        synchronized (this) {
            x3 = 4;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 1;
        }

        synchronized (this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 2;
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
