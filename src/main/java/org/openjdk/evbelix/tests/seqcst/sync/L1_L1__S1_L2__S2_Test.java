/*
 * Three actors share two padded ints, each access in its own synchronized section. Actor1 reads x1
 * twice into r1 and r2, actor2 stores 1 to x1 and then reads x2 into r3, and actor3 stores 2 to
 * x2; the arbiter records both final values. In "1, 1, 0, 1, 2", actor1 read after actor2's store,
 * while actor2 read x2 before actor3 stored.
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

@EvbeLixTest
@Outcome(id = {"0, 1, 0, 1, 2", "0, 0, 0, 1, 2", "1, 1, 0, 1, 2", "0, 1, 2, 1, 2", "0, 0, 2, 1, 2", "1, 1, 2, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1_L2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x1;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            x1 = 1;
        }
        // This read takes a new lock section after the store to x1, so actor3's store may land
        // before or after it; that is why r3 is 0 or 2.
        synchronized (this) {
            r.r3 = x2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 2;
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
