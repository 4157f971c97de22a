/*
 * A three-thread test of volatile ints: actor1 reads x1 then x2, actor2 reads x3 then writes x1 =
 * 3, and actor3 writes x3 = 1 then x2 = 2. The arbiter reads all three fields once the actors have
 * finished, and the outcome list names the six-value result tuples accepted as sequentially
 * consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "0, 0, 2, 3, 2, 1", "1, 3, 0, 3, 2, 1", "1, 0, 2, 3, 2, 1",
                   "0, 3, 2, 3, 2, 1", "1, 3, 2, 3, 2, 1", "0, 0, 0, 3, 2, 1",
                   "1, 0, 0, 3, 2, 1", "0, 3, 0, 3, 2, 1" },
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L3_S1__S3_S2_Test {

    // Each field is marked contended so the JVM may pad it apart from the other two, keeping the
    // three actors' accesses off a shared cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        r.r1 = x3;
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x3 = 1;
        x2 = 2;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
