/*
 * Three actors touch two fields under the instance lock. actor1 reads x1 into r2 and sets x2 to 2,
 * actor2 reads x2 into r1 and sets x1 to 3, and actor3 sets x1 to 1. The arbiter sees x2 as 2 and
 * x1 as 1 or 3. For example, the order actor3, actor1, actor2 gives 2, 1, 3, 2, while r1 of 2 with
 * r2 of 3 is not listed.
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
@State
@Outcome(id = {"0, 3, 3, 2", "2, 0, 1, 2", "0, 1, 1, 2", "2, 1, 3, 2", "2, 0, 3, 2", "0, 0, 1, 2", "0, 3, 1, 2", "0, 1, 3, 2", "0, 0, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2__L2_S1__S1_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x2 = 2;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            r.r1 = x2;
        }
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

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }

}
