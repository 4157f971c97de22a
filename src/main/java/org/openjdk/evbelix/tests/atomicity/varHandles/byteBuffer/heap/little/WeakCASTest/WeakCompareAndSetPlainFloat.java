/*
 * Checks that a plain weak compare-and-set on a float in a little-endian heap ByteBuffer lets at
 * most one of two racing actors succeed. Both actors expect 0.0 and each writes a different float,
 * then the arbiter reads the stored value back. A weak CAS may fail spuriously, so both failing
 * with 0.0 left in place is acceptable, while two successes are forbidden. Outcome ids list r1, r2
 * and r3.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASTest;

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
import org.openjdk.evbelix.infra.results.ZZF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@State
@Outcome(id = {"true, false, 2.3509528E-38"}, expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = {"false, true, 2.0"}, expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = {"false, false, 0.0"}, expect = Expect.ACCEPTABLE, desc = "both may fail")
@Outcome(id = {"true, true, 2.3509528E-38"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = {"true, true, 2.0"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
public class WeakCompareAndSetPlainFloat {

    // Index where the value will be placed
    @Contended
    @jdk.internal.vm.annotation.Contended
    final static int OFF = ByteBuffer.allocate(128).alignmentOffset(0, 8);

    // vh views the buffer's bytes as floats in little-endian order and is shared by all instances.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle vh;
    // The buffer holds OFF + 8 bytes, so a 4-byte float at OFF always fits; ByteBuffer.allocate
    // zero-fills it, giving the 0.0 that both CASes expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocate(OFF + 8);

    static {
        try {
            vh = MethodHandles.byteBufferViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            // Any failure to create the handle aborts class initialisation.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1 (ZZF_Result r) {
        // This succeeds only if the float at OFF still equals 0.0 when the CAS runs.
        r.r1 = (boolean)vh.weakCompareAndSetPlain(byteBuffer, OFF, 0F, 2.3509528E-38F);
    }

    @Actor
    public void actor2 (ZZF_Result r) {
        // The int literal 2 is widened to the float 2.0.
        r.r2 = (boolean)vh.weakCompareAndSetPlain(byteBuffer, OFF, 0F, 2);
    }

    @Arbiter
    public void arbiter1 (ZZF_Result r) {
        // The arbiter runs after both actors and reads the final float with a plain get.
        r.r3 = (float)vh.get(byteBuffer, OFF);

    }


}
