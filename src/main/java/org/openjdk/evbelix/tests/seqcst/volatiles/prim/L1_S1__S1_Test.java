/*
 * Declares a test where actor1 reads the volatile x1 into r1 and then stores 2, actor2 stores 1,
 * and arbiter copies the final x1 into r2.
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
@Outcome(id = {"0, 2", "1, 2", "0, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1__S1_Test {

    @Contended @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1(II_Result r) {
        // Running actor1 first gives "0, 1", and running actor2 first gives "1, 2". If actor2
        // lands between actor1's read and its store, the result is "0, 2".
        r.r1 = x1;
        x1 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 1;
    }

    @Arbiter
    public void arbiter(II_Result r) {
        r.r2 = x1;
    }

}
