/*
 * Defines a three-actor test over three volatile String fields. actor1 reads x1 into r1 and then
 * writes x2; actor2 writes x1 then x3; actor3 writes x2 then x3. Arbiter then reads all three
 * fields into r2..r4, and the eight listed tuples are marked acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(
            id = {"3, 3, 1, 2",
                "null, 3, 1, 2",
                "3, 3, 5, 2",
                "null, 3, 5, 2",
                "3, 3, 1, 4",
                "null, 3, 1, 4",
                "3, 3, 5, 4",
                "null, 3, 5, 4"},
            expect = Expect.ACCEPTABLE,
            desc = "Sequential consistency."
            )
@State
public class L1_S2__S1_S3__S2_S3_Test {

    // Both the sun.misc and jdk.internal Contended annotations are applied, so padding takes
    // effect under either annotation; this keeps each field on its own cache line.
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
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        x2 = "5";
    }

    @Actor
    public void actor2() {
        x1 = "3";
        x3 = "4";
    }

    @Actor
    public void actor3() {
        x2 = "1";
        x3 = "2";
    }

    // Runs after every actor has finished, so r2..r4 hold the final values of x1..x3.
    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }
}
