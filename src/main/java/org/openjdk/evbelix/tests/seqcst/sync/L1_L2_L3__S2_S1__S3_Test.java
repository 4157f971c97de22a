/*
 * Three actors share one object, and each field access sits in its own synchronized (this) block.
 * actor1 reads x1, x2 and x3 in separate locked sections, actor2 writes x2 then x1, and actor3
 * writes x3. The arbiter reads all three afterwards.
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
@Outcome(id = { "0, 2, 0, 3, 2, 1", "3, 2, 1, 3, 2, 1", "0, 2, 1, 3, 2, 1", "0, 0, 0, 3, 2, 1", "0, 0, 1, 3, 2, 1", "3, 2, 0, 3, 2, 1" },
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_L2_L3__S2_S1__S3_Test {
    // @Contended, under both packages, asks the JVM to pad each field away from the others.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        // Separate blocks let writers run between reads. r1 = 3 implies r2 = 2, because x2 is set
        // before x1.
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
            x2 = 2;
        }
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 1;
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
