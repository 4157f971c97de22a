/*
 * Four actors write x1 under the monitor on this. actor3 writes 3 then 4, and actor4 writes 5 then
 * 6. The arbiter never sees 3 or 5, since each is followed by the same actor's next write, so the
 * final x1 is 1, 2, 4 or 6.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.I_Result;

import sun.misc.Contended;

/**
 * The arbiter reads x1 into r1 after every actor has run.
 */
@EvbeLixTest
@Outcome(id = {
        "1", "2", "4", "6"
        },
        expect = Expect.ACCEPTABLE,
        desc = "Sequential consistency.")
@State
public class S1__S1__S1_S1__S1_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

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
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            x1 = 4;
        }
    }

    // Another thread's write may fall between 5 and 6, but 6 still replaces it.
    @Actor
    public void actor4() {
        synchronized (this) {
            x1 = 5;
        }
        synchronized (this) {
            x1 = 6;
        }
    }

    @Arbiter
    public void arbiter(I_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
    }

}
