/*
 * Two actors each load the volatile x1 twice while two others store 1 and 2 to it once, and the
 * arbiter reads the final value. Every access is volatile, so the loads and stores form one total
 * order that respects each thread's program order. Both readers must therefore see the two stores
 * happen in the same order.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * r1 and r2 are actor1's loads and r3 and r4 are actor2's loads, in program order. The arbiter runs
 * after all actors, so r5 is the last value stored to x1.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 0, 1", "0, 0, 0, 0, 2", "0, 0, 0, 1, 1", "0, 0, 0, 1, 2", "0, 0, 0, 2, 1",
               "0, 0, 0, 2, 2", "0, 0, 1, 1, 1", "0, 0, 1, 1, 2", "0, 0, 1, 2, 2", "0, 0, 2, 1, 1",
               "0, 0, 2, 2, 1", "0, 0, 2, 2, 2", "0, 1, 0, 0, 1", "0, 1, 0, 0, 2", "0, 1, 0, 1, 1",
               "0, 1, 0, 1, 2", "0, 1, 0, 2, 1", "0, 1, 0, 2, 2", "0, 1, 1, 1, 1", "0, 1, 1, 1, 2",
               "0, 1, 1, 2, 2", "0, 1, 2, 1, 1", "0, 1, 2, 2, 1", "0, 1, 2, 2, 2", "0, 2, 0, 0, 1",
               "0, 2, 0, 0, 2", "0, 2, 0, 1, 1", "0, 2, 0, 1, 2", "0, 2, 0, 2, 1", "0, 2, 0, 2, 2",
               "0, 2, 1, 1, 1", "0, 2, 1, 1, 2", "0, 2, 1, 2, 2", "0, 2, 2, 1, 1", "0, 2, 2, 2, 1",
               "0, 2, 2, 2, 2", "1, 1, 0, 0, 1", "1, 1, 0, 0, 2", "1, 1, 0, 1, 1", "1, 1, 0, 1, 2",
               "1, 1, 0, 2, 1", "1, 1, 0, 2, 2", "1, 1, 1, 1, 1", "1, 1, 1, 1, 2", "1, 1, 1, 2, 2",
               "1, 1, 2, 1, 1", "1, 1, 2, 2, 1", "1, 1, 2, 2, 2", "1, 2, 0, 0, 2", "1, 2, 0, 1, 2",
               "1, 2, 0, 2, 2", "1, 2, 1, 1, 2", "1, 2, 1, 2, 2", "1, 2, 2, 2, 2", "2, 1, 0, 0, 1",
               "2, 1, 0, 1, 1", "2, 1, 0, 2, 1", "2, 1, 1, 1, 1", "2, 1, 2, 1, 1", "2, 1, 2, 2, 1",
               "2, 2, 0, 0, 1", "2, 2, 0, 0, 2", "2, 2, 0, 1, 1", "2, 2, 0, 1, 2", "2, 2, 0, 2, 1",
               "2, 2, 0, 2, 2", "2, 2, 1, 1, 1", "2, 2, 1, 1, 2", "2, 2, 1, 2, 2", "2, 2, 2, 1, 1",
               "2, 2, 2, 2, 1", "2, 2, 2, 2, 2"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L1_L1__S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;

    // Seeing 1 then 2 here fixes store 1 before store 2 for everyone, so r5 must be 2; seeing 2
    // then 1 forces r5 to be 1.
    @Actor
    public void actor1(IIIII_Result r) {
        r.r1 = x1;
        r.r2 = x1;
    }

    // This reader cannot disagree with actor1 on the order of the stores. If r1, r2 is 1, 2, then
    // r3, r4 cannot be 2, 1, which is why "1, 2, 2, 1, x" never occurs. Whatever either reader
    // sees in sequence, r5 must equal the later store.
    @Actor
    public void actor2(IIIII_Result r) {
        r.r3 = x1;
        r.r4 = x1;
    }

    @Actor
    public void actor3() {
        x1 = 1;
    }

    @Actor
    public void actor4() {
        x1 = 2;
    }

    // r5 is the later of the two stores: with "0, 0, 0, 0" either can be last, and with r1, r2 of
    // 2, 1 it must be 1.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        r.r5 = x1;
    }

}
