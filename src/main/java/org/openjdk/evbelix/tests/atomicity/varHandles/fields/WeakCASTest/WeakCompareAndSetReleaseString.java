/*
 * Two actors race weakCompareAndSetRelease on one String field from null, actor1 toward "object"
 * and actor2 toward "2", and record their success flags in r1 and r2. The arbiter then reads the
 * field into r3. The outcomes accept either single winner or both failing, and forbid both
 * succeeding.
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

@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false, object", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "false, false, null", expect = Expect.ACCEPTABLE, desc = "both may fail"),
        @Outcome(id = "true, true, object", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetReleaseString {
    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // A lookup failure is wrapped in a RuntimeException, so class initialization fails
            // instead of leaving vh unset.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetReleaseString.class, "field", String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        // This succeeds only while the field is still null; the weak form may also fail
        // spuriously, which is why both failing with null is acceptable.
        r.r1 = vh.weakCompareAndSetRelease(this, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        r.r2 = vh.weakCompareAndSetRelease(this, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        r.r3 = field;
    }
}
