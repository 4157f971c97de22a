/*
 * Three actors race on three volatile String fields of one shared instance: actor1 reads x1 into
 * r2 and then writes x2 and x3, actor2 reads x3 into r1 and then writes x1, and actor3 writes x2.
 * After all actors finish, the arbiter copies the final x1, x2 and x3 into r3 to r5, and the
 * Outcome lists the result tuples accepted as sequentially consistent.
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
@Outcome(id = {"4, null, 3, 2, 4",
               "4, null, 3, 1, 4",
               "null, null, 3, 2, 4",
               "null, 3, 3, 2, 4",
               "null, null, 3, 1, 4",
               "null, 3, 3, 1, 4",
              },
           expect = Expect.ACCEPTABLE,
           desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_S1__S2_Test {

    // Contended from both packages asks the JVM to pad each field apart, so the three variables do
    // not share a cache line.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r2 = x1;
        x2 = "2";
        x3 = "4";
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        r.r1 = x3;
        x1 = "3";
    }

    @Actor
    public void actor3() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }
}
