/*
 * Two actors race to compare-and-set element 0 of a one-element boolean array from false to true
 * through an array-element VarHandle, and an arbiter then reads the element. Each actor stores
 * whether its own attempt succeeded, so the outcome annotations treat exactly one success, with
 * the element ending true, as acceptable.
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
import org.openjdk.evbelix.infra.results.ZZZ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndSet.")
@Outcome.Outcomes({
        // Each id lists r1, r2 and r3 in that order, matching the two actor flags and the
        // arbiter's reading.
        @Outcome(id = "true, false, true", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, true", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, false", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, true", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, true", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
})
@State
public class CompareAndSetBoolean {

    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean[] array = new boolean[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // This handle takes the array and an int index as coordinates, so each call below
            // names the array and slot 0.
            vh = MethodHandles.arrayElementVarHandle(boolean[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZZ_Result r) {
        // The call returns true only if the slot still held false, and it writes true. Whichever
        // actor goes second therefore finds true and gets false.
        r.r1 = (boolean) vh.compareAndSet(array, 0, false, true);
    }

    @Actor
    public void actor2(ZZZ_Result r) {
        r.r2 = (boolean) vh.compareAndSet(array, 0, false, true);
    }

    @Arbiter
    public void arbiter1(ZZZ_Result r) {
        // The arbiter runs after both actors, so this is the final value. It is true whenever
        // either compare-and-set succeeded.
        r.r3 = array[0];
    }

}
