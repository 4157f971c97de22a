/*
 * Checks the final value of x1 when actor1 writes 2 and actor2 writes 1, 3 and 4, each write in
 * its own synchronized block on the same instance monitor. The arbiter reads x1 afterwards. Only 2
 * and 4 are listed as outcomes, because actor2's writes of 1 and 3 are always followed by its own
 * write of 4.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.I_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"2", "4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_S1_S1_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;

    @Actor public void actor1() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor public void actor2() {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            x1 = 4;
        }
    }

    @Arbiter public void arbiter(I_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
    }

}
