/*
 * Defines a state in which three actors write x1 under one monitor and the arbiter reads it into
 * r1, accepting 2, 4 or 5 as the last write. actor3's values 1 and 3 are never final, because the
 * same thread always writes 5 afterwards. A final 5 means actor3's last block ran after actor1 and
 * actor2, while 2 or 4 means actor1 or actor2 wrote last.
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

@EvbeLixTest
@Outcome(id = {"2", "5", "4"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1__S1__S1_S1_S1_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1() {
        synchronized (this) {
            x1 = 2;
        }
    }

    @Actor
    public void actor2() {
        synchronized (this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x1 = 1;
        }
        synchronized (this) {
            x1 = 3;
        }
        synchronized (this) {
            x1 = 5;
        }
    }

    @Arbiter
    public void arbiter(I_Result r) {
        synchronized (this) {
            r.r1 = x1;
        }
    }

}
