/*
 * Three actors write and read three contended int fields, each access in its own
 * synchronized(this) block, and an arbiter then snapshots all three under the same lock into an
 * IIII_Result. actor1 also records x1 before its writes, giving four result slots.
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
 * For example 4, 4, 3, 1: actor2 writes x2=2 then x1=4, actor1 reads 4, sets x2=3 and x3=5, and
 * actor3's x3=1 lands last.
 */
@EvbeLixTest
@Outcome(id = {"4, 4, 3, 1", "0, 4, 2, 1", "0, 4, 3, 1",
               "4, 4, 3, 5", "0, 4, 2, 5", "0, 4, 3, 5"},
         expect = Expect.ACCEPTABLE,
         desc="Sequential consistency.")
@State
public class L1_S2_S3__S2_S1__S3_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x1;
    @Contended @jdk.internal.vm.annotation.Contended int x2;
    @Contended @jdk.internal.vm.annotation.Contended int x3;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) { r.r1 = x1; }
        synchronized (this) { x2 = 3; }
        synchronized (this) { x3 = 5; }
    }

    @Actor
    public void actor2() {
        synchronized (this) { x2 = 2; }
        synchronized (this) { x1 = 4; }
    }

    @Actor
    public void actor3() {
        synchronized (this) { x3 = 1; }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r2 = x1;
            r.r3 = x2;
            r.r4 = x3;
        }
    }

}
