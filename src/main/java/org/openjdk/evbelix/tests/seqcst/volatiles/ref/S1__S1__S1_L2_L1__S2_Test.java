/*
 * Three actors store x1 and actor4 stores x2. Actor3 stores x1, then reads x2 and x1, and the
 * arbiter records the finals, so the outcomes list the combinations that one total order of
 * volatile accesses permits.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLL_Result;

import sun.misc.Contended;

/**
 * Each id lists r1..r4: r1 and r2 are actor3's reads of x2 and x1; r3 and r4 are the final x1 and
 * x2, read by the arbiter after every actor. Only one store writes x2, so r4 is always "4".
 */
@EvbeLixTest
@Outcome(id = {"null, 1, 1, 4", "null, 1, 2, 4", "null, 2, 1, 4", "null, 2, 2, 4", "null, 3, 1, 4",
               "null, 3, 2, 4", "null, 3, 3, 4", "4, 1, 1, 4", "4, 1, 2, 4", "4, 2, 1, 4",
               "4, 2, 2, 4", "4, 3, 1, 4", "4, 3, 2, 4", "4, 3, 3, 4"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_L2_L1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1() {
        x1 = "1";
    }

    @Actor
    public void actor2() {
        x1 = "2";
    }

    @Actor
    public void actor3(LLLL_Result r) {
        x1 = "3";
        // Null if actor4's store has not yet happened in the total order, else "4"; either value
        // pairs with any x1 read.
        r.r1 = x2;
        // r2 = "1" or "2" means another store overwrote "3", so final x1 cannot be "3"; for
        // example "null, 1, 3, 4" is absent.
        r.r2 = x1;
    }

    @Actor
    public void actor4() {
        x2 = "4";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
