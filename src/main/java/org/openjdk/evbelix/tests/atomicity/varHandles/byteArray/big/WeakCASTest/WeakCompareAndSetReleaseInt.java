/*
 * Defines a state in which two actors race weakCompareAndSetRelease on one big-endian int stored
 * inside a byte array, and an arbiter then reads that int back into the result.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.WeakCASTest;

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
        @Outcome(id = "true, true, -1",  expect = Expect.FORBIDDEN,  desc = "not both shall succeed"),
        @Outcome(id = "true, true, -2",  expect = Expect.FORBIDDEN,  desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetReleaseInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] byteArray = new byte[OFF + 8];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZI_Result r) {
        // This succeeds only if the int still holds 0, the array's starting value, and then stores
        // -1 with release ordering. A weak CAS can also fail spuriously, so both actors may report
        // false and leave the int at 0.
        r.r1 = vh.weakCompareAndSetRelease(byteArray, OFF, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        r.r2 = vh.weakCompareAndSetRelease(byteArray, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Runs after both actors, so the plain get returns -1, -2 or the untouched 0.
        r.r3 = (int) vh.get(byteArray, OFF);
    }

}
