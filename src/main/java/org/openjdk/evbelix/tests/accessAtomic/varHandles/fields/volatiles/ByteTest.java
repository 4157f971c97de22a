/*
 * Sets up a two-thread atomicity test on a byte field. One actor stores -1 with a volatile
 * VarHandle write, and the other reads it with a volatile load into the result. Only 0 (the
 * default) and -1 are accepted. @Contended asks the JVM to pad the field and the handle against
 * false sharing.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.B_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class ByteTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte x;


    @Actor
    public void actor1() {
        // -1 has all eight bits set and the default 0 has none, so any mix of the two shows up as
        // a forbidden value.
        VH.setVolatile(this, (byte)-1);
    }

    @Actor
    public void actor2(B_Result r) {
        r.r1 = (byte) VH.getVolatile(this);
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // A failed lookup of the byte field x aborts class initialisation with
            // IllegalStateException.
            VH = MethodHandles.lookup().findVarHandle(ByteTest.class, "x", byte.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

}
