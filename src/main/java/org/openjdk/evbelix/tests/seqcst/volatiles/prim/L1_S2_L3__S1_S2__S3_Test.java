/*
 * Three actors race on three volatile ints: actor1 reads x1, stores 4 into x2 and reads x3; actor2
 * stores 2 into x1, then 3 into x2; actor3 stores 1 into x3. The arbiter copies all three final
 * values into a five-field result.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(
        id = {
                "2, 1, 2, 3, 1",
                "2, 0, 2, 3, 1",
                "0, 1, 2, 3, 1",
                "0, 0, 2, 3, 1",
                "2, 1, 2, 4, 1",
                "2, 0, 2, 4, 1",
                "0, 1, 2, 4, 1",
                "0, 0, 2, 4, 1"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency."
)
@State
public class L1_S2_L3__S1_S2__S3_Test {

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
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        x2 = 4;
        r.r2 = x3;
    }

    @Actor
    public void actor2() {
        x1 = 2;
        x2 = 3;
    }

    @Actor
    public void actor3() {
        x3 = 1;
    }

    // If this runs after every actor, x1 reads 2 and x3 reads 1, while x2 is 3 or 4 depending on
    // which of actor2 or actor1 stored last, as in every listed outcome.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
