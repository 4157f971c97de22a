/*
 * Defines a two-actor concurrency check on a single boolean field. One actor writes true with
 * release semantics through a VarHandle. The other reads the field with acquire semantics into a
 * Z_Result. The outcome annotations accept false (the unset default) and true, and mark any other
 * observed value as forbidden.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.Z_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "false", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
    @Outcome(id = "true", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class BooleanTest {

    // Both Contended annotations ask the JVM to pad x away from neighbouring fields; whether
    // padding is applied depends on the JVM and its flags.
    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // A failed lookup is wrapped in IllegalStateException, so class initialization fails
            // rather than leaving VH unset.
            VH = MethodHandles.lookup().findVarHandle(BooleanTest.class, "x", boolean.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        VH.setRelease(this, true);
    }

    @Actor
    public void actor2(Z_Result r) {
        // The cast fixes the return type the signature-polymorphic getAcquire is invoked with.
        r.r1 = (boolean) VH.getAcquire(this);
    }

}
