/*
 * Runs three actors over two volatile String fields: two of them write x1, actor3 writes x2 and
 * then x1, actor2 also reads x2, and the arbiter reads both fields at the end. The listed outcomes
 * are the ones accepted as sequentially consistent.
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

@EvbeLixTest
@Outcome(id = {
        "null, 3, 1",
        "1, 3, 1",
        "1, 2, 1",
        "null, 4, 1",
        "1, 4, 1"
                               },
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1_L2__S2_S1_Test {
    // @Contended pads each field apart from the other so that the two fields do not share a cache
    // line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1() {
        x1 = "3";
    }

    @Actor
    public void actor2(LLL_Result r) {
        x1 = "2";
        r.r1 = x2;
    }

    @Actor
    public void actor3() {
        x2 = "1";
        x1 = "4";
    }

    @Arbiter
    public void arbiter(LLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
    }
}
