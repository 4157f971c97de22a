/*
 * Declares a stress test in which three actors race on two padded volatile ints and an arbiter
 * reads both after they finish; the @Outcome list gives the result tuples accepted.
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
@Outcome(id = {"0, 0, 0, 2, 1", "2, 2, 0, 2, 1", "0, 0, 1, 2, 1", "2, 2, 1, 2, 1", "0, 2, 0, 2, 1", "0, 2, 1, 2, 1",
               "2, 0, 0, 2, 1", "2, 0, 1, 2, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S2__S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        r.r1 = x1;
        x2 = 1;
    }

    @Actor
    public void actor3() {
        x1 = 2;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        // actor3 is the only writer of x1 and actor2 the only writer of x2, so the arbiter always
        // sees r4 = 2 and r5 = 1, as every listed outcome shows.
        r.r4 = x1;
        r.r5 = x2;
    }
}
