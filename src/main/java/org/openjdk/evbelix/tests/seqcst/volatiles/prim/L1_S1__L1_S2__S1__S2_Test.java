/*
 * Checks that four threads racing on two volatile ints give only sequentially consistent results.
 * actor1 reads x1 into r2, then writes 4; actor2 reads x1 into r1, then writes x2 = 2; actor3
 * writes x1 = 3; actor4 writes x2 = 1. The arbiter then stores the final x1 and x2 in r3 and r4.
 * So r3 is 3 or 4, and r4 is 1 or 2. For example, "3, 0, 4, 2" means actor2 saw actor3's write,
 * actor1 read x1 before any write, and actor1's and actor2's writes came last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

@Outcome(id = {
                  "3, 0, 3, 1",
                  "4, 0, 4, 1",
                  "3, 0, 4, 2",

                  "0, 0, 3, 1",
                  "0, 0, 4, 2",

                  "4, 3, 4, 1",
                  "3, 3, 4, 2",
                  "0, 3, 4, 2",

                  "3, 0, 4, 1",
                  "0, 0, 4, 1",
                  "3, 3, 4, 1",
                  "0, 3, 4, 1",

                  "4, 0, 3, 2",
                  "4, 0, 3, 1",
                  "3, 0, 3, 2",
                  "4, 0, 4, 2",
                  "0, 0, 3, 2",
                  "4, 3, 4, 2",
          },
          expect = Expect.ACCEPTABLE,
          desc = "Sequential consistency.")
@State
@EvbeLixTest
public class L1_S1__L1_S2__S1__S2_Test {

    // Both Contended annotations ask the JVM to pad the field, so that x1 and x2 sit on separate
    // cache lines.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r2 = x1;
        x1 = 4;
    }

    @Actor
    public void actor2(IIII_Result r) {
        r.r1 = x1;
        x2 = 2;
    }

    @Actor
    public void actor3() {
        x1 = 3;
    }

    @Actor
    public void actor4() {
        x2 = 1;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
