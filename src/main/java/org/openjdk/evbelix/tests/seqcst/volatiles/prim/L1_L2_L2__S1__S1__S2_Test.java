/*
 * A litmus test on two volatile ints. One actor reads x1 and then x2 twice, two actors store 2 and
 * 1 into x1, and a fourth stores 3 into x2. The arbiter then reads both fields into r4 and r5. The
 * listed outcomes are the ones accepted as sequentially consistent, and each of them ends with r4
 * at 1 or 2 and r5 at 3.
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

/**
 * |  L1 |  L2 |  L2 |  S1 ||  S1||  S2 |
 */
@EvbeLixTest
@Outcome(id = {"1, 3, 3, 1, 3", "2, 3, 3, 2, 3", "0, 0, 3, 2, 3", "0, 3, 3, 2, 3", "1, 0, 3, 2, 3", "1, 3, 3, 2, 3", "2, 0, 0, 1, 3", "0, 0, 0, 1, 3", "2, 0, 3, 1, 3", "1, 0, 0, 1, 3", "2, 0, 0, 2, 3", "2, 3, 3, 1, 3", "0, 0, 0, 2, 3", "0, 0, 3, 1, 3", "0, 3, 3, 1, 3", "1, 0, 3, 1, 3", "1, 0, 0, 2, 3", "2, 0, 3, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L2__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        // r2 and r3 read x2 in program order, so once r2 sees 3, r3 must see it too; that is why
        // no accepted outcome pairs r2 = 3 with r3 = 0.
        r.r2 = x2;
        r.r3 = x2;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x1 = 1;
    }

    @Actor
    public void actor4() {
        x2 = 3;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }
}
