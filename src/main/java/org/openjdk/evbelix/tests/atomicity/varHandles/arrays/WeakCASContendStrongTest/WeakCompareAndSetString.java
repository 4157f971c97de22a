/*
 * Pits a weak compare-and-set against a strong one on the single element of a String array. actor1
 * tries to move the element from null to "object", actor2 tries null to "2", and the arbiter
 * copies the final element into r3. A new instance starts with the element null, which is the
 * value both calls expect.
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
import org.openjdk.evbelix.infra.results.ZZL_Result;

import sun.misc.Contended;

/**
 * actor1's weak CAS may fail spuriously, but actor2's strong CAS fails only once actor1 has changed
 * the single array element. So at most one succeeds, and both cannot fail.
 */
@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        // Ids give r1, r2 and r3 in order; a spurious failure of actor1 while actor2 succeeds also
        // yields "false, true, 2".
        @Outcome(id = "true, false, object", expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, null", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, object", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetString {

    // @Contended asks the JVM to pad this field so other data does not share its cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] array = new String[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The handle gives atomic access to an element of any String[] passed with an index;
            // here the index is always 0.
            vh = MethodHandles.arrayElementVarHandle(String[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        // May fail spuriously even when the initial value is still there.
        r.r1 = vh.weakCompareAndSet(array, 0, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        // The strong CAS fails only if actor1's CAS took effect first.
        r.r2 = vh.compareAndSet(array, 0, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
