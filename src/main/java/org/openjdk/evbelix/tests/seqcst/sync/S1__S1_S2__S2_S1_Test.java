/*
 * Three actors write x1 and x2, each write inside a block synchronized on the test instance, and
 * the arbiter reads both under the same monitor. The listed outcomes are accepted; for example,
 * running actor3, then actor2, then actor1 leaves x1 = 4 and x2 = 3, giving "4, 3".
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

@EvbeLixTest
@State
@Outcome(id = {
        "2, 3",
        "5, 3", "4, 3",
        "5, 1", "4, 1"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
public class S1__S1_S2__S2_S1_Test {

    // @Contended asks the JVM to pad each field apart from its neighbours, so the two fields do
    // not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1() {
        synchronized(this) {
            x1 = 4;
        }
    }

    @Actor
    public void actor2() {
        // The two writes sit in separate synchronized blocks, so another actor's block can run
        // between them.
        synchronized(this) {
            x1 = 2;
        }
        synchronized(this) {
            x2 = 3;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x2 = 1;
        }
        synchronized(this) {
            x1 = 5;
        }
    }

    @Arbiter
    public void arbiter(II_Result r) {
        synchronized(this) {
            r.r1 = x1;
            r.r2 = x2;
        }
    }
}
