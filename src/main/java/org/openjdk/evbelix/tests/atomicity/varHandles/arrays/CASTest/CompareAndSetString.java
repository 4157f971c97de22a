/*
 * Two actors race to compareAndSet element 0 of a one-element String array from null to different
 * strings, through an array-element VarHandle, and the arbiter then reads that element. Because
 * both expect null, at most one swap can succeed. The outcome table accepts exactly one winner,
 * with the slot holding that winner's string.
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
import org.openjdk.evbelix.infra.results.ZZL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndSet.")
@Outcome.Outcomes({
    @Outcome(id = "true, false, object", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
    @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
    @Outcome(id = "false, false, null", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
    @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
    @Outcome(id = "true, true, object", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class CompareAndSetString {
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] array = new String[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The VarHandle is built for String[] and shared statically across all states. Its
            // compareAndSet compares references, so the null expected value matches an empty slot.
            vh = MethodHandles.arrayElementVarHandle(String[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        // This succeeds only while the slot still holds null. Once actor2 has stored "2", this
        // swap fails and r1 stays false.
        r.r1 = vh.compareAndSet(array, 0, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        r.r2 = vh.compareAndSet(array, 0, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        // A plain read taken after both actors, giving the winner's string as the third outcome
        // field.
        r.r3 = array[0];
    }
}
