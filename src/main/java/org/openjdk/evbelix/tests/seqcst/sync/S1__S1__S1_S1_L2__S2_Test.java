/*
 * Defines a four-actor state in which actor1, actor2 and actor3 each write x1 under the same
 * monitor, actor3 then reads x2 into r1, actor4 writes x2, and the arbiter captures x1 and x2 into
 * r2 and r3. Every acceptable outcome has r3 = 5, the only value actor4 writes, r2 among 2, 3 and
 * 4, and r1 either 0 or 5.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"5, 3, 5", "5, 2, 5", "5, 4, 5", "0, 3, 5", "0, 2, 5", "0, 4, 5"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_S1_L2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 4;
        }
    }

    // A final x1 of 1 cannot occur, because this same thread always writes 2 afterwards; r1 is 0
    // or 5 depending on whether actor4 has written x2 yet.
    @Actor
    public void actor3(III_Result r) {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            r.r1 = x2;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 5;
        }
    }

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
        }
    }

}
