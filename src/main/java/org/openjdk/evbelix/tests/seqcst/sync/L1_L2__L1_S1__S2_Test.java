/*
 * Three actors touch two int fields only inside synchronized(this): actor1 reads x1 and then x2
 * into r1 and r2, actor2 reads x1 into r3 before storing 2, and actor3 stores 1 to x2. The arbiter
 * then copies the final x1 and x2 into r4 and r5.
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

/**
 * We observe that only sequentially consistent scenarios are allowed.
 *
 */

@EvbeLixTest
@Outcome(id = {"0, 0, 0, 2, 1", "2, 1, 0, 2, 1", "2, 0, 0, 2, 1", "0, 1, 0, 2, 1"},
         expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__L1_S1__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    int x2;

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized(this){
            r.r1 = x1;
        }
        synchronized(this){
            r.r2 = x2;
        }
    }

    @Actor
    public void actor2(IIIII_Result r) {
        synchronized(this){
            // No other actor writes x1, so r3 is always 0 and the arbiter always sees 2 and 1.
            // Only r1 and r2 vary: if actor2 and actor3 both finish before actor1, the result is
            // 2, 1, 0, 2, 1.
            r.r3 = x1;
        }
        synchronized(this){
            x1 = 2;
        }
    }

    @Actor
    public void actor3() {
        synchronized(this){
            x2 = 1;
        }
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized(this){
            r.r4 = x1;
            r.r5 = x2;
        }
    }
}
