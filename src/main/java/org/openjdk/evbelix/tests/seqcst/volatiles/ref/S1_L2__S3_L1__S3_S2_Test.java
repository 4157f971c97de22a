/*
 * Three actor methods store to the three volatile String fields of one shared instance, and two of
 * them also load a field into a five-slot result. The arbiter then copies the final value of each
 * field into the remaining slots. The outcome list gives the eight combinations accepted as
 * sequentially consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@State
@Outcome(id = {"4, null, 4, 3, 2", "4, null, 4, 3, 1",
               "4, 3, 4, 3, 2",    "4, 3, 4, 3, 1",
               "null, null, 4, 3, 2", "null, null, 4, 3, 1",
               "null, 3, 4, 3, 2",    "null, 3, 4, 3, 1"
      },
      expect = Expect.ACCEPTABLE,
      desc = "Sequential consistency.")
public class S1_L2__S3_L1__S3_S2_Test {

    // The fields start as null, which is why null is an accepted value for r1 and r2.
    @Contended @jdk.internal.vm.annotation.Contended volatile String x1, x2, x3;

    @Actor
    public void actor1(LLLLL_Result r) {
        x1 = "4";
        r.r2 = x2;
    }

    @Actor
    public void actor2(LLLLL_Result r) {
        // Both this method and actor3 store to x3, so r5 ends as "2" or "1" depending on which
        // store lands last.
        x3 = "2";
        r.r1 = x1;
    }

    @Actor
    public void actor3() {
        x3 = "1";
        x2 = "3";
    }

    @Arbiter
    public void arbiter(LLLLL_Result r) {
        r.r3 = x1;
        r.r4 = x2;
        r.r5 = x3;
    }

}
