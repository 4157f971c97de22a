/*
 * Three actors write two volatile fields: actor1 stores 3 then 5 into x1, actor2 stores 1 into x1
 * and then 2 into x2, and actor3 stores 4 into x2. The arbiter reads both fields after the actors
 * finish. The value 3 is always overwritten by actor1's own later store, so x1 ends as 1 or 5. x2
 * ends as 2 or 4.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {
        "1, 2", "5, 2",
        "1, 4", "5, 4"
        },
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency."
)
@State
public class S1_S1__S1_S2__S2_Test {
    // Both Contended annotations are given, so padding can apply under either annotation type.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;
    
    @Actor public void actor1() {
        x1 = 3;
        x1 = 5;
    }
    
    @Actor public void actor2() {
        x1 = 1;
        x2 = 2;
    }
    
    @Actor public void actor3() {
        x2 = 4;
    }
    
    @Arbiter public void arbiter(II_Result r) {
        r.r1 = x1;
        r.r2 = x2;
    }
}
