/*
 * Checks that weakCompareAndSetPlain on a little-endian int view of a byte array is atomic. Both
 * actors try to swap the same zero-initialized int, one to -1 and the other to -2, and the arbiter
 * reads it back afterwards. A spurious failure is allowed, so both failing with 0 left is
 * acceptable, but both succeeding is forbidden.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.WeakCASTest;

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
import org.openjdk.evbelix.infra.results.ZZI_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, -2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetPlainInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static int OFF = (ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8));

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static VarHandle vh;

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] byteArray = new byte[OFF + 8];

    static {
        try {
            vh = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZI_Result r) {
        // A weak plain CAS may return false even when the int still holds 0, which is why the
        // false, false, 0 outcome is acceptable.
        r.r1 = vh.weakCompareAndSetPlain(byteArray, OFF, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        r.r2 = vh.weakCompareAndSetPlain(byteArray, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Reads the four bytes at OFF as a little-endian int; 0 means neither swap took effect.
        r.r3 = (int)vh.get(byteArray, OFF);
    }

}
