/*
 * Three actors and an arbiter race on three int fields, with each read or write in its own
 * synchronized(this) block. The arbiter copies the final field values into five result slots, and
 * the harness tallies the combinations it sees.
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

@EvbeLixTest
@Outcome(id = {"2, 1, 2, 3, 1", "2, 0, 2, 3, 1", "0, 1, 2, 3, 1", "0, 0, 2, 3, 1",
               "2, 1, 2, 4, 1", "2, 0, 2, 4, 1", "0, 1, 2, 4, 1", "0, 0, 2, 4, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S1_S2_L3__S3_Test {
    // Both Contended annotations ask the JVM to pad the field onto its own cache line; which one
    // takes effect depends on the running JDK.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 4;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            x2 = 3;
        }
        synchronized (this) {
            r.r2 = x3;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 1;
        }
    }

    // Called once all three actors are done. At that point x1 is always 2 and x3 always 1, while
    // x2 is 3 or 4 depending on whose write came last.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
