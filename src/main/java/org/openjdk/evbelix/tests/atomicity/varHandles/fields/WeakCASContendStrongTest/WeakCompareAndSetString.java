/*
 * Defines a test state where actor1 tries a weak compareAndSet of field from null to "object" and
 * actor2 a strong compareAndSet from null to "2". The arbiter copies the final field into r3. The
 * Outcome annotations classify each (r1, r2, r3) combination as acceptable or forbidden.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASContendStrongTest;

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
@State
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome(id = {"true, false, object"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1")
@Outcome(id = {"false, true, 2"}, expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1")
@Outcome(id = {"false, false, null"}, expect = Expect.FORBIDDEN, desc = "not both shall fail")
@Outcome(id = {"true, true, object"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id = {"true, true, 2"}, expect = Expect.FORBIDDEN, desc = "not both shall succeed")
public class WeakCompareAndSetString {

    // Both the sun.misc and jdk.internal Contended annotations are applied to request padding
    // against false sharing.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;
    static {
        try {
            // If the lookup fails, the RuntimeException escapes the static initializer, so the
            // class fails to initialize.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetString.class, "field", String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        // A weak compareAndSet may fail spuriously even while field is still null.
        r.r1 = vh.weakCompareAndSet(this, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        // Succeeds only if field is still null at the moment of the swap.
        r.r2 = vh.compareAndSet(this, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        r.r3 = field;
    }

}
