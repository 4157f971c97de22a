/*
 * A concurrency test state in which two actors race to compare-and-exchange, with release
 * semantics, one little-endian float in a heap ByteBuffer from 0.0 to their own value. An arbiter
 * then reads the final float. The listed acceptable outcomes expect exactly one exchange to
 * succeed. Example: actor1 goes first and returns 0.0, then actor2 fails and returns actor1's
 * value, giving "0.0, v, v".
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.FFF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        @Outcome(id = "2.0, 0.0, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0.0, 2.3509528E-38, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0.0, 0.0, 0.0", expect = Expect.FORBIDDEN, desc ="This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0.0, 0.0, 2.0", expect = Expect.FORBIDDEN, desc ="This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0.0, 0.0, 2.3509528E-38", expect = Expect.FORBIDDEN, desc ="This won't happen because compareAndExchange is atomic"),
})
@State
public class CompareAndExchangeReleaseFloat {

    // This is the buffer's 8-byte alignment offset at index 0; it is used as the float's index.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final static int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);
    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle vh;

    static {
        try {
            // Builds a float view of byte buffers in little-endian order; a failure surfaces as a
            // RuntimeException during class initialisation.
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    @Actor
    public void actor1(FFF_Result r) {
        // r1 gets the witness value: 0.0 if this exchange succeeded, or actor2's 2.0 if actor2 got
        // there first.
        r.r1 = (float) vh.compareAndExchangeRelease(byteBuffer, OFF, (float) 0.0, (float) 2.3509528e-38);
    }

    @Actor
    public void actor2(FFF_Result r) {
        // Expects 0.0 and tries to store 2; r2 is 0.0 on success, otherwise actor1's stored value.
        r.r2 = (float) vh.compareAndExchangeRelease(byteBuffer, OFF, (float) 0.0, 2);
    }

    @Arbiter
    public void arbiter1(FFF_Result r) {
        // Runs after both actors and records whichever value won.
        r.r3 = (float) vh.get(byteBuffer, OFF);
    }

}
