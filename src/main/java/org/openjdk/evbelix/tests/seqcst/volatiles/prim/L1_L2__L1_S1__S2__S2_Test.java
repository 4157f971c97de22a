/*
 * Declares a stress test in which four actors race on two padded volatile ints and an arbiter
 * reads both after they finish; the @Outcome list names the result tuples counted as acceptable.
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
@Outcome(id = {"3, 2, 0, 3, 1", "0, 2, 0, 3, 1", "3, 1, 0, 3, 2", "0, 1, 0, 3, 2", "3, 0, 0, 3, 2", "0, 0, 0, 3, 2",
               "3, 1, 0, 3, 1", "3, 2, 0, 3, 2", "0, 1, 0, 3, 1", "0, 2, 0, 3, 2", "3, 0, 0, 3, 1", "0, 0, 0, 3, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S2__S2_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        // No other actor writes x1, and this read comes before actor2's own store, so r3 is always
        // 0.
        r.r3 = x1;
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        // Only actor2 stores to x1, so r4 is always 3.
        r.r4 = x1;
        r.r5 = x2;
    }
}
