/*
 * Defines a two-actor test in which one actor writes a fixed float into a byte array through a
 * big-endian float view with opaque access. The other actor reads that float back opaquely into
 * the result. The declared outcomes accept only the initial 0.0 or the written value, so any
 * partially written float counts as forbidden.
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
import org.openjdk.evbelix.infra.results.F_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id = "0.0", expect = Expect.ACCEPTABLE,
            desc = "Default value for the field. Allowed to see this: data race."),
    @Outcome(id = "2.3509528E-38", expect = Expect.ACCEPTABLE,
            desc = "The value set by the actor thread. Observer sees the complete update."),
    @Outcome(expect = Expect.FORBIDDEN,
            desc = "Other values are forbidden: atomicity violation.")
})
@State
public class FloatTest {

    // alignmentOffset with unit size 8 yields a value from 0 to 7. xs is sized OFF + 8, so the
    // four-byte float accessed at OFF always stays within the array.
    static final @Contended @jdk.internal.vm.annotation.Contended int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    static final @Contended @jdk.internal.vm.annotation.Contended VarHandle VH = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.BIG_ENDIAN);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] xs = new byte[OFF + 8];

    @Actor
    public void actor1() {
        VH.setOpaque(xs, OFF, 2.3509528e-38F);
    }

    @Actor
    public void actor2(F_Result r) {
        r.r1 = (float) VH.getOpaque(xs, OFF);
    }

}
