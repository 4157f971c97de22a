/*
 * Checks that two plain weak compare-and-set calls on the same big-endian int view of a byte array
 * cannot both succeed. Both actors try to replace 0 at index OFF, one with -1 and one with -2, and
 * the arbiter reads the final int back. The outcome annotations accept one winner or two failures
 * and forbid two successes.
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
    @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
    @Outcome(id = "true, true, -2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetPlainInt {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    // Sized OFF + 8 so an int at index OFF always fits inside the array.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] byteArray = new byte[OFF + 8];


    static {
        try {
            // Gives int access, big-endian, at a byte index into any byte array.
            vh = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Actor
    public void actor1(ZZI_Result r) {
        // Fails if the int at OFF is no longer 0; as a weak CAS it may also fail spuriously, which
        // is why "false, false, 0" is acceptable.
        r.r1 = vh.weakCompareAndSetPlain(byteArray, OFF, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        r.r2 = vh.weakCompareAndSetPlain(byteArray, OFF, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        // Runs after both actors: -1 or -2 shows which CAS took effect, and 0 that neither did.
        r.r3 = (int)vh.get(byteArray, OFF);
    }

}
