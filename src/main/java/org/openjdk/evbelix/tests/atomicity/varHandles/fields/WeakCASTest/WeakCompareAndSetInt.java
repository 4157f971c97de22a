/*
 * Declares a stress-test state with one int field that two actors race to change from 0 through
 * VarHandle.weakCompareAndSet, actor1 writing -1 and actor2 writing -2, after which the arbiter
 * copies the final field into r3. The outcome list accepts one winner with its value, or both
 * failing, because a weak CAS may fail spuriously; both succeeding is forbidden.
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
import org.openjdk.evbelix.infra.results.ZZI_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
    @Outcome(id = "true, false, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
    @Outcome(id = "false, true, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
    @Outcome(id = "false, false, 0", expect = Expect.ACCEPTABLE, desc = "both may fail"),
    @Outcome(id = "true, true, -1",  expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
    @Outcome(id = "true, true, -2",  expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetInt {

    // Contended requests padding around field so neighbouring data does not share its cache line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    int field;
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // A failed lookup becomes a RuntimeException, so the class fails to initialise.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetInt.class, "field", int.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZI_Result r) {
        r.r1 = vh.weakCompareAndSet(this, 0, -1);
    }

    @Actor
    public void actor2(ZZI_Result r) {
        r.r2 = vh.weakCompareAndSet(this, 0, -2);
    }

    @Arbiter
    public void arbiter1(ZZI_Result r) {
        r.r3 = field;
    }
}
