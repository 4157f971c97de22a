/*
 * Pairs one opaque 2-byte write with one opaque read at the same offset of a per-state byte array,
 * so the harness can catch a read that mixes old and new bytes.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque;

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

/**
 * Checks that an opaque write to a big-endian short view of a byte array is seen whole: the reader
 * gets either the default 0 or the written -1.
 */
@EvbeLixTest
@Outcome.Outcomes({
        // Big-endian -1 sets both bytes to 0xFF, so a torn read would show 255 or -256, and both
        // fall under the forbidden catch-all.
        @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class ShortTest {

    // The alignment offset is used as the handle index, with the array padded to fit it.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] xs = new byte[OFF + 8];

    @Actor
    public void actor1() {
        // The short cast gives the call a short argument; an int -1 would not convert to the
        // handle's short value type.
        VH.setOpaque(xs, OFF, (short) -1);
    }

    @Actor
    public void actor2(S_Result r) {
        // The cast fixes the call's return type to short, so the value read can be stored in r1
        // and compared with the outcome ids.
        r.r1 = (short) VH.getOpaque(xs, OFF);
    }

}
