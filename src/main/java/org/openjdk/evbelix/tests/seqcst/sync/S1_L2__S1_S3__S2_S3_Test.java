/*
 * Three actors write x1, x2 and x3 under the instance lock, actor1 also reads x2 into r1, and the
 * arbiter reads the final values into r2 to r4 under the same lock.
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
 * Only actor3 writes x2, so r3 is always 1; x1 ends as 3 or 4 and x3 as 2 or 5 by lock order, and
 * r1 is 0 or 1, giving the eight listed tuples.
 */
@EvbeLixTest
@Outcome(id = {"0, 3, 1, 2", "1, 3, 1, 2", "0, 4, 1, 2", "1, 4, 1, 2",
        "0, 3, 1, 5", "1, 3, 1, 5", "0, 4, 1, 5", "1, 4, 1, 5"},
        expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2__S1_S3__S2_S3_Test {

    // Contended asks the VM to pad each field apart from the others.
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
    public void actor1(IIII_Result r) {
        synchronized (this) {
            x1 = 4;
        }
        synchronized (this) {
            r.r1 = x2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            x3 = 5;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 1;
        }
        synchronized (this) {
            x3 = 2;
        }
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
