/*
 * Sequential-consistency test on two volatile String fields: actor1 writes "5" to x1 and reads it
 * back, actor2 writes "3" then "4" to x1, and actors 3 and 4 each write x2. The arbiter then
 * records the final values. For example, r1 "3" requires actor2's "3" to land after "5", so x1
 * ends "4".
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
@Outcome(id = {"4, 4, 2", "5, 5, 2", "5, 4, 2", "3, 4, 2", "4, 4, 1", "5, 5, 1", "5, 4, 1", "3, 4, 1"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_L1__S1_S1__S2__S2_Test {

    // Each field is padded apart so the two variables do not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        x1 = "5";
        r.r1 = x1;
    }

    @Actor
    public void actor2() {
        x1 = "3";
        x1 = "4";
    }

    @Actor
    public void actor3() {
        x2 = "2";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }
}
