/*
 * Two actors race to change a plain double field from 0.0 with weakCompareAndSetPlain through a
 * VarHandle, each recording in the result whether its attempt succeeded, and the arbiter then
 * records the field's final value. The outcomes forbid runs where both actors succeed, while
 * either one winning, or both failing, is acceptable.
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
import org.openjdk.evbelix.infra.results.ZZD_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        // Each outcome id lists r1, r2 and r3 in that order; a weak compare-and-set may fail
        // spuriously, so "false, false, 0.0" can occur even without contention.
        @Outcome(id = "true, false, 1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2.0", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, 0.0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, 1.39067116124321E-309", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2.0", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetPlainDouble {

    @Contended
    @jdk.internal.vm.annotation.Contended
    double field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    static {
        try {
            // The name and type must match the declared field exactly, or the lookup throws and
            // the static block fails class loading.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetPlainDouble.class, "field", double.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZD_Result r) {
        // Succeeds only while the field still holds 0.0, so it fails once actor2 has stored 2.0.
        r.r1 = vh.weakCompareAndSetPlain(this, 0.0, 1.39067116124321e-309);
    }

    @Actor
    public void actor2(ZZD_Result r) {
        // The int literal 2 is widened to the double 2.0 by the VarHandle call.
        r.r2 = vh.weakCompareAndSetPlain(this, 0.0, 2);
    }

    @Arbiter
    public void arbiter1(ZZD_Result r) {
        r.r3 = field;
    }
}
