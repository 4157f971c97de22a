/*
 * Three threads race on three ints, wrapping every access in its own synchronized block on one
 * shared instance; once they finish, the arbiter reads all three fields into the result.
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
 * For 4, 0, 3, 1, 4: actor2 read x3 after actor1 stored 4, actor1 read x1 before actor3 stored 3,
 * and actor2's x2 = 1 came after actor1's x2 = 2.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 3, 1, 4", "0, 0, 3, 2, 4", "4, 3, 3, 1, 4", "0, 3, 3, 2, 4",
                "0, 0, 3, 1, 4", "0, 3, 3, 1, 4"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_S2__S1_Test {

    // Both contended annotations ask for the field to be padded onto its own cache line.
    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) { r.r2 = x1; }
        synchronized (this) { x2   = 2;  }
        synchronized (this) { x3   = 4;  }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) { r.r1 = x3; }
        synchronized (this) { x2   = 1;  }
    }

    @Actor
    public void actor3() {
        synchronized (this) { x1 = 3; }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) { r.r3 = x1;
                              r.r4 = x2;
                              r.r5 = x3; }
    }

}
