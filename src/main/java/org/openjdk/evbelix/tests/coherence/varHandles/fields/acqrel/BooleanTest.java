/*
 * Tests coherence of a boolean field accessed through a VarHandle: actor1 stores true with release
 * semantics, while actor2 reads the same field twice with acquire semantics and writes both values
 * into a result. The outcome table accepts every pair except true followed by false. Once a thread
 * has seen the store, a later read of the same field on that thread may not return the older
 * value.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZZ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "false, false", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "false, true",  expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "true, true",   expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "true, false",  expect = Expect.FORBIDDEN,  desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class BooleanTest {

    // Both Contended annotations ask the JVM to pad these members onto their own cache lines,
    // whichever of the two annotation types the running JDK honours.
    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean x;
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            VH = MethodHandles.lookup().findVarHandle(BooleanTest.class, "x", boolean.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A missing or inaccessible field fails class initialisation, so no instance can run
            // with an unset handle.
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        VH.setRelease(this, true);
    }

    @Actor
    public void actor2(ZZ_Result r) {
        r.r1 = (boolean) VH.getAcquire(this);
        // This read is ordered after the first on the same thread; a false here after a true above
        // is the forbidden outcome.
        r.r2 = (boolean) VH.getAcquire(this);
    }

}
