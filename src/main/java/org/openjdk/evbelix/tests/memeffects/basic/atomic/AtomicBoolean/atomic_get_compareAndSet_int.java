/*
 * A plain int store guarded by an AtomicBoolean flag. actor1 writes 42 to a, then flips g from
 * false to true with compareAndSet. actor2 reads g and then a into a ZI_Result. Per the outcomes,
 * a reader that sees true must also see 42.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZI_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
   @Outcome(id = "false, 0",  expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
   @Outcome(id = "false, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
   @Outcome(id = "true, 42",  expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
   @Outcome(id = "true, 0",   expect = Expect.FORBIDDEN,  desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_get_compareAndSet_int {
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicBoolean g = new AtomicBoolean();
    
    @Contended
    @jdk.internal.vm.annotation.Contended
    public int a;

    @Actor
    public void actor1() {
        a = 42;
        g.compareAndSet(false, true);
    }

    @Actor
    public void actor2(ZI_Result r) {
        // g is read before a. Reading them the other way round would allow "true, 0" without any
        // ordering failure.
        r.r1 = g.get();
        r.r2 = a;
    }
}
