/*
 * Checks that compareAndSet on a short array element is atomic. Two actors race to replace the
 * initial 0 with their own value, and arbiter1 records what the element holds afterwards. The
 * harness runs actor1 and actor2 concurrently on one state object and then runs arbiter1. It
 * classifies the triple (r1, r2, r3) against the listed outcomes.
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
import org.openjdk.evbelix.infra.results.ZZS_Result;

import sun.misc.Contended;

/**
 * Both actors try to set the single array element from its initial value, so exactly one CAS can
 * succeed, and the arbiter then reads the winner's value.
 */
@EvbeLixTest
@Description("Tests atomicity of compareAndSet.")
@Outcome.Outcomes({
        // Each id lists r1, r2 and r3 in order, so the final element tells the winner: -1 means
        // actor1 won and 2 means actor2 won.
        @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, -1", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class CompareAndSetShort {

    // Each state object holds one element, and a new short[1] starts at 0, the value both CAS
    // calls expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    short[] array = new short[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // compareAndSet through this handle takes the array, an index, the expected value and
            // the new value, and returns whether the write happened.
            vh = MethodHandles.arrayElementVarHandle(short[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZS_Result r) {
        // Succeeds only while the initial value is still there.
        r.r1 = vh.compareAndSet(array, 0, (short) 0, (short) -1);
    }

    @Actor
    public void actor2(ZZS_Result r) {
        // actor2 expects the same 0 as actor1, so the CAS that runs second finds a nonzero element
        // and returns false.
        r.r2 = vh.compareAndSet(array, 0, (short) 0, (short) 2);
    }

    @Arbiter
    public void arbiter1(ZZS_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
