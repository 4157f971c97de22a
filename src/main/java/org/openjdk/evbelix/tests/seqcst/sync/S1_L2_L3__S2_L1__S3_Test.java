/*
 * Three actors each write one of x1, x2 or x3 in its own synchronized(this) block, and actor1 and
 * actor2 then read the other fields in later, separate blocks on the same lock. After the actors,
 * the arbiter reads all three fields. The listed outcomes are those that some sequential order of
 * these lock blocks can produce, and every one of them ends with the final reads 1, 2, 3.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"2, 0, 0, 1, 2, 3", "2, 0, 1, 1, 2, 3", "2, 3, 0, 1, 2, 3", "2, 3, 1, 1, 2, 3", "0, 0, 1, 1, 2, 3", "0, 3, 1, 1, 2, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2_L1__S3_Test {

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
    public void actor1(IIIIII_Result r) {
        // Each access gets its own lock hold, so blocks from the other actors can fall between
        // this write and the two reads that follow.
        synchronized(this) {
            x1 = 1;
        } synchronized(this) {
            r.r1 = x2;
        } synchronized(this) {
            r.r2 = x3;
        }
    }

    @Actor
    public void actor2(IIIIII_Result r) {
        synchronized(this) {
            x2 = 2;
        } synchronized(this) {
            r.r3 = x1;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this) {
            x3 = 3;
        }
    }

    // Reads all three fields in one lock hold, so the three values come from a single moment after
    // the actors' writes.
    @Arbiter
    public void arbiter(IIIIII_Result r) {
        synchronized(this) {
            r.r4 = x1;
            r.r5 = x2;
            r.r6 = x3;
        }
    }
}
