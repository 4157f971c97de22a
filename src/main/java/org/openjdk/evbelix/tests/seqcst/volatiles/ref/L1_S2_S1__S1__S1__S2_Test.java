/*
 * Declares a four-actor test on two volatile String fields. actor1 reads x1 into r1 and then
 * writes x2 and x1, while each other actor writes a single field. The arbiter then copies both
 * fields into r2 and r3.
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
 * Lists the accepted r1, r2, r3 triples. For example, "null, 3, 2" arises when actor4 writes x2
 * before actor1 writes it, and actor3 writes x1 after actor1's "5".
 */
@EvbeLixTest
@Outcome(id = {"4, 3, 1", "null, 3, 2", "4, 5, 1", "3, 5, 2", "null, 5, 2", "3, 4, 2",
               "null, 3, 1", "null, 4, 2", "3, 5, 1", "null, 5, 1", "3, 4, 1", "null, 4, 1",
               "4, 3, 2", "4, 5, 2"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S1__S1__S1__S2_Test {

    // Both Contended annotations ask the JVM to pad each field, keeping x1 and x2 apart in memory.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLL_Result r) {
        r.r1 = x1;
        x2 = "2";
        x1 = "5";
    }

    @Actor
    public void actor2() {
        x1 = "4";
    }

    @Actor
    public void actor3() {
        x1 = "3";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }

}
