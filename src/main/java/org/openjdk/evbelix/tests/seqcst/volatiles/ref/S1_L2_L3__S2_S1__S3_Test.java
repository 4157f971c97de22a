/*
 * Three actors race on three volatile String fields, each starting as null. actor1 writes x1 and
 * then reads x2 and x3 into r1 and r2. actor2 writes x2 and then overwrites x1. actor3 writes x3.
 * After all actors finish, the arbiter copies the final field values into r3 to r5, and the
 * outcome list names which five-value results are accepted as sequentially consistent.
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
@Outcome(id = {"2, 1, 4, 2, 1",
               "2, null, 4, 2, 1",
               "null, 1, 4, 2, 1",
               "null, null, 4, 2, 1",
               "2, 1, 3, 2, 1",
               "2, null, 3, 2, 1"
                },
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2_S1__S3_Test {

    // Both Contended annotations ask the JVM to pad each field apart from the others, so the three
    // racing fields do not share a cache line.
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
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x2 = "2";
        x1 = "4";
    }

    @Actor
    public void actor3() {
        x3 = "1";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        // r3 is "4" when actor2's write to x1 lands after actor1's write, and "3" when it lands
        // before.
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
