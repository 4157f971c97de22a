/*
 * Declares a volatile test on two contended ints with four actors. One actor stores 4 to x1, one
 * stores 3 to x1 and then reads x2 and x1 into r1 and r2, and two actors store 2 and 1 to x2.
 * After all actors finish, the arbiter reads the final x1 and x2 into r3 and r4, and the outcome
 * list names the accepted tuples.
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
@Outcome(id = {"0, 3, 3, 2", "2, 3, 3, 1", "1, 3, 3, 2", "0, 4, 4, 1", "2, 3, 4, 2", "1, 4, 4, 1", "0, 3, 3, 1",
        "0, 3, 4, 2", "1, 3, 3, 1", "2, 3, 4, 1", "1, 3, 4, 2", "0, 3, 4, 1", "1, 3, 4, 1", "2, 4, 4, 2", "2, 3, 3, 2",
        "0, 4, 4, 2", "2, 4, 4, 1", "1, 4, 4, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2_L1__S2__S2_Test {

    /*
       Thread 1: x1 = 3; r1 = x2; r2 = x1;
       Thread 2: x1 = 4;
       Thread 3: x2 = 1;
       Thread 4: x2 = 2;
       Thread 5: r3 = x1; r4 = x2;
     */

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1() {
        x1 = 4;
    }

    // r1 sees x2 as 0, 1 or 2 depending on which store to x2 came first. r2 is 3 or 4, since this
    // actor's own store to x1 precedes that read.
    @Actor
    public void actor2(IIII_Result r) {
        x1 = 3;
        r.r1 = x2;
        r.r2 = x1;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    // r3 ends as 3 or 4 and r4 as 1 or 2, which matches the last two positions of every accepted
    // tuple.
    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
