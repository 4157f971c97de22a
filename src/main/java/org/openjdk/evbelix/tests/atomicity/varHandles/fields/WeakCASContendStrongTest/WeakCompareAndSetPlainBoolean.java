/*
 * Checks that a plain weak boolean CAS and a strong CAS, racing from false to true, never both
 * succeed. actor1 uses weakCompareAndSetPlain and actor2 uses compareAndSet, each expecting false.
 * The plain variant gives atomicity of the swap but no ordering. The arbiter records the final
 * field, so each outcome id is r1, r2, r3.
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
import org.openjdk.evbelix.infra.results.ZZZ_Result;

import sun.misc.Contended;

/**
 * actor1's weak CAS may fail spuriously, but actor2's strong CAS fails only once actor1 has changed
 * the field. So at most one succeeds, and both cannot fail.
 */
@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        // Both CASes write true, so r3 is true whenever either one succeeded. If actor1 fails
        // spuriously, actor2 can still succeed. Only both failing leaves false, which is
        // forbidden.
        @Outcome(id = "true, false, true", expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true, true", expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, false", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, true", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class WeakCompareAndSetPlainBoolean {

    // It starts false, the expected value that both CASes compare against.
    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The lookup fails unless the name and the boolean type match the declaration.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetPlainBoolean.class, "field", boolean.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZZ_Result r) {
        // May fail spuriously even when the initial value is still there.
        r.r1 = vh.weakCompareAndSetPlain(this, false, true);
    }

    @Actor
    public void actor2(ZZZ_Result r) {
        // The strong CAS fails only if actor1's CAS took effect first.
        r.r2 = vh.compareAndSet(this, false, true);
    }

    @Arbiter
    public void arbiter1(ZZZ_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
