/*
 * Three actors race on three volatile String fields: actor1 and actor2 each store into x1 and then
 * read x2 or x3, actor3 stores x2 then x3, and once they finish the arbiter copies all three final
 * values into r3 to r5. Listed as acceptable are all eight outcomes where each early read is null
 * or actor3's value, x1 ends as "3" or "4", and x2 and x3 end as "1" and "2".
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
        "2, 1, 3, 1, 2",
        "2, null, 3, 1, 2",
        "null, 1, 3, 1, 2",
        "null, null, 3, 1, 2",
        "2, 1, 4, 1, 2",
        "2, null, 4, 1, 2",
        "null, 1, 4, 1, 2",
        "null, null, 4, 1, 2",
        },
     expect = Expect.ACCEPTABLE,
     desc = "Sequential consistency."
)
@State
public class S1_L2__S1_L3__S2_S3_Test {

    // Both annotations ask the JVM to pad each field away from its neighbours, so stores to one
    // field do not land on another's cache line.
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
        x1 = "4";
        r.r2 = x2;
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        x1 = "3";
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        x2 = "1";
        x3 = "2";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
