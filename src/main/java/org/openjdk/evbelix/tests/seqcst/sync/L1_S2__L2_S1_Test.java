/*
 * Each actor reads one shared field under the instance lock and then writes the other in a
 * separate locked block: actor1 reads x1 and sets x2 to 1, and actor2 reads x2 and sets x1 to 2.
 * The arbiter ends with r3 of 2 and r4 of 1. An r1, r2 of 2, 1 is not listed, because each read
 * comes before its own actor's write, so the two reads cannot both see the other actor's write.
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
@State
@Outcome(id = {"2, 0, 2, 1", "0, 1, 2, 1", "0, 0, 2, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class L1_S2__L2_S1_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            x2 = 1;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            x1 = 2;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
        }
    }

}
