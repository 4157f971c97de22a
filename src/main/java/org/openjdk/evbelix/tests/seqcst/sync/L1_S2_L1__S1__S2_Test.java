/*
 * Checks locked read and write interleavings with three actors: actor1 reads x1, writes 2 to x2
 * and rereads x1 in separate synchronized(this) blocks, actor2 writes 3 to x1, actor3 writes 1 to
 * x2, and the arbiter reads both fields under the lock.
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

/**
 * x1 only moves from 0 to 3, so r3 is always 3 and r1 = 3 forces r2 = 3; r4 is 1 or 2 depending on
 * whether actor3's block ran after or before actor1's write, giving the six listed tuples.
 */
@EvbeLixTest
@Outcome(id = {
                     "0, 3, 3, 2",
                "0, 0, 3, 1", "3, 3, 3, 1", "0, 3, 3, 1",
        "0, 0, 3, 2", "3, 3, 3, 2"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_L1__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized(this) {
            r.r1 = x1;
        }
        synchronized(this) {
            x2 = 2;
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
