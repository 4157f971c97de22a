/*
 * Three actors race on two volatile ints: actor1 reads x1 then x2, actor2 reads x1 before storing
 * 2 into it, and actor3 stores 1 into x2. The arbiter reads both fields after the actors finish.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1", "0, 0, 1, 2, 1", "0, 2, 0, 2, 1", "0, 2, 1, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        r.r1 = x1;
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }

}
