/*
 * Defines a weak-CAS atomicity test on a one-element char array. Both actors try to change element
 * 0 from '\0' to their own letter through an array-element VarHandle, and the arbiter records the
 * final element.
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
import org.openjdk.evbelix.infra.results.ZZC_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        // Each id lists r1, r2, r3. Both calls expect '\0', so two successes are forbidden
        // whichever letter remains.
        @Outcome(id = "true, false, A", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, C", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, \0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, A", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, C", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
})
@State
public class WeakCompareAndSetChar {

    @Contended
    @jdk.internal.vm.annotation.Contended
    char[] array;
    {
        // Element 0 starts as '\0', the expected value both actors pass.
        array = new char[1];
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The handle is keyed by char[]; its coordinates are the array and an index.
            vh = MethodHandles.arrayElementVarHandle(char[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZC_Result r) {
        // weakCompareAndSet may fail even when the value matches, which is why "false, false, \0"
        // is acceptable.
        r.r1 = vh.weakCompareAndSet(array, 0, '\0', 'A');
    }

    @Actor
    public void actor2(ZZC_Result r) {
        r.r2 = vh.weakCompareAndSet(array, 0, '\0', 'C');
    }

    @Arbiter
    public void arbiter1(ZZC_Result r) {
        // Runs after both actors; 'A' or 'C' here names the actor whose update stuck.
        r.r3 = array[0];
    }

}
