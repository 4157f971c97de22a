/*
 * Runs a three-thread visibility check on three volatile String fields, each written once with a
 * fixed string by one actor and read by the others. actor2 stores x1 then loads x3, actor3 stores
 * x2 then x3, actor1 loads x1 then x2, and the arbiter reads all three after the actors finish.
 * The outcome list accepts every null-or-value combination of r1..r3, each with final values "3",
 * "1", "2".
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {
         "null, null, null, 3, 1, 2",
         "2, 3, 1, 3, 1, 2",
         "null, null, 1, 3, 1, 2",
         "null, 3, null, 3, 1, 2",
         "null, 3, 1, 3, 1, 2",
         "2, null, null, 3, 1, 2",
         "2, null, 1, 3, 1, 2",
         "2, 3, null, 3, 1, 2",
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_L3__S2_S3_Test {

    // All three fields start null, the value the readers see before a store lands; the Contended
    // annotations ask the JVM to pad each field apart.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        // volatile_load
        r.r2 = x1;
        // volatile_load
        r.r3 = x2;
    }

    @Actor
    public void actor2(LLLLLL_Result r) {
        // volatile_store
        x1 = "3";
        // volatile_load
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        // volatile_store
        x2 = "1";
        // volatile_store
        x3 = "2";
    }

    // Runs after all actors, so any outcome not ending in "3, 1, 2" falls outside the declared
    // outcomes.
    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        // volatile_load
        r.r4 = x1;
        // volatile_load
        r.r5 = x2;
        // volatile_load
        r.r6 = x3;
    }
}
