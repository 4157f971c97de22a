/*
 * Declares a test on one volatile int x1: actor1 reads it, stores 2 and reads it again, actor2
 * stores 1, and arbiter reads the final value into r3.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 2, 2", "1, 2, 2", "0, 1, 1", "0, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_L1__S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1(III_Result r) {
        r.r1 = x1;
        x1 = 2;
        r.r2 = x1;
    }

    @Actor
    public void actor2() {
        x1 = 1;
    }

    @Arbiter
    public void arbiter(III_Result r) {
        r.r3 = x1;
    }
}
