/*
 * Three actors each touch x1, x2 and x3 only inside their own synchronized (this) blocks, and the
 * arbiter reads all three finals under that lock. Every state is then a sequential interleaving:
 * actor2's read (r1) is 0 or 2, actor1's read (r2) is 0 or 3, and the finals are 3, 2 and 1 or 4.
 * The eight declared outcomes cover each of those combinations.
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

/**
 * <p>Three actors read and write x1, x2 and x3, each access in its own
 * synchronized region. The arbiter records the final values of all three
 * variables under the same lock.</p>
 */

@EvbeLixTest
@Outcome(id = {"2, 3, 3, 2, 1", "0, 0, 3, 2, 1", "0, 3, 3, 2, 1", "2, 0, 3, 2, 4", "2, 3, 3, 2, 4",
               "0, 0, 3, 2, 4", "0, 3, 3, 2, 4", "2, 0, 3, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L2_S3__S1_Test {

    // Each field carries both Contended annotations, one per JDK package, asking the VM to pad it
    // away from its neighbours.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    // Reads x1 and then writes x2 and x3 in three separate lock regions, so other actors may run
    // between the steps.
    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x2 = 2;
        }
        synchronized (this) {
            x3 = 4;
        }
    }

    // Reads x2 before writing x3, so x3's final value depends on which of actor1 and actor2 writes
    // it last.
    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x2;
        }
        synchronized (this) {
            x3 = 1;
        }
    }

    // The only writer of x1, so the arbiter always sees 3 there once this actor has run.
    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    // Reads all three under one lock so the triple comes from a single moment.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }

}
