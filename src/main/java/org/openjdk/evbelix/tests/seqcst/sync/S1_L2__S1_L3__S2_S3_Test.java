/*
 * Three actors race on three int fields, each read or write inside its own synchronized block on
 * the instance: actor1 and actor2 each write x1 and then read x2 or x3 into the result, actor3
 * writes x2 and then x3, and the arbiter reads all three fields afterwards.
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
 * Seq cst across three variables, with sync.
 *
 * actor1: x1 = 3; r2 = x2;
 * actor2: x1 = 1; r1 = x3;
 * actor3: x2 = 2; x3 = 4;
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 1, 2, 4", "4, 2, 1, 2, 4", "4, 0, 3, 2, 4",
               "0, 0, 1, 2, 4",
               "4, 2, 3, 2, 4",
               "0, 2, 1, 2, 4",
               "0, 0, 3, 2, 4",
               "0, 2, 3, 2, 4"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_L3__S2_S3_Test {

    // @Contended asks the JVM to pad each field onto its own cache line.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        // The write and the read each take the lock separately, so another actor's block can run
        // between them.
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
            x1 = 1;
        }

        synchronized(this) {
            r.r1 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x2 = 2;
        }

        synchronized(this) {
            x3 = 4;
        }
    }

    // Runs after all actors, so r4 and r5 always end up 2 and 4, while r3 is 1 or 3 depending on
    // which x1 write came last.
    @Arbiter
    public void arbiter(IIIII_Result r) {

        synchronized(this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }
}
