/*
 * Stress test on one int, x1, that every actor touches only while holding this object's monitor:
 * actor1 reads it twice into r2 and r3, actor2 reads it into r1 and then writes 1, actor3 writes
 * 2, and the arbiter reads the final value into r4. The listed r1, r2, r3, r4 tuples are the
 * accepted outcomes.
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
@Outcome(id = {
        "0, 2, 2, 2", "2, 0, 0, 1", "2, 1, 1, 1", "2, 0, 1, 1",
        "0, 0, 0, 1", "2, 0, 2, 1", "0, 1, 1, 1", "0, 0, 1, 1",
        "2, 2, 1, 1", "0, 0, 2, 1", "2, 2, 2, 1", "0, 0, 0, 2",
        "0, 1, 1, 2", "0, 2, 1, 1", "0, 0, 1, 2", "0, 1, 2, 2",
        "0, 2, 2, 1", "0, 0, 2, 2"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class L1_L1__L1_S1__S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(IIII_Result res) {
        synchronized (this) {
            res.r2 = x1;
        }
        // A second, separate block lets another actor's write fall between the two reads, e.g. r2
        // = 0 and then r3 = 2.
        synchronized (this) {
            res.r3 = x1;
        }
    }

    @Actor
    public void actor2(IIII_Result res) {
        synchronized (this) {
            res.r1 = x1;
        }
        // The read comes before this write, so r1 can only be 0 or 2.
        synchronized (this) {
            x1 = 1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Arbiter
    public void arbiter(IIII_Result res) {
        synchronized (this) {
            res.r4 = x1;
        }
    }

}
