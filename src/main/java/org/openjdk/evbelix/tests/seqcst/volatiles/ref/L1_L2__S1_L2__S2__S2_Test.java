/*
 * State for a four-actor test over two volatile String fields, each marked Contended for padding
 * against false sharing. actor1 reads x1 then x2 into r2 and r3, and actor2 writes "2" to x1, then
 * reads x2 into r1. actor3 and actor4 write "3" and "1" to x2, and the arbiter copies the final x1
 * and x2 into r4 and r5.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLL_Result;

import sun.misc.Contended;

/**
 * Tuples list r1 to r5 in order. Each listed one has r4 = 2, since only actor2 writes x1, and r5
 * of 1 or 3. In "3, null, 1, 2, 1", actor2 saw x2 = "3", while actor1 saw x1 null and x2 "1".
 */
@EvbeLixTest
@Outcome(id = {"null, null, null, 2, 1", "3, null, 1, 2, 1", "1, null, 1, 2, 3", "3, null, 3, 2, 3", "null, 2, null, 2, 3", "3, 2, 1, 2, 3", "3, null, 3, 2, 1", "1, null, 1, 2, 1", "1, null, 3, 2, 3", "null, 2, null, 2, 1", "3, 2, 1, 2, 1", "1, 2, 1, 2, 3", "3, 2, 3, 2, 3", "1, null, 3, 2, 1", "3, 2, 3, 2, 1", "1, 2, 1, 2, 1", "1, 2, 3, 2, 3", "1, 2, 3, 2, 1", "3, null, null, 2, 3", "3, null, null, 2, 1", "1, null, null, 2, 3", "null, null, 1, 2, 3", "3, 2, null, 2, 3", "1, null, null, 2, 1", "null, null, 1, 2, 1", "null, null, 3, 2, 3", "3, 2, null, 2, 1", "1, 2, null, 2, 3", "null, 2, 1, 2, 3", "null, null, 3, 2, 1", "1, 2, null, 2, 1", "null, 2, 1, 2, 1", "null, 2, 3, 2, 3", "null, 2, 3, 2, 1", "null, null, null, 2, 3", "3, null, 1, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_L2__S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        x1 = "2";
        r.r1 = x2;
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
    }

}
