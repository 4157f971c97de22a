/*
 * Four actors write two volatile fields: actor1 stores 5 then 6 into x1, actor2 stores 3 then 4,
 * and actor3 and actor4 store 2 and 1 into x2. After all actors finish, the arbiter reads both
 * fields. Each actor's first store to x1 is followed by its own later store, so x1 can only end as
 * 4 or 6. x2 ends as 2 or 1.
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
        "4, 2", "6, 2",
        "4, 1", "6, 1"
        },
         expect = Expect.ACCEPTABLE,
         desc = "Sequential consistency."
)
@State
public class S1_S1__S1_S1__S2__S2_Test {
    // Both Contended annotations are given, so padding can apply under either annotation type.
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x1;
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile int x2;
    
    @Actor public void actor1() {
        x1 = 5;
        x1 = 6;
    }
    
    @Actor public void actor2() {
        x1 = 3;
        x1 = 4;
    }
    
    @Actor public void actor3() {
        x2 = 2;
    }
    
    @Actor public void actor4() {
        x2 = 1;
    }
    
    @Arbiter public void arbiter(II_Result r) {
        r.r1 = x1;
        r.r2 = x2;
    }
}
