/*
 * Two actors race on one float field through a VarHandle. actor1 stores a fixed value in release
 * mode, and actor2 loads it in acquire mode into an F_Result, whose r1 is then matched against the
 * outcome ids above. The handle is resolved once in the static initializer and shared by every
 * instance.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.F_Result;

import sun.misc.Contended;

/**
 * Checks that a release write to a float field is seen whole: the reader gets either the default
 * 0.0 or the written 2.3509528E-38.
 */
@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0.0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class FloatTest {

    // The padding annotations set x apart from neighbouring data in memory, so the race concerns
    // this field alone.
    @Contended
    @jdk.internal.vm.annotation.Contended
    float x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // A lookup failure is rethrown as IllegalStateException, which fails class
            // initialization instead of leaving VH unset.
            VH = MethodHandles.lookup().findVarHandle(FloatTest.class, "x", float.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        // The F suffix matters: VarHandle methods are signature-polymorphic, so a double argument
        // would not match this float-typed handle and the call would throw at run time.
        VH.setRelease(this, 2.3509528E-38F);
    }

    @Actor
    public void actor2(F_Result r) {
        // The cast fixes the polymorphic call's return type as float, matching the field type of
        // the handle.
        r.r1 = (float) VH.getAcquire(this);
    }

}
