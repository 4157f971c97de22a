/*
 * Sequential-consistency test on two contended volatile String fields. Three actors write to them,
 * actor1 also reads x1, and the arbiter reads both final values to give actor1's read, final x1
 * and final x2.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"4, 4, 2", "4, 4, 3", "null, 4, 2", "null, 4, 3", "null, 4, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2__S2__S2_S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        r.r1 = x1;
        x2 = "3";
    }

    @Actor
    public void actor2() {
        x2 = "2";
    }

    // Trace for the outcome null, 4, 1: actor1 reads null and writes 3, actor2 writes 2, then
    // actor3 writes 1 and 4.
    @Actor
    public void actor3() {
        x2 = "1";
        x1 = "4";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }
}
