/*
 * Defines a test state with three padded volatile ints shared by three actors. actor1 loads x1,
 * stores 3 to x2 and loads x3; actor2 loads x2 and then stores 2 to x1; actor3 stores 1 to x3. The
 * arbiter records the final values, which are always 2, 3 and 1 because each field has a single
 * writer.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * r1 = 3 means L2 saw S2, which follows L1, and x1 = 2 is stored after L2, so L1 cannot have seen
 * 2. That is why every listed outcome with r1 = 3 has r2 = 0.
 */
@EvbeLixTest
@Outcome(id = {"3, 0, 1, 2, 3, 1", "0, 0, 0, 2, 3, 1", "0, 0, 1, 2, 3, 1", "0, 2, 0, 2, 3, 1", "0, 2, 1, 2, 3, 1", "3, 0, 0, 2, 3, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L3__L2_S1__S3_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x3;

    @Actor
    public void actor1(IIIIII_Result r) {
        // Results are numbered by field, not by actor: actor2's load is r1.
        r.r2 = x1; // L1
        x2 = 3;    // S2
        r.r3 = x3; // L3
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        // Must come before the store to x1 for the listed outcomes to rule out r1 = 3 together
        // with r2 = 2.
        r.r1 = x2; // L2
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x3 = 1; // S3
    }

    @Arbiter
    public void arbiter(IIIIII_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
