/*
 * Checks that a short written with a plain store before an AtomicBoolean guard is set stays
 * visible to a thread that reads the guard as true, recording the guard and then the short as one
 * result.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZS_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "false, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "false, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "true, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "true, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class atomic_get_set_short {

    /**
     * Both Contended annotations ask the JVM to pad this field onto its own cache line, apart from
     * a.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicBoolean g = new AtomicBoolean();

    @Contended
    @jdk.internal.vm.annotation.Contended
    public short a;

    @Actor
    public void actor1() {
        // The plain write of a comes before the atomic update of the guard, so a reader that sees
        // the guard set must also see a; this is why "true, 0" is forbidden.
        a = 42;
        g.set(true);
    }

    @Actor
    public void actor2(ZS_Result r) {
        // The guard is read before a; in the reverse order, a true guard paired with 0 could occur
        // legitimately.
        r.r1 = g.get();
        r.r2 = a;
    }

}
