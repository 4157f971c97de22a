/*
 * Three actors share one volatile int: actor1 reads x1 twice into r2 and r4, actor2 reads it twice
 * into r1 and r3, actor3 stores 1, and the arbiter reads the final value into r5.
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
 * The nine ids are every outcome in which each reader's pair, (r1, r3) or (r2, r4), is 0,0 or 0,1
 * or 1,1 with r5 = 1; a pair that reads 1 then 0 is absent.
 */
@EvbeLixTest
@Outcome(id = {"0, 1, 0, 1, 1", "0, 0, 0, 1, 1", "0, 1, 1, 1, 1", "0, 0, 0, 0, 1", "0, 0, 1, 1, 1", "1, 1, 1, 1, 1", "0, 0, 1, 0, 1", "1, 0, 1, 1, 1", "1, 0, 1, 0, 1"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L1_L1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1(IIIII_Result r) {
        r.r2 = x1;
        r.r4 = x1;
    }

    @Actor
    public void actor2(IIIII_Result r) {
        r.r1 = x1;
        r.r3 = x1;
    }

    @Actor
    public void actor3() {
        x1 = 1;
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r5 = x1;
    }

}
