/*
 * Defines a four-actor test in which every access to x1 and x2 holds the instance's monitor, and
 * the arbiter reads both fields after the actors finish. actor2's last write to x1 is 3, so x1
 * ends as 3, or as 4 if actor1 runs later. x2 ends as 1 or 5.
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
@Outcome(id = {
  "5, 3, 1",  "0, 3, 1",  "5, 4, 1", "1, 3, 1", "5, 3, 5", "0, 4, 1", "0, 3, 5", "1, 4, 1", "5, 4, 5", "1, 3, 5", "0, 4, 5", "1, 4, 5"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S1_L2__S2__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1, x2;

    @Actor public void actor1() {
        synchronized (this) {
            x1 = 4;
        }
    }

    // r1 is 0 when actor2 reads x2 before actor3 and actor4 have written it.
    @Actor public void actor2(III_Result r) {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            r.r1 = x2;
        }
    }

    @Actor public void actor3() {
        synchronized (this) {
            x2 = 5;
        }
    }

    @Actor public void actor4() {
        synchronized (this) {
            x2 = 1;
        }
    }

    @Arbiter public void arbiter(III_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
        }
    }

}
