/*
 * Three actors race on one volatile String: actor1 reads x1 into r1, then writes "1" and "4",
 * while actor2 and actor3 write "2" and "3". The arbiter copies the final value into r2. For
 * example, "2, 3" means actor2 ran first and actor3 ran last, and "null, 4" means actor1's last
 * write came after both.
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
@Outcome(id = {"null, 3", "3, 2", "null, 2", "2, 4", "3, 4", "null, 4", "2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
@SuppressWarnings("unused")
public class L1_S1_S1__S1__S1_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Actor
    public void actor1(LL_Result r) {
        r.r1 = x1;
        x1 = "1";
        x1 = "4";
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3() {
        x1 = "3";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        r.r2 = x1;
    }

}
