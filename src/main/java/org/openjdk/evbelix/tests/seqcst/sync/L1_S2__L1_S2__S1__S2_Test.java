/*
 * Four actors share two int fields, each step guarded by the instance monitor. Two actors read x1
 * into r1 or r2 and then write x2, one writes 3 to x1, and one writes 4 to x2. The arbiter then
 * reads both fields. The listed outcomes allow any interleaving of these locked steps, so r3 is
 * always 3 and r4 is whichever of 1, 2 or 4 was written last.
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
@Outcome(id = {"0, 3, 3, 2", "3, 0, 3, 1", "0, 0, 3, 1", "3, 3, 3, 1", "0, 3, 3, 1", "3, 0, 3, 4", "0, 0, 3, 4", "3, 3, 3, 4", "0, 3, 3, 4", "3, 0, 3, 2", "0, 0, 3, 2", "3, 3, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2__L1_S2__S1__S2_Test {

    // Both @Contended spellings ask the JVM to pad each field onto its own cache line; both fields
    // start at 0.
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
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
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
            r.r3 = x1;
            r.r4 = x2;
        }
    }

}
