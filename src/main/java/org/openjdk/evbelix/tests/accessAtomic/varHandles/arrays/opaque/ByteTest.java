/*
 * Checks whether an opaque write of -1 into a one-element byte array can be seen partly done.
 * Actor1 writes element 0 and actor2 reads it into a B_Result. The outcome annotations accept only
 * 0 and -1 and forbid every other value.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque;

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
@Outcome(id = "0",
        expect = Expect.ACCEPTABLE,
        desc = "Default value for the field. Allowed to see this: data race."
)
@Outcome(id = "-1",
        expect = Expect.ACCEPTABLE,
        desc = "The value set by the actor thread. Observer sees the complete update."
)
@Outcome(
        expect = Expect.FORBIDDEN,
        desc = "Other values are forbidden: atomicity violation."
)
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
        // -1 sets every bit of the byte. Any read that mixed old and new bits would therefore be
        // neither 0 nor -1, and would fall under the forbidden outcome.
        VH.setOpaque(xs,0,(byte) -1  );
    }

    @Actor
    public void actor2(B_Result r) {
        // The cast makes the polymorphic getOpaque call return byte directly, with no boxing to
        // Object.
        r.r1 = (byte) VH.getOpaque(xs,0);
    }

}
