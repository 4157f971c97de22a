/*
 * Three actors write string references into two volatile fields, x1 and x2, in different orders.
 * After all actors have run, the arbiter copies the final x1 and x2 into r1 and r2. The @Outcome
 * lists the final pairs that are graded acceptable.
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

@EvbeLixTest
@State
@Outcome(id = {"2, 1", "5, 1", "3, 4", "2, 4", "5, 4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class S1__S1_S2__S2_S1_Test {

    // Both Contended annotations are present so that each field is padded apart from its
    // neighbours, whichever annotation the running JDK honours.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile String x2;

    @Actor
    public void actor1() {
        x1 = "5";
    }

    @Actor
    public void actor2() {
        x1 = "3";
        x2 = "4";
    }

    @Actor
    public void actor3() {
        x2 = "1";
        x1 = "2";
    }

    @Arbiter
    public void arbiter(LL_Result r) {
        // Reads x1 before x2; the arbiter runs after the actors, so both reads see each field's
        // final value.
        r.r1 = x1;
        r.r2 = x2;
    }

}
