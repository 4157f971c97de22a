/*
 * Tests whether a plain byte write made before an AtomicInteger getAndSet is visible to a thread
 * that reads the atomic and then the byte. Actor1 writes a = 1 and then sets the guard g to 42;
 * actor2 reads g and then a into an IB_Result. Seeing 42 with a still 0 is the one forbidden
 * outcome.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IB_Result;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "42, 1", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_get_getAndSet_byte {
    // Both fields carry Contended so that the guard and the data sit apart in memory, avoiding
    // shared cache lines.
    @jdk.internal.vm.annotation.Contended @sun.misc.Contended
    final AtomicInteger g = new AtomicInteger();

    @jdk.internal.vm.annotation.Contended @sun.misc.Contended
    public byte a;

    @Actor
    public void actor1() {
        a = 1;
        g.getAndSet(42);
    }

    @Actor
    public void actor2(IB_Result r) {
        // The only value ever stored into g is 42, so r1 is 0 for an unset guard and 42 for any
        // set one.
        r.r1 = g.get() == 0 ? 0 : 42;
        r.r2 = a;
    }
}
