/*
 * Shared state for a test in which actor1 volatile-writes the short -1 in big-endian order into a
 * byte array, and actor2 volatile-reads it back into S_Result. Only the default 0 or the full -1
 * is accepted.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.S_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class ShortTest {

    static final @Contended @jdk.internal.vm.annotation.Contended int OFF;
    static {
        // OFF is the alignment offset that ByteBuffer reports for index 0 of a wrapped heap array
        // with unit size 8.
        OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);
    }
    static final @Contended @jdk.internal.vm.annotation.Contended VarHandle VH;
    static {
        VH = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    }
    // Length OFF+8 leaves at least eight bytes from OFF onward, so the two-byte access at OFF
    // stays in bounds.
    @Contended @jdk.internal.vm.annotation.Contended byte[] xs = new byte[OFF + 8];

    @Actor
    public void actor1() {
        // The view handle's index is a byte offset into xs, not a short index.
        VH.setVolatile(xs, OFF, (short)-1);
    }

    @Actor
    public void actor2(S_Result r) {
        r.r1 = (short)VH.getVolatile(xs, OFF);
    }

}
