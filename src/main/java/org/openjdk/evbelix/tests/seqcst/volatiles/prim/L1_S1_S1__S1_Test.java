/*
 * Concurrency test on one volatile int: actor1 reads x1 and then stores 1 and 2, actor2 stores 3,
 * and the arbiter records the final x1 as r2.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 3", "3, 2", "0, 2"
},
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency.")
@State
public class L1_S1_S1__S1_Test {
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;

    @Actor
    public void actor1(II_Result r) {
        // A final value of 1 cannot occur, because this thread's store of 2 always follows its
        // store of 1. Storing 3 after this thread's stores gives "0, 3"; storing it before the
        // read gives "3, 2"; storing it between gives "0, 2".
        r.r1 = x1; x1 = 1; x1 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 3;
    }

    @Arbiter
    public void arbiter(II_Result r) {
        r.r2 = x1;
    }
}
