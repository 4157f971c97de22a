/*
 * Test state with three volatile ints. Actor1 writes all three fields, actor2 overwrites x2 and
 * then reads x1, and actor3 overwrites x3. The arbiter reads the final x1, x2 and x3 into r2 to
 * r4, after actor2's read has been stored in r1.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"1, 1, 2, 3", "0, 1, 2, 5", "1, 1, 4, 3", "1, 1, 2, 5", "1, 1, 4, 5", "0, 1, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_S2_S3__S2_L1__S3_Test {
    // @Contended pads each field, so the fields do not share a cache line.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x3;

    @Actor
    public void actor1() {
        x1 = 1;
        x2 = 2;
        x3 = 3;
    }

    @Actor
    public void actor2(IIII_Result r) {
        x2 = 4;
        r.r1 = x1;
    }


    @Actor
    public void actor3() {
        x3 = 5;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
