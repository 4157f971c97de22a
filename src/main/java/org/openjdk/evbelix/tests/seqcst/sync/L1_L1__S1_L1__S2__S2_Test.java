/*
 * Four actors share two padded ints, each access inside its own synchronized section, and the
 * arbiter records both final values. Actor2 is the only writer of x1; it stores 3 and reads back
 * into r1, so r1 is 3 in every listed outcome. Actor1 reads x1 twice, and actors 3 and 4 store 2
 * and 1 to x2. In the final tuples, r5 shows which of those two stores came last.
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
@Outcome(id = {"3, 0, 3, 3, 1", "3, 3, 3, 3, 1", "3, 0, 0, 3, 2", "3, 0, 0, 3, 1", "3, 0, 3, 3, 2", "3, 3, 3, 3, 2"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1_L1__S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        // Separate lock sections let actor2's store fall between the two reads, giving r2 = 0, r3
        // = 3.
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
            x1 = 3;
        }
        synchronized (this) {
            r.r1 = x1;
        }
    }

    @Actor
    public void actor3() {
        synchronized (this) {
            x2 = 2;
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
