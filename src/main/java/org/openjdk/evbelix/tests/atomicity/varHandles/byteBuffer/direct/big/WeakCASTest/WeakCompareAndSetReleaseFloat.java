/*
 * Two actors each try a release-ordered weak CAS of the float at OFF in a direct big-endian buffer
 * from 0.0f to a different value, and the arbiter reads the float back. The outcomes accept one
 * success or two failures, since a weak CAS may fail spuriously, and forbid two successes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASTest;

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
@Outcome(id = {"true, false, 2.3509528E-38"}, expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = {"false, true, 2.0"}, expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = {"false, false, 0.0"}, expect = Expect.ACCEPTABLE, desc = "both may fail")
@Outcome(id = {"true, true, 2.3509528E-38"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = {"true, true, 2.0"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@State
public class WeakCompareAndSetReleaseFloat {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.allocateDirect(128).alignmentOffset(0, 8); //避免内存对齐可能有的影响
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    @Contended
    @jdk.internal.vm.annotation.Contended
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(OFF + 8);

    static {
        try {
            // Any failure to build the handle is rethrown unchecked, so class initialisation
            // fails.
            vh = MethodHandles.byteBufferViewVarHandle(
                    float[].class,
                    ByteOrder.BIG_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZF_Result r) {
        r.r1 = (boolean)vh.weakCompareAndSetRelease(byteBuffer, OFF, 0.0f, 2.3509528e-38f);
    }

    @Actor
    public void actor2(ZZF_Result r) {
        // The int argument 2 is converted to the float 2.0f, which matches the 2.0 outcome.
        r.r2 = (boolean)vh.weakCompareAndSetRelease(byteBuffer, OFF, 0.0f, 2);
    }

    @Arbiter
    public void arbiter1(ZZF_Result r) {
        // Reads 0.0 if both CAS calls failed.
        r.r3 = (float) vh.get(byteBuffer, OFF);
    }

}
