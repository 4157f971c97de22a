/*
 * Declares a sequential-consistency case on three volatile ints. actor2 writes x1 and x2 and then
 * reads x3, actor3 writes x2 and then x3, and the arbiter reads all three after the actors. Only
 * actor3 writes x3, so every listed outcome ends in 4. For example, running actor1, actor2 and
 * then actor3 gives 0, 1, 3, 4.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"4, 1, 2, 4", "4, 1, 3, 4", "0, 1, 2, 4", "4, 5, 2, 4", "0, 1, 3, 4", "4, 5, 3, 4", "0, 5, 2, 4", "0, 5, 3, 4"},
        expect = Expect.ACCEPTABLE,
      desc = "Sequential consistency.")
@State
public class S1__S1_S2_L3__S2_S3_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int   x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int   x2;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int   x3;
    @Actor
    public void actor1() {
        x1 = 5;
    }

    @Actor
    public void actor2(IIII_Result r) {
        x1 = 1;
        x2 = 2;
        // Gives 0 if this read comes before actor3's x3 = 4 and 4 otherwise.
        r.r1 = x3;
    }

    @Actor
    public void actor3() {
        x2 = 3;
        x3 = 4;
    }

    
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
