/*
 * Checks that three threads racing on two volatile ints stay sequentially consistent. Only actor1
 * writes x1, and it reads x1 first, so r2 is always 0 and the final x1 in r3 is always 3. r1 is 0
 * or 3, depending on whether actor2 read before or after actor1's write. r4 is whichever of x2 = 1
 * (actor2) or x2 = 2 (actor3) landed last.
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
                  "0, 0, 3, 1",
                  "3, 0, 3, 2",
                  "0, 0, 3, 2",
          },
          expect = Expect.ACCEPTABLE,
          desc = "Sequential consistency.")
@State
@EvbeLixTest
public class L1_S1__L1_S2__S2_Test {

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;

    @Actor
    public void actor1(IIII_Result r) {
        r.r2 = x1;
        x1 = 3;
    }

    @Actor
    public void actor2(IIII_Result r) {
        r.r1 = x1;
        x2 = 1;
    }

    @Actor
    public void actor3() {
        x2 = 2;
    }

    @Arbiter
    public void arbiter(IIII_Result r) {
        r.r3 = x1;
        r.r4 = x2;
    }

}
