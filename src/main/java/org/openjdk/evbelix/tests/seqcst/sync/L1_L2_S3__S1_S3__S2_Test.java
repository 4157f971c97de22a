/*
 * Holds the shared state, three actors and the arbiter of a sequential-consistency test, with the
 * accepted five-value outcomes listed in the annotation. The arbiter's r3 to r5 capture the final
 * x1, x2 and x3.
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

/*
 * EvbeLix stress test:
 *   - Thread 1 has: r1 = x1; r2 = x2; x3 = 4
 *   - Thread 2 has: x1 = 1; x3 = 2
 *   - Thread 3 has: x2 = 3
 *
 * Every access is done in its own section synchronized on the same lock.
 */

@EvbeLixTest
@Outcome(id = {"0, 3, 1, 3, 2", "1, 0, 1, 3, 2", "1, 3, 1, 3, 2", "0, 0, 1, 3, 4", "0, 3, 1, 3, 4", "1, 0, 1, 3, 4",
        "1, 3, 1, 3, 4", "0, 0, 1, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S3__S1_S3__S2_Test {

    // Contended asks the JVM to pad each field onto its own cache line, so the actors' accesses do
    // not share one.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        // Separate lock sections let the other actors run between the two reads. For example, r1 =
        // 1 with r2 = 0 means x1 = 1 came before the first read and x2 = 3 came after the second.
        synchronized (this) {
            r.r1 = x1;
        }

        synchronized (this) {
            r.r2 = x2;
        }

        synchronized (this) {
            // Its order against actor2's x3 = 2 decides r5: 4 if this write came last, and 2
            // otherwise.
            x3 = 4;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 1;
        }

        synchronized (this) {
            x3 = 2;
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
        // A single lock section reads all three fields together. In every listed outcome r3 and r4
        // are 1 and 3.
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }
}
