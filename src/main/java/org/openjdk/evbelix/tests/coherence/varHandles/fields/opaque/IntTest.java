/*
 * Pairs an opaque store of -1 into the int field x with two opaque loads of x on a second actor,
 * saved as r1 and r2 of an II_Result. The outcome table marks the case where the later load
 * returns the older default 0 after the earlier load saw -1.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.opaque;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

/**
 * An opaque write to a int field races two opaque reads of it. Once r1 sees -1, coherence forbids
 * r2 from reading the older 0.
 */
@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "-1, 0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class IntTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    int x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // Resolved once in the static initializer against the int field x; lookup failures are
            // rethrown unchecked and stop class initialization.
            VH = MethodHandles.lookup().findVarHandle(IntTest.class, "x", int.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        // Opaque mode still keeps the per-variable coherence that the forbidden outcome checks.
        VH.setOpaque(this, -1);
    }

    @Actor
    public void actor2(II_Result r) {
        // The two reads stay in this order: seeing the write first and then the default is the
        // forbidden outcome.
        r.r1 = (int) VH.getOpaque(this);
        r.r2 = (int) VH.getOpaque(this);
    }

}
