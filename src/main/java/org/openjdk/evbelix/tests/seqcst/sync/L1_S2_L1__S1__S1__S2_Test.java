/*
 * Checks that actors touching two fields only inside synchronized(this) blocks on one shared
 * instance give result tuples that some single order of those blocks can produce. actor1 reads x1,
 * writes 4 to x2 and rereads x1 in three separate blocks, while actor2, actor3 and actor4 each
 * make one write. The arbiter then copies the final x1 and x2 into r3 and r4.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
                        "2, 3, 3, 1",
                "0, 0, 3, 1", "2, 2, 3, 1", "3, 3, 3, 1",
        "0, 0, 2, 1", "0, 3, 3, 1", "3, 3, 2, 1", "2, 2, 2, 1",
        "0, 3, 2, 1", "0, 2, 3, 1", "3, 2, 2, 1", "2, 3, 3, 4",
        "0, 2, 2, 1",
        "0, 0, 3, 4", "2, 2, 3, 4", "3, 3, 3, 4",
        "0, 3, 3, 4",
        "0, 0, 2, 4", "3, 3, 2, 4", "2, 2, 2, 4",
        "0, 3, 2, 4", "0, 2, 3, 4", "3, 2, 2, 4",
        "0, 2, 2, 4",
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L1__S1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    // Once x1 is nonzero it never returns to 0, so r1 = 2 with r2 = 3 means actor3's 2 landed
    // before actor2's 3, leaving x1 at 3; that is why 2, 3, 3 is listed and 2, 3, 2 is not.
    @Actor
    public void actor1(IIII_Result r) {
        synchronized(this) {
            r.r1 = x1;
        }
        synchronized(this) {
            x2 = 4;
        }
        synchronized(this) {
            r.r2 = x1;
        }
    }

    @Actor
    public void actor2() {
        synchronized(this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor4() {
        synchronized(this) {
            x2 = 1;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized(this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }

}
