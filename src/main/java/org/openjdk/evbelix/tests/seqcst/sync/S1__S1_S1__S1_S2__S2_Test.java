/*
 * Two fields are written under the instance lock by four actors, with actor3 writing x1 and then
 * x2. Final x1 is 1, 3 or 4 and final x2 is 5 or 6, and each of the six pairs is a possible
 * last-write combination.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

/**
 * The arbiter reads x1 and x2 into r1 and r2 after every actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "1, 5", "1, 6", "3, 5", "3, 6",
        "4, 5", "4, 6"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1__S1_S1__S1_S2__S2_Test {

    // Both Contended annotations request padding around this field, keeping it apart from x2.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        // Example: "4, 6" needs actor1 and actor2 to finish before this block, and actor4 to run
        // after actor3's x2 = 5.
        synchronized (this) {
            x1 = 4;
        }
        synchronized (this) {
            x2 = 5;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 6;
        }
    }

    @Arbiter
    public void arbiter(II_Result r) {
        synchronized (this) {
            r.r1 = x1;
            r.r2 = x2;
        }
    }

}
