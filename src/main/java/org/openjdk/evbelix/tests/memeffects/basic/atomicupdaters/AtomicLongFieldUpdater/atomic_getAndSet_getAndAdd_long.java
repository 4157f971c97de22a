/*
 * Two actors race on one object. actor1 writes plain field a and then adds 42 to volatile field v
 * through an AtomicLongFieldUpdater. actor2 swaps v to 42, records whether the old value was
 * nonzero as r1, and then reads a as r2. Seeing actor1's add in the swap but a still 0 is the
 * outcome marked forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJ_Result;

import sun.misc.Contended;

import static org.openjdk.evbelix.annotations.Expect.*;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "0, 0",  expect = ACCEPTABLE, desc = "Seeing default guard, can see any value"),
    @Outcome(id = "0, 42", expect = ACCEPTABLE, desc = "Seeing default guard, can see any value"),
    @Outcome(id = "42, 42", expect = ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
    @Outcome(id = "42, 0", expect = FORBIDDEN, desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_getAndSet_getAndAdd_long {
    // AtomicLongFieldUpdater.newUpdater needs a volatile long field with the given name; both
    // Contended annotations ask the JVM to pad each field apart.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final AtomicLongFieldUpdater<atomic_getAndSet_getAndAdd_long> g =
            AtomicLongFieldUpdater.newUpdater(atomic_getAndSet_getAndAdd_long.class, "v");
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile long v;
    @Contended
    @jdk.internal.vm.annotation.Contended
    public long a;

    @Actor
    public void actor1() {
        // The plain store comes before the updater call, and that order is what makes 42, 0
        // forbidden.
        a = 42;
        g.getAndAdd(this, 42);
    }
    @Actor
    public void actor2(JJ_Result o) {
        // If actor1's add ran first, the swap returns 42, r1 is 42, and a must then read 42. If
        // actor2 ran first, the swap returns 0 and r1 is 0, so a may be read as either value.
        o.r1 = (g.getAndSet(this, 42) == 0 ? 0L : 42);
        o.r2 = a;
    }


}
