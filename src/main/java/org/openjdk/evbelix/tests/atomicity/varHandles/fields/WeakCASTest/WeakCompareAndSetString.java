/*
 * Checks that two concurrent weakCompareAndSet calls on one String field never both succeed. Each
 * actor tries to swap the field from null to its own string literal and stores whether it
 * succeeded. The arbiter then copies the final reference into r3.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest;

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
 * Both actors try to set the field from its initial value, so at most one CAS can succeed. A weak
 * CAS may fail spuriously, so both may fail and leave the initial value.
 */
@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        // Ids list r1, r2, then r3 as text: the winner's literal, "object" or "2", or null when
        // neither CAS took effect.
        @Outcome(id = "true, false, object", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, null", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, object", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetString {

    // A new instance holds null, the expected value both actors pass; the CAS compares references,
    // not string contents.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetString.class, "field", String.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        // May fail spuriously even when the initial value is still there.
        r.r1 = vh.weakCompareAndSet(this, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        // Unlike the release variant, this weak CAS has volatile memory effects, but the outcomes
        // check the same all-or-nothing rule.
        r.r2 = vh.weakCompareAndSet(this, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
