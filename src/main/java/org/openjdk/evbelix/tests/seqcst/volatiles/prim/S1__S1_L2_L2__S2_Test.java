/*
 * Declares a volatile test on two contended ints. One actor stores 2 to x1, one stores 1 to x1 and
 * then reads x2 twice, and one stores 3 to x2. The arbiter then records the final x1 and x2.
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
@Outcome(id = {"0, 0, 2, 3", "3, 3, 2, 3", "0, 3, 2, 3", "0, 0, 1, 3", "3, 3, 1, 3", "0, 3, 1, 3",}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2_L2__S2_Test {

    /*
       Thread 1: x1 = 2
       Thread 2: x1 = 1; r1 = x2; r2 = x2
       Thread 3: x2 = 3
       Thread 4: r3 = x1; r4 = x2; consistency check
     */

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 2;
    }

    // Each read of x2 gives 0 or 3. The accepted tuples allow 0,0, 0,3 and 3,3 but not 3,0, so a
    // later read may never see x2 go back to 0.
    @Actor
    public void actor2(IIII_Result r) {
        x1 = 1;
        r.r1 = x2;
        r.r2 = x2;
    }

    @Actor
    public void actor3() {
        x2 = 3;
    }

    // r3 is whichever store to x1 landed last (1 or 2), and r4 is 3 in every accepted tuple.
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
