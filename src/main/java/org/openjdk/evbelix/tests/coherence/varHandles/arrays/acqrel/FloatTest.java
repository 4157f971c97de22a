/*
 * Checks read-read coherence for one float array element accessed through an array-element
 * VarHandle. One actor does a release store and the other does two acquire loads, and the outcome
 * annotations grade the ordered pair of loads.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.FF_Result;

import sun.misc.Contended;

/**
 * A release write to one float array element races two acquire reads of it. Once r1 sees
 * 2.3509528E-38, coherence forbids r2 from reading the older 0.0.
 */
@EvbeLixTest
@Outcome.Outcomes({
        // Each id is r1 then r2, formatted as floats.
        @Outcome(id = "0.0, 0.0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "0.0, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "2.3509528E-38, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "2.3509528E-38, 0.0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class FloatTest {

    // One handle serves every float[] element, and each call names the array and the index, which
    // here is always 0.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(float[].class);

    // Only index 0 is written or read.
    @Contended
    @jdk.internal.vm.annotation.Contended
    float[] xs = new float[1];

    @Actor
    public void actor1() {
        // The F suffix keeps the argument a float, the handle's element type.
        VH.setRelease(xs, 0, 2.3509528E-38F);
    }

    @Actor
    public void actor2(FF_Result r) {
        // The two reads stay in this order: seeing the write first and then the default is the
        // forbidden outcome.
        r.r1 = (float) VH.getAcquire(xs, 0);
        // The float cast fixes the return type of the signature-polymorphic getAcquire call to
        // match the element type.
        r.r2 = (float) VH.getAcquire(xs, 0);
    }

}
