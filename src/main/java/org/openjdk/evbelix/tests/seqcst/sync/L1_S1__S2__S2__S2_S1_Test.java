/*
 * Holds the shared state for a four-actor test. actor1 reads x1 and then writes 3, actor4 writes
 * x2 and then x1, and actors 2 and 3 race to write x2. Every access is synchronized on this
 * object.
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

/**
 * r1 is 2 only when actor4's x1 write came before actor1's read, after which actor1 still writes
 * 3, so the ids pair r1 = 2 only with r2 = 3, and r3 is 1, 4 or 5.
 */
@EvbeLixTest
@Outcome(id = {"2, 3, 1", "0, 3, 1", "0, 2, 1", "2, 3, 4", "2, 3, 5", "0, 3, 4", "0, 2, 4", "0, 3, 5", "0, 2, 5"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")

@State
public class L1_S1__S2__S2__S2_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1, x2;

    @Actor
    public void actor1(III_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x2 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 5;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            x1 = 2;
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
