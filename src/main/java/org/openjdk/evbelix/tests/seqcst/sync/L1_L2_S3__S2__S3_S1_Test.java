/*
 * Holds three padded ints that actors change only inside synchronized(this) blocks. actor1 reads
 * x1 and x2 into r1 and r2, then stores 4 to x3. actor2 stores 2 to x2, and actor3 stores 1 to x3
 * and then 3 to x1. The arbiter reads all three into r3..r5 after the actors finish, so r3 and r4
 * are always 3 and 2.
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
@Outcome(id = {
        "0, 0, 3, 2, 1",
        "0, 2, 3, 2, 1",
        "3, 0, 3, 2, 4",
        "0, 0, 3, 2, 4",
        "3, 2, 3, 2, 4",
        "0, 2, 3, 2, 4"},
            expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2_S3__S2__S3_S1_Test {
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
    public void actor1(IIIII_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x2;
        }
        synchronized (this) {
            x3 = 4;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x2 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 1;
        }
        synchronized (this) {
            x1 = 3;
        }
    }

    // Each accepted tuple with r1 equal to 3 has r5 equal to 4: seeing x1=3 means actor3's x3=1
    // came before actor1's x3=4.
    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized (this) {
            r.r3 = x1;
            r.r4 = x2;
            r.r5 = x3;
        }
    }
}
