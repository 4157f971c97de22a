/*
 * Holds three contended int fields written and read by three actors, each access in its own
 * synchronized(this) block. Every access is therefore ordered by the object's monitor, but actors
 * can interleave between blocks. The arbiter reads all three fields under a single lock after the
 * actors finish, and the Outcome annotation lists the six accepted results.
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
@Outcome(id = {"0, 1, 2, 1, 3", "3, 0, 2, 1, 3", "0, 0, 2, 1, 3",
               "0, 1, 4, 1, 3", "3, 0, 4, 1, 3", "0, 0, 4, 1, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L3_S2__S1__S1_L2_S3_Test {

    @Contended @jdk.internal.vm.annotation.Contended int x3; 
    @Contended @jdk.internal.vm.annotation.Contended int x2; 
    @Contended @jdk.internal.vm.annotation.Contended int x1; 

    @Actor
    public void actor1(IIIII_Result r) {
        synchronized(this) { r.r1 = x3; } // L
        synchronized(this) { x2 = 1; } // S
    }

    @Actor
    public void actor2() {
        synchronized(this) { x1 = 4; } // S
    }

    // The separate blocks let the other actors run between these steps. So r2 may read x2 before
    // or after actor1 stores 1, and x1 can end as 2 or 4.
    @Actor
    public void actor3(IIIII_Result r) {
        synchronized(this) { x1 = 2; } // S
        synchronized(this) { r.r2 = x2; } // L
        synchronized(this) { x3 = 3; } // S
    }

    @Arbiter
    public void arbiter(IIIII_Result r) {
        synchronized(this) {
            r.r3 = x1; // L
            r.r4 = x2; // L
            r.r5 = x3; // L
        }
    }

}
