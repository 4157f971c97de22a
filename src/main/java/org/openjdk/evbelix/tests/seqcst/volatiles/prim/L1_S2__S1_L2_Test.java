/*
 * Two actors each write one volatile int and read the other. actor1 reads x1 and then writes x2,
 * while actor2 writes x1 and then reads x2. The arbiter records the final values of both fields,
 * and the four listed outcomes are marked acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "1, 2, 1, 2", "0, 0, 1, 2", "1, 0, 1, 2", "0, 2, 1, 2" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S1_L2_Test {

    // Contended annotations pad x1 and x2 so they do not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r1 = x1;
        x2 = 2;
    }

    @Actor
    public void actor2(IIII_Result r) {
        x1 = 1;
        r.r2 = x2;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
