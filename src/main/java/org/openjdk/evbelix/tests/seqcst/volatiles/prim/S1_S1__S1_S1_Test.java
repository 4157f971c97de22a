/*
 * Two actors each store twice to one volatile int, and the arbiter records the value left at the
 * end.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.I_Result;

import sun.misc.Contended;

/**
 * The arbiter runs after all actors, so r1 is the last value stored to x1.
 */
@EvbeLixTest
@Outcome(id = {"2", "4"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_S1__S1_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    @Actor
    public void actor1() {
        x1 = 1;
        // An actor's first store always precedes its second, so only a second store can be the
        // last one. The final value is therefore 2 or 4, never 1 or 3.
        x1 = 2;
    }

    @Actor
    public void actor2() {
        x1 = 3;
        x1 = 4;
    }

    @Arbiter
    public void arbiter(I_Result r) {
        r.r1 = x1;
    }

}
