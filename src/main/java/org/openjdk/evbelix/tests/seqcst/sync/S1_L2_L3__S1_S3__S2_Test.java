/*
 * Races three threads on three int fields of one shared instance, each single access in its own
 * block synchronized on that instance: actor1 writes x1 then reads x2 and x3, actor2 writes x1
 * then x3, actor3 writes x2, and the arbiter reads all three.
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
 * The accepted outcomes are every mix of r1 in {0, 4}, r2 in {0, 2} and r3 in {1, 3}, with r4 = 4
 * and r5 = 2, because x2 and x3 each have only one writer.
 */
@EvbeLixTest
@Outcome(id = {"4, 0, 1, 4, 2", "4, 2, 1, 4, 2", "4, 0, 3, 4, 2", "0, 0, 1, 4, 2", "4, 2, 3, 4, 2", "0, 2, 1, 4, 2",
        "0, 0, 3, 4, 2", "0, 2, 3, 4, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S1_S3__S2_Test {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x3;

    @Actor
    public void actor1(IIIII_Result result) {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            result.r1 = x2;
        }
        synchronized (this) {
            result.r2 = x3;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x3 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 4;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result result) {
        synchronized (this) {
            result.r3 = x1;
            result.r4 = x2;
            result.r5 = x3;
        }
    }
}
