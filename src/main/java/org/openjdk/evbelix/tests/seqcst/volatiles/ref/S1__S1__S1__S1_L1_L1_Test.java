/*
 * Four actors each store once to one volatile String x1, actor4 then loads it twice, and the
 * arbiter records the final x1.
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
 * Each id lists r1..r3: r1 and r2 are actor4's two reads of x1; r3 is the final x1, read by the
 * arbiter after every actor.
 */
@EvbeLixTest
@Outcome(id = {"1, 1, 1", "1, 1, 2", "1, 1, 3", "1, 2, 2", "1, 2, 3", "1, 3, 2", "1, 3, 3",
               "2, 1, 1", "2, 1, 3", "2, 2, 1", "2, 2, 2", "2, 2, 3", "2, 3, 1", "2, 3, 3",
               "3, 1, 1", "3, 1, 2", "3, 2, 1", "3, 2, 2", "3, 3, 1", "3, 3, 2", "3, 3, 3",
               "4, 1, 1", "4, 1, 2", "4, 1, 3", "4, 2, 1", "4, 2, 2", "4, 2, 3", "4, 3, 1",
               "4, 3, 2", "4, 3, 3", "4, 4, 1", "4, 4, 2", "4, 4, 3", "4, 4, 4"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1__S1_L1_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Actor
    public void actor1() {
        x1 = "1";
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3() {
        x1 = "3";
    }

    @Actor
    public void actor4(LLL_Result r) {
        x1 = "4";
        // Both loads follow "4", so each sees 4 or a later single store by actor1 to actor3. Since
        // those stores never repeat, a value that has been replaced cannot come back. For example,
        // r1 = 1 followed by r2 = 2 rules out a final 1, so "1, 2, 1" is absent.
        r.r1 = x1;
        r.r2 = x1;
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r3 = x1;
    }

}
