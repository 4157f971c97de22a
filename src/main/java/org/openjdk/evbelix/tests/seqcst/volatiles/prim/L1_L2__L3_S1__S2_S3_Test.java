/*
 * Sets up a three-thread test over three padded volatile ints. One thread reads x1 then x2,
 * another reads x3 then writes x1, and a third writes x2 then x3. After all three finish, the
 * arbiter reads the final value of each field.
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

/**
 * The last three values are always 2, 1, 3, because the arbiter runs after every write; only r1,
 * r2 and r3 vary. If r1=3, then x2=1 came before the x1=2 write. So r2=2 forces r3=1, and "3, 2,
 * 0" is not listed.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1, 3",
                "3, 0, 1, 2, 1, 3",
                "0, 0, 1, 2, 1, 3",
                "0, 2, 0, 2, 1, 3",
                "3, 2, 1, 2, 1, 3",
                "0, 2, 1, 2, 1, 3",
                "3, 0, 0, 2, 1, 3"},
            expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L3_S1__S2_S3_Test {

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
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 1;
        x3 = 3;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }
}
