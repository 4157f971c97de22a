/*
 * A stress test in which actor1 reads x1, writes x1 and reads x2, while the other three actors
 * each write one field, all under the instance's own monitor. Afterwards the arbiter reads x2 into
 * r4 and x1 into r3. The listed tuples, in r1, r2, r3, r4 order, are the outcomes counted as
 * acceptable.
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
        "0, 4, 3, 4",
        "3, 4, 2, 4",
        "0, 4, 2, 4",
        "3, 0, 1, 4",
        "1, 4, 3, 4",
        "0, 0, 1, 4",
        "1, 4, 2, 4",
        "0, 0, 3, 4",
        "3, 0, 2, 4",
        "0, 0, 2, 4",
        "1, 0, 3, 4",
        "1, 0, 2, 4",
        "3, 4, 1, 4",
        "0, 4, 1, 4"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_L2__S1__S1__S2_Test {

    //Sequential Consistency Allowed:
    //
    //r1 = x1 @ lock1
    //x1 = 2 @ lock1
    //r2 = x2 @ lock1
    //x1 = 3 @ lock2
    //x1 = 1 @ lock3
    //x2 = 4 @ lock4
    //r4 = x2 @ lock5
    //r3 = x1 @ lock5

    @jdk.internal.vm.annotation.Contended @Contended
    int x1;

    @jdk.internal.vm.annotation.Contended @Contended
    int x2;

    // Each access sits in its own synchronized block, so the other actors may run between the
    // three steps. Because r1 is read before x1 = 2, r1 is never 2, which matches the listed r1
    // values 0, 1 and 3.
    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x1 = 2;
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
            x1 = 1;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 4;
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
