/*
 * Defines the shared state for a contention test on element 0 of a one-element int array, accessed
 * through an array-element VarHandle. One actor tries weakCompareAndSetPlain from 0 to -1, the
 * other a strong compareAndSet from 0 to -2, and the arbiter reads the element afterwards. The
 * outcomes accept exactly one success with the matching final value.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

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
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
    @Outcome(id = {"true, false, -1"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
    @Outcome(id = {"false, true, -2"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
    @Outcome(id = {"false, false, 0"}, expect = Expect.FORBIDDEN,  desc = "not both shall fail"),
    @Outcome(id = {"true, true, -1"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
    @Outcome(id = {"true, true, -2"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetPlainInt {
    @Contended
    @jdk.internal.vm.annotation.Contended
    int[] array = new int[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // Any failure here is rethrown unchecked, so class initialisation fails.
            vh = MethodHandles.arrayElementVarHandle(int[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZI_Result r) {
        // A weak CAS may fail spuriously even when the element is 0; plain mode adds no ordering.
        r.r1 = vh.weakCompareAndSetPlain(array, 0, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        // Strong CAS fails only if the element is no longer 0.
        r.r2 = vh.compareAndSet(array, 0, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        r.r3 = array[0];
    }
}
