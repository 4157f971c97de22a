/*
 * Two actors race on one short at byte index off of a 16-byte direct buffer. actor1 stores -1
 * through a little-endian view VarHandle in release mode, and actor2 reads it into r1 in acquire
 * mode. The outcome table then sorts each value that was seen.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.acqrel;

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
 * Checks that a release write to a little-endian short view of a direct byte buffer is seen whole:
 * the reader gets either the default 0 or the written -1.
 */
@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class ShortTest {

    // Shared by all instances; the view reads two bytes at a byte index, least significant byte
    // first.
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.byteBufferViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer buf = ByteBuffer.allocateDirect(16);

    // alignmentOffset returns 0..7, so an access of up to 8 bytes at off fits the 16-byte buffer.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int off = buf.alignmentOffset(0, 8);

    @Actor
    public void actor1() {
        // All bits of -1 are set, so half of it over zeroed memory would read back as 255 or -256,
        // and the outcome table forbids both.
        VH.setRelease(buf, off, (short) -1);
    }

    @Actor
    public void actor2(S_Result r) {
        r.r1 = (short) VH.getAcquire(buf, off);
    }

}
