/*
 * Defines a three-thread sequential-consistency check on three volatile String fields. actor1
 * reads x1, then writes x2 and x3; actor2 writes x1, then x2; actor3 writes x3; the arbiter reads
 * all three after the actors. Only actor2 writes x1, so once actor2 has run, r2 is "2". The eight
 * listed outcomes are every mix of r1 in {null, 2}, r3 in {3, 4} and r4 in {1, 5}.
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

@EvbeLixTest
@State
@Outcome(id = "2, 2, 3, 1", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 2, 3, 1", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "2, 2, 3, 5", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "2, 2, 4, 1", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 2, 3, 5", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 2, 4, 1", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "2, 2, 4, 5", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@Outcome(id = "null, 2, 4, 5", expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2_S3__S1_S2__S3_Test {
    /**
     * Each field starts null, and the runner resets them to null between passes, so r1 can read
     * null on any pass. Both Contended annotations ask the JVM to pad each field onto its own
     * cache line.
     */
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x2;
    @Contended @jdk.internal.vm.annotation.Contended volatile String x3;

    @Actor
    public void actor1(LLLL_Result r) {
        r.r1 = x1;
        x2 = "4";
        x3 = "5";
    }

    @Actor
    public void actor2() {
        x1 = "2";
        x2 = "3";
    }

    @Actor
    public void actor3() {
        x3 = "1";
    }

    @Arbiter
    public void arbiter(LLLL_Result r) {
        r.r2 = x1;
        r.r3 = x2;
        r.r4 = x3;
    }

}
