/*
 * Defines a three-actor state with three volatile String fields. One actor reads all three fields
 * into r1..r3. A second writes "1" to x1 and then "2" to x3, while a third writes "3" to x2. The
 * arbiter copies the final fields into r4..r6. All eight accepted outcomes end in 1, 3, 2.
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
     "1, 3, 2, 1, 3, 2",
  "null, null, null, 1, 3, 2",
  "null, 3, null, 1, 3, 2",
     "1, null, null, 1, 3, 2",
  "null, null, 2, 1, 3, 2",
     "1, 3, null, 1, 3, 2",
  "null, 3, 2, 1, 3, 2",
     "1, null, 2, 1, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_L3__S1_S3__S2_Test {

    // Contended from both annotation packages puts each field apart in memory.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1, x2, x3;

    @Actor
    public void actor1(LLLLLL_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        r.r3 = x3;
    }

    @Actor
    public void actor2() {
        x1 = "1";
        x3 = "2";
    }


    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLLLL_Result r) {
        r.r4 = x1;
        r.r5 = x2;
        r.r6 = x3;
    }

}
