/*
 * Runs a two-actor memory-ordering check: actor1 stores 1 into the byte and then swaps the guard
 * from 0 to 42, while actor2 tries to swap it back from 42 to 0 and then reads the byte. A
 * successful swap by actor2 while it still reads 0 is forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "42, 1", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_compareAndSet_compareAndSet_byte {

    // Both fields carry the contention annotations, which ask the JVM to pad them apart so they do
    // not share a cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicInteger g = new AtomicInteger();

    @Contended
    @jdk.internal.vm.annotation.Contended
    public byte a;

    @Actor
    public void actor1() {
        a = 1;
        // Succeeds only while the guard still holds 0, its value in a freshly built state object.
        g.compareAndSet(0, 42);
    }

    @Actor
    public void actor2(IB_Result r) {
        // A successful exchange proves actor1's exchange was seen and records 42; a failed one,
        // for example before actor1 ran, records 0.
        r.r1 = g.compareAndSet(42, 0) ? 42 : 0;
        r.r2 = a;
    }

}
