/*
 * Defines a test state whose single int x1 is read twice and then set to 3 by actor1, and set to 1
 * by actor2 and to 2 by actor3. Every access, including the arbiter's final read into r3, is its
 * own synchronized block on the same object. The listed outcomes are the r1, r2, r3 triples
 * accepted as sequentially consistent.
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

@EvbeLixTest
@Outcome(id = {"0, 0, 2", "1, 1, 2", "0, 2, 3", "1, 2, 3", "2, 1, 3", "0, 0, 1", "2, 2, 1", "0, 1, 3", "0, 0, 3", "0, 1, 2", "0, 2, 1", "1, 1, 3", "2, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1_S1__S1__S1_Test {

    // Marked contended under both annotation packages.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Actor
    public void actor1(III_Result r) {
        // Three separate locked sections let other actors' writes land between the two reads and
        // before the write of 3.
        synchronized (this) {
            r.r1 = x1;
        }
        synchronized (this) {
            r.r2 = x1;
        }
        synchronized (this) {
            x1 = 3;
        }
    }

    @Actor
    public void actor2() {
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
    public void arbiter(III_Result r) {
        // The arbiter also locks, so r3 is the value left after every actor has finished.
        synchronized (this) {
            r.r3 = x1;
        }
    }

}
