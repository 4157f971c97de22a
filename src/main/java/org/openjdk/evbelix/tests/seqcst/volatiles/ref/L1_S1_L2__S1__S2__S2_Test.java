/*
 * Four actors race on two volatile String fields: actor1 reads x1 into r1, writes "2" to x1, then
 * reads x2 into r2; actor2 writes "4" to x1; actors 3 and 4 write "3" and "1" to x2. The arbiter
 * copies the values left in both fields into r3 and r4. For example, "4, 3, 2, 1" arises when
 * actor2 and actor3 run before actor1 and actor4 runs last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"null, 1, 2, 3", "4, 3, 2, 1", "null, null, 2, 3", "null, 1, 4, 3", "null, 1, 2, 1", "null, 3, 2, 3", "null, null, 4, 3", "null, null, 2, 1", "null, 1, 4, 1", "null, 3, 4, 3", "null, 3, 2, 1", "null, null, 4, 1", "null, 3, 4, 1", "4, 1, 2, 3", "4, null, 2, 3", "4, 1, 2, 1", "4, 3, 2, 3", "4, null, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
@SuppressWarnings("unused")
public class L1_S1_L2__S1__S2__S2_Test {
    // Each field carries both Contended annotations, so padding applies under either JDK package.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        x1 = "2";
        r.r2 = x2;
    }

    @Actor
    public void actor2() {
        x1 = "4";
    }

    @Actor
    public void actor3() {
        x2 = "3";
    }

    @Actor
    public void actor4() {
        x2 = "1";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
