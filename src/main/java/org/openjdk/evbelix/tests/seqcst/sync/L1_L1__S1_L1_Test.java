/*
 * Two actors share one padded int, and each access takes its own synchronized section on the
 * instance. Actor1 reads x1 twice into r1 and r2, actor2 stores 1 and reads it back into r3, and
 * the arbiter records the final value in r4. In "0, 1, 1, 1", actor1's first read came before the
 * store and its second read came after it.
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
@Outcome(id = {"0, 1, 1, 1", "0, 0, 1, 1", "1, 1, 1, 1"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1_L1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(IIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x1;
        }
    }

    @Actor
    public void actor2(IIII_Result r) {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            r.r3 = x1;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        synchronized (this) {
            r.r4 = x1;
        }
    }

}
