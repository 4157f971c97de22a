/*
 * Two actors each atomically add -1 to one little-endian int stored in a byte array, starting from
 * zero, and an arbiter reads the final value. If neither update is lost, one actor sees 0, the
 * other sees -1, and the arbiter sees -2. The forbidden outcome is both actors seeing 0 with a
 * final value of -1.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.GetAndAddTest;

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
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of getAndAdd.")
@Outcome.Outcomes({
        @Outcome(id = "-1, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "0, -1, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndAdd is atomic")
})
@State
public class GetAndAddInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle vh;

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] byteArray = new byte[OFF + 8];

    static {
        try {
            // Any failure while building the view handle becomes a RuntimeException, so class
            // initialisation fails instead of leaving vh unset.
            vh = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Actor
    public void actor1(III_Result result) {
        result.r1 = (int) vh.getAndAdd(byteArray, OFF, -1);
    }

    @Actor
    public void actor2(III_Result result) {
        result.r2 = (int) vh.getAndAdd(byteArray, OFF, -1);
    }

    @Arbiter
    public void arbiter1(III_Result result) {
        // The arbiter runs after both actors, so it reads the sum of both adds: 0 - 1 - 1 = -2
        // when neither update is lost.
        result.r3 = (int) vh.get(byteArray, OFF);
    }
}
