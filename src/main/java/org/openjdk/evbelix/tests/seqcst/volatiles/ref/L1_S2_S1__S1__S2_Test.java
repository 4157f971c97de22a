/*
 * Declares a three-actor test: actor1 reads x1 into r1 and then writes x2 and x1, actor2 writes
 * x1, actor3 writes x2, and the arbiter copies both fields into r2 and r3.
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

/**
 * Lists the accepted triples. For example, "2, 4, 1" comes from actor2 writing x1 before actor1's
 * read, and actor3's x2 write landing before actor1's.
 */
@EvbeLixTest
@Outcome(id = { "null, 2, 3", "2, 4, 3", "null, 4, 3",
               "null, 2, 1", "2, 4, 1", "null, 4, 1" },
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        r.r1 = x1;
        x2 = "1";
        x1 = "4";
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
