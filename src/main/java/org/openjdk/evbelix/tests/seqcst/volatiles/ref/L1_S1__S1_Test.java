/*
 * Tests two writers to one volatile String: actor1 reads x1 into r1 and then writes "2", actor2
 * writes "1", and the arbiter reads the final x1 into r2.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

/**
 * Example: actor1 reads null, actor2 writes "1", then actor1 writes "2", giving "null, 2". "1, 1"
 * is absent because actor1's write follows its own read.
 */
@EvbeLixTest
@Outcome(id = { "null, 2", "1, 2", "null, 1" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Actor
    public void actor1(LL_Result r) {
        r.r1 = x1;
        x1 = "2";
    }

    @Actor
    public void actor2() {
        x1 = "1";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        r.r2 = x1;
    }

}
