/*
 * Test state in which one reader and two writers touch three padded ints, with every single read
 * or write inside its own synchronized block on the instance. After the actors finish, an arbiter
 * reads all three ints under the same lock.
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
 * In every listed outcome r3 is 3 and r4 is 2, because arbiter runs after both writes. r1 and r2
 * are each either 0 or the written value, and r5 is 1 or 4 depending on which write to x3 happens
 * last.
 */
@EvbeLixTest
@Outcome(id = {"3, 0, 3, 2, 1", "0, 0, 3, 2, 1", "3, 2, 3, 2, 1", "0, 2, 3, 2, 1",
               "3, 0, 3, 2, 4", "0, 0, 3, 2, 4", "3, 2, 3, 2, 4", "0, 2, 3, 2, 4",
               }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_S3__S3_S2_Test {

    // Both Contended annotations are applied so that each field is padded away from the others
    // under either annotation type.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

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
            x1 = 3;
        }

        synchronized (this) {
            x3 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 1;
        }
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
