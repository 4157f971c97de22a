/*
 * A stress test in which actor1 reads x1, writes x1 and reads x2, while actor2 writes x1 and
 * actor3 writes x2, all under the instance's own monitor. Afterwards the arbiter reads x2 into r4
 * and x1 into r3. The listed r1, r2, r3, r4 tuples are the accepted outcomes.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {
        "0, 2, 3, 2",
        "3, 0, 1, 2",
        "0, 0, 1, 2",
        "3, 2, 1, 2",
        "0, 0, 3, 2",
        "0, 2, 1, 2"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_L2__S1__S2_Test {

    //Sequential Consistency Allowed:
    //
    //r1 = x1 @ lock1
    //x1 = 1 @ lock1
    //r2 = x2 @ lock1
    //x1 = 3 @ lock2
    //x2 = 2 @ lock3
    //r4 = x2 @ lock4
    //r3 = x1 @ lock4

    @jdk.internal.vm.annotation.Contended @Contended
    int x1;

    @jdk.internal.vm.annotation.Contended @Contended
    int x2;

    // Separate blocks let actor2 and actor3 interleave between the steps. Since r1 is read before
    // x1 = 1, r1 is only 0 or 3, as every listed tuple shows.
    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x1 = 1;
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
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 2;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r4 = x2;
            r.r3 = x1;
        }
    }
}
