/*
 * Defines a three-actor test on three volatile ints. Actor1 reads x1, writes x2 and reads x3;
 * actor2 writes x2 then x1; actor3 writes x3; the arbiter reads the final values. The outcome
 * annotation lists the accepted (r1, r2, x1, x2, x3) tuples, where a final x2 of 2 or 4 shows
 * whose write landed last.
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
@Outcome(id = { "0, 1, 3, 2, 1", "0, 0, 3, 2, 1", "3, 1, 3, 4, 1", "0, 1, 3, 4, 1", "3, 0, 3, 4, 1", "0, 0, 3, 4, 1" },
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L3__S2_S1__S3_Test {

    // Each field carries Contended under both annotation names so it gets padded onto its own
    // cache line on either platform variant.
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
        x2 = 2;
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x3 = 1;
    }
    
    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
