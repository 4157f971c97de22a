/*
 * Three actors race on three volatile int fields: two read them and two write them. The arbiter
 * reads the final values after all actors have run. Every combination of r1 in {0, 3}, r2 in {0,
 * 2} and r3 in {0, 1}, with final values 2, 1, 3, is accepted.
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
@State
@Outcome(id={"0, 0, 0, 2, 1, 3", "3, 0, 1, 2, 1, 3", "0, 0, 1, 2, 1, 3", "3, 2, 0, 2, 1, 3", "0, 2, 0, 2, 1, 3",
        "3, 2, 1, 2, 1, 3", "0, 2, 1, 2, 1, 3", "3, 0, 0, 2, 1, 3"}, expect=Expect.ACCEPTABLE, desc="Sequential consistency.")
public class L1_L2__L3_S2__S1_S3_Test {

    // Each field starts at 0 in a fresh instance, so 0 in a result means the read ran before that
    // field's write.
    @Contended  @jdk.internal.vm.annotation.Contended  volatile int x1;
    @Contended  @jdk.internal.vm.annotation.Contended  volatile int x2;
    @Contended  @jdk.internal.vm.annotation.Contended  volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        r.r1 = x3;
        x2 = 1;
    }

    @Actor
    public void actor3() {
        x1 = 2;
        x3 = 3;
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        // After all actors finish, x1, x2 and x3 always hold 2, 1 and 3, so r4, r5 and r6 are
        // fixed.
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
