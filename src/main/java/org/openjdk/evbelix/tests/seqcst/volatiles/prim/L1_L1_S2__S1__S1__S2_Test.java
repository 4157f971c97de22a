/*
 * Checks that two volatile int fields give sequentially consistent results under four concurrent
 * actors. Actor1 reads x1 twice and then stores 3 to x2, two actors store 2 and 4 to x1, and one
 * stores 1 to x2. The arbiter records the final values. For example, "2, 4, 4, 1" means actor1 saw
 * 2 and then 4, x1 ended at 4, and the store of 1 landed after the store of 3.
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
@Outcome(id = {
        "0, 0, 2, 3", "0, 4, 4, 1", "4, 2, 2, 1", "2, 2, 2, 3",
        "0, 0, 2, 1", "0, 0, 4, 3", "0, 2, 2, 3", "2, 2, 4, 3",
        "2, 2, 2, 1", "0, 0, 4, 1", "0, 2, 4, 3", "0, 2, 2, 1",
        "2, 2, 4, 1", "0, 2, 4, 1", "4, 4, 2, 3", "4, 4, 4, 3",
        "4, 4, 2, 1", "0, 4, 2, 3", "2, 4, 4, 3", "4, 4, 4, 1",
        "0, 4, 4, 3", "0, 4, 2, 1", "2, 4, 4, 1", "4, 2, 2, 3",
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L1_S2__S1__S1__S2_Test {

    // Each field is padded onto its own cache region, so stores to x1 and x2 do not contend on one
    // line.
    @Contended @jdk.internal.vm.annotation.Contended volatile int x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        // Two reads of the same field in one thread must not go backwards in the global store
        // order.
        r.r1 = x1;
        r.r2 = x1;
        x2 = 3;
    }

    @Actor
    public void actor2() {
        x1 = 2;
    }

    @Actor
    public void actor3() {
        x1 = 4;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        // Runs after all actors finish, so it sees the last stores to each field.
        r.r3 = x1;
        r.r4 = x2;
    }

}
