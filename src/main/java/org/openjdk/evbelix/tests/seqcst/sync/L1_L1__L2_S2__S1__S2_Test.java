/*
 * Four actors share two padded int fields and touch them only inside synchronized blocks on the
 * test instance. The arbiter then reads both fields under the same lock into r4 and r5. Actor1
 * reads x1 twice, actor2 reads x2 and then stores 2, actor3 stores 3 to x1, and actor4 stores 1 to
 * x2. In "0, 0, 3, 3, 1", actor2 read x2 before either store, and actor4's store came last.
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
@Outcome(id = {"1, 0, 3, 3, 2", "0, 3, 3, 3, 2", "1, 3, 3, 3, 2", "0, 0, 3, 3, 1", "0, 3, 3, 3, 1", "0, 0, 0, 3, 2", "1, 0, 0, 3, 2", "0, 0, 0, 3, 1", "0, 0, 3, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L2_S2__S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        // The two reads take the lock separately, so actor3 can store between them; that is how r2
        // = 0 with r3 = 3 arises.
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            r.r3 = x1;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x2;
        }
        synchronized (this) {
            x2 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor4() {
        synchronized (this) {
            x2 = 1;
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
