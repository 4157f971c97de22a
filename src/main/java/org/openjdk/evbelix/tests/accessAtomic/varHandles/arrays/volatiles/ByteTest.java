/*
 * Same atomicity check for a byte element: one actor writes -1 with a volatile VarHandle store
 * into a one-element byte array, and the other reads it volatilely. Only 0 or -1 may be observed.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.volatiles;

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
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(byte[].class);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] xs = new byte[1];

    @Actor
    public void actor1() {
        // The cast makes the argument a byte to match the handle's value type; a plain int literal
        // would not match the byte the handle expects.
        VH.setVolatile(xs, 0, (byte) -1);
    }

    @Actor
    public void actor2(B_Result r) {
        r.r1 = (byte) VH.getVolatile(xs, 0);
    }

}
