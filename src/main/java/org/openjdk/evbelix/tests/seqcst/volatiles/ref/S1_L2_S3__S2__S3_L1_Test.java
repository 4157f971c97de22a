/*
 * Three actors race on three volatile String fields: actor1 writes x1, reads x2 into r1, then
 * writes x3; actor2 writes x2; actor3 writes x3 and reads x1 into r2. The arbiter records the
 * final values, and the six listed tuples are marked acceptable.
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

@EvbeLixTest
@Outcome(id = {
        "2, 3, 3, 2, 1",
        "null, 3, 3, 2, 1",
        "2, null, 3, 2, 4",
        "2, 3, 3, 2, 4",
        "null, null, 3, 2, 4",
        "null, 3, 3, 2, 4",
},
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
@SuppressWarnings("unused")
public class S1_L2_S3__S2__S3_L1_Test {

    // Both Contended annotations ask the JVM to pad each field onto its own cache line.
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
    public void actor1(LLLLL_Result r) {
        x1 = "3";
        r.r1 = x2;
        x3 = "4";
    }

    @Actor
    public void actor2() {
        x2 = "2";
    }

    @Actor
    public void actor3(LLLLL_Result r) {
        x3 = "1";
        r.r2 = x1;
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        // The arbiter runs after all actors finish, so x1 and x2 always read "3" and "2", and x3
        // shows whichever of "1" or "4" was written last.
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
