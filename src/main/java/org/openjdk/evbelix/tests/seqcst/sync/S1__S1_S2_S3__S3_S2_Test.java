/*
 * Three actors write three fields under the instance lock, with actor2 writing x2 then x3 and
 * actor3 writing x3 then x2. Every lock order leaves x1 as 1 or 2, and (x2, x3) as (3, 4), (6, 4)
 * or (6, 5).
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

/**
 * The arbiter reads x1, x2 and x3 into r1, r2 and r3 after every actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "1, 3, 4", "1, 6, 4", "1, 6, 5", "2, 3, 4",
        "2, 6, 4", "2, 6, 5"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1__S1_S2_S3__S3_S2_Test {

    // Each field carries both Contended annotations so that the three are padded apart.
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
    public void actor1() {
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 2;
        }
        synchronized (this) {
            x2 = 3;
        }
        synchronized (this) {
            // x2 = 3 with x3 = 5 would need actor3's x2 = 6 before x2 = 3 and this block before x3
            // = 5; the two program orders then form a cycle, so that pair is never listed.
            x3 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x3 = 5;
        }
        synchronized (this) {
            x2 = 6;
        }
    }

    @Arbiter
    public void arbiter(III_Result r) {
        synchronized (this) {
            r.r1 = x1;
            r.r2 = x2;
            r.r3 = x3;
        }
    }

}
