/*
 * Races two weak compare-and-sets on the single byte of an array. actor1 tries 0 to -1, actor2
 * tries 0 to 2, and the arbiter copies the final byte into r3. A new byte array starts at 0, the
 * value both calls expect.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZZB_Result;

import sun.misc.Contended;

/**
 * Both actors try to set the single array element from its initial value, so at most one CAS can
 * succeed. A weak CAS may fail spuriously, so both may fail and leave the initial value.
 */
@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        // Ids give r1, r2, r3; "false, false, 0" is acceptable only because both calls are weak.
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetByte {

    // Padded with @Contended so the element does not share a cache line with other data.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] array = new byte[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // Element handle for byte[]; the actors always use index 0.
            vh = MethodHandles.arrayElementVarHandle(byte[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZB_Result r) {
        // May fail spuriously even when the initial value is still there.
        r.r1 = vh.weakCompareAndSet(array, 0, (byte) 0, (byte) -1);
    }

    @Actor
    public void actor2(ZZB_Result r) {
        // Also weak, so actor2 can fail spuriously too, which is why both failing is allowed.
        r.r2 = vh.weakCompareAndSet(array, 0, (byte) 0, (byte) 2);
    }

    // r3 is -1 or 2 when one CAS took effect, and 0 when neither did.
    @Arbiter
    public void arbiter1(ZZB_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
