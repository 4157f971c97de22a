/*
 * Three actors race on three padded volatile String fields: actor1 reads x1, x2 and x3 in that
 * order, actor2 stores x1, and actor3 stores x2 then x3. The arbiter takes the final values after
 * all actors, and the ids, all marked acceptable, cover every null-or-set mix of r1..r3.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLLL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r6: r1..r3 are actor1's reads of x1, x2 and x3; r4..r6 are the final x1, x2 and
 * x3, read by the arbiter after every actor. x1, x2 and x3 each have one store, so r4, r5 and r6
 * are always "1", "2" and "3".
 */
@EvbeLixTest
@Outcome(id = {"null, null, null, 1, 2, 3", "null, null, 3, 1, 2, 3", "null, 2, null, 1, 2, 3",
               "null, 2, 3, 1, 2, 3", "1, null, null, 1, 2, 3", "1, null, 3, 1, 2, 3",
               "1, 2, null, 1, 2, 3", "1, 2, 3, 1, 2, 3"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L3__S1__S2_S3_Test {

    // Both Contended annotations ask the JVM to pad this field onto its own cache line, apart from
    // the other two fields.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        r.r3 = x3;
    }

    @Actor
    public void actor2() {
        x1 = "1";
    }

    @Actor
    public void actor3() {
        x2 = "2";
        x3 = "3";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
