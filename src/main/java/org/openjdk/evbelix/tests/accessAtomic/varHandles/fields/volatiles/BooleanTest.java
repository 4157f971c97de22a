/*
 * Sets up a two-thread atomicity test on a boolean field. One actor stores true with a volatile
 * VarHandle write, and the other reads the field with a volatile load into the result. Only false
 * (the untouched default) and true are accepted outcomes. @Contended asks the JVM to pad the field
 * and the handle away from neighbouring data.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.volatiles;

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
        @Outcome(id = "true",  expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class BooleanTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean x;


    @Actor
    public void actor1() {
        VH.setVolatile(this, true);
    }

    @Actor
    public void actor2(Z_Result r) {
        r.r1 = (boolean) VH.getVolatile(this);
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // Binds VH to the instance field x of type boolean; a failed lookup aborts class
            // initialisation with IllegalStateException.
            VH = MethodHandles.lookup().findVarHandle(BooleanTest.class, "x", boolean.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

}
