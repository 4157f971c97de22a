/*
 * Two actors race to compare-and-set element 0 of a one-element byte array from 0, actor1 writing
 * -1 and actor2 writing 2, and an arbiter reads the final byte. Because the two written values
 * differ, the final byte shows which actor won.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CASTest;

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

@EvbeLixTest
@Description("Tests atomicity of compareAndSet.")
@Outcome.Outcomes({
        // The ids list actor1's flag, actor2's flag and the final byte. For example, -1 here pairs
        // with actor1 alone succeeding.
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
})
@State
public class CompareAndSetByte {

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] array = new byte[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.arrayElementVarHandle(byte[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZB_Result r) {
        // This succeeds only if the slot still holds 0. The loser sees -1 or 2 and returns false.
        r.r1 = (boolean) vh.compareAndSet(array, 0, (byte) 0, (byte) -1);
    }

    @Actor
    public void actor2(ZZB_Result r) {
        r.r2 = (boolean) vh.compareAndSet(array, 0, (byte) 0, (byte) 2);
    }

    @Arbiter
    public void arbiter1(ZZB_Result r) {
        // The arbiter reads after both actors. It gives -1 if actor1 won and 2 if actor2 won.
        r.r3 = array[0];
    }

}
