/*
 * Sequential-consistency test: actor1 writes "3" to x1 and reads it back, actor2 writes "1" to x1
 * then "2" to x2, and actor3 writes "4" to x2. The arbiter reads the final values. If r1 is "1",
 * actor2's write came after actor1's, so x1 ends "1"; the pair "1, 3" is not listed.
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
@Outcome(id = {"1, 1, 2", "3, 3, 2", "3, 1, 4", "1, 1, 4", "3, 3, 4", "3, 1, 2"},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1_L1__S1_S2__S2_Test {

    // Padded apart so writes to x1 and x2 do not contend on one cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        x1 = "3";
        r.r1 = x1;
    }

    @Actor
    public void actor2() {
        x1 = "1";
        x2 = "2";
    }

    @Actor
    public void actor3() {
        x2 = "4";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }
}
