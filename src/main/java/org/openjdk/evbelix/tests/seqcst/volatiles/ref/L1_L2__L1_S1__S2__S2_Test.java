/*
 * Four actors share two volatile String fields: actor1 reads x1 then x2, actor2 reads x1 then
 * stores "3" into it, and actor3 and actor4 store "2" and "1" into x2. The arbiter records both
 * final values, and the outcome list names the results counted as sequentially consistent.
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
@Outcome(id = {"null, null, 1, 3, 1", "null, 3, null, 3, 1", "null, null, 2, 3, 1", "null, 3, 1, 3, 1",
        "null, 3, 2, 3, 1", "null, null, null, 3, 2", "null, null, 1, 3, 2", "null, 3, null, 3, 2",
        "null, null, 2, 3, 2", "null, 3, 1, 3, 2", "null, null, null, 3, 1", "null, 3, 2, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1(LLLLL_Result r) {
        r.r2 = x1; // L1
        r.r3 = x2; // L2
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        r.r1 = x1; // L1
        x1 = "3";   // S1
    }

    @Actor
    public void actor3() {
        x2 = "2";   // S2
    }

    @Actor
    public void actor4() {
        x2 = "1";   // S2
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        // Only actor2 writes x1, so r4 is always "3"; r5 is "2" or "1" depending on which of the
        // two x2 stores came last, which is why every listed outcome ends in "3, 1" or "3, 2".
        r.r4 = x1;
        r.r5 = x2;
    }

}
