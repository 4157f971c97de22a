/*
 * actor1 reads x1, then x2, then x1 again, each in its own synchronized block on the instance.
 * Meanwhile actor2 and actor3 write 1 and 2 into x1, and actor4 writes 3 into x2. The arbiter
 * reads the final x1 and x2 after all actors. The outcomes tie actor1's two views of x1 to which
 * of the two x1 writes came last.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * Fields go r1 to r5 in order: actor1 fills r1, r2 and r3, and the arbiter reads x1 and x2 into r4
 * and r5 after every actor has run. r5 is always 3.
 */
@EvbeLixTest
@Outcome(id = {
        "0, 0, 0, 1, 3", "0, 0, 0, 2, 3", "0, 0, 1, 1, 3",
        "0, 0, 1, 2, 3", "0, 0, 2, 1, 3", "0, 0, 2, 2, 3",
        "0, 3, 0, 1, 3", "0, 3, 0, 2, 3", "0, 3, 1, 1, 3",
        "0, 3, 1, 2, 3", "0, 3, 2, 1, 3", "0, 3, 2, 2, 3",
        "1, 0, 1, 1, 3", "1, 0, 1, 2, 3", "1, 0, 2, 2, 3",
        "1, 3, 1, 1, 3", "1, 3, 1, 2, 3", "1, 3, 2, 2, 3",
        "2, 0, 1, 1, 3", "2, 0, 2, 1, 3", "2, 0, 2, 2, 3",
        "2, 3, 1, 1, 3", "2, 3, 2, 1, 3", "2, 3, 2, 2, 3"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L2_L1__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        // If r1 = 1 and r3 = 2, then 1 was written first and 2 later, so 2 is final: "1, _, 2"
        // appears only with r4 = 2. Likewise "2, _, 1" appears only with r4 = 1. When r1 = 0,
        // either final value fits.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            // Only actor4 writes x2, so this read is 0 or 3. It does not constrain the x1 reads
            // around it.
            r.r2 = x2;
        }
        synchronized (this) {
            r.r3 = x1;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 3;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
            r.r5 = x2;
        }
    }

}
