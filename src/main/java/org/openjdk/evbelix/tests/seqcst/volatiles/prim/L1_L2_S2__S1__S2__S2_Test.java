/*
 * Four actors race on two volatile ints. actor1 reads x1 and x2, then sets x2 to 2; actor2 sets x1
 * to 3; actor3 and actor4 set x2 to 1 and 4; the arbiter copies the final values into r3 and r4.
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
@Outcome(id = {"3, 0, 3, 1", "0, 0, 3, 1", "3, 1, 3, 4", "0, 1, 3, 4", "3, 0, 3, 4", "0, 0, 3, 4", "3, 4, 3, 2", "0, 4, 3, 2", "3, 1, 3, 2", "3, 4, 3, 1", "0, 1, 3, 2", "0, 4, 3, 1", "3, 0, 3, 2", "0, 0, 3, 2",}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S2__S1__S2__S2_Test {

    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r1 = x1;
        r.r2 = x2;
        // r2 can be 0, 1 or 4 but never 2, since this write follows both reads; final x2 is
        // whichever of 2, 1 or 4 lands last.
        x2 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Actor
    public void actor3() {
        x2 = 1;
    }

    @Actor
    public void actor4() {
        x2 = 4;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
