/*
 * Races three actors on fields x1..x3 of one object, each access in its own lock block: actor1
 * reads the fields in order, actor2 writes x1, and actor3 writes x2 and then x3. The arbiter then
 * reads all three under the lock.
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
 * The eight outcomes are every pairing of r1 in {0,3}, r2 in {0,1} and r3 in {0,2}, each with the
 * arbiter seeing 3, 1, 2.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 3, 1, 2",
               "3, 1, 2, 3, 1, 2",
               "0, 1, 2, 3, 1, 2",
               "3, 0, 2, 3, 1, 2",
               "0, 0, 2, 3, 1, 2",
               "3, 1, 0, 3, 1, 2",
               "0, 1, 0, 3, 1, 2",
               "3, 0, 0, 3, 1, 2"},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_L2_L3__S1__S2_S3_Test {
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            r.r3 = x3;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 1;
        }
        // Because the two writes use separate lock blocks, actor1's reads can fall between them;
        // for example, r2 is 0 and r3 is 2 when both writes land between those reads.
        synchronized (this) {
            x3 = 2;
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
