/*
 * Test state in which two actors touch x1 and x2 only inside synchronized(this) blocks. An arbiter
 * then reads both under the same lock, giving r1, r2 and r3, and three listed outcomes are marked
 * acceptable.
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
@Outcome(id = { "0, 3, 2", "3, 3, 1", "0, 3, 1" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S2_S1_Test {

    // Both Contended annotations ask the JVM to pad each field away from its neighbour.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    @Actor
    public void actor1(III_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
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

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
        }
    }

}
