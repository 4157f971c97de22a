/*
 * Two actors race on one volatile String: actor1 reads x1 into r1, then writes "2" and "3", actor2
 * writes "1", and the arbiter copies the remaining value into r2. For example, "1, 3" means actor2
 * ran first and "null, 1" means it ran last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"null, 3", "1, 3", "null, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
@SuppressWarnings("unused")
public class L1_S1_S1__S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Actor
    public void actor1(LL_Result r) {
        r.r1 = x1;
        x1 = "2";
        x1 = "3";
    }

    @Actor
    public void actor2() {
        x1 = "1";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        r.r2 = x1;
    }
}
