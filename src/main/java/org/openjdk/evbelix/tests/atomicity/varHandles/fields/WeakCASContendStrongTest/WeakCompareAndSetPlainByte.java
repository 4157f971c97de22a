/*
 * Declares the state for a race on a byte field: actor1 tries a weak plain CAS from 0 to -1,
 * actor2 a strong CAS from 0 to 2, and the arbiter reads the field afterwards. The outcome list
 * accepts only results where exactly one CAS succeeds and the field holds that winner's value.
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
import org.openjdk.evbelix.infra.results.ZZB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests weakCompareAndSet contend with strong compareAndSet.")
@Outcome.Outcomes({
        @Outcome(id = "true, false, -1",  expect = Expect.ACCEPTABLE, desc = "actor2 execute after actor1"),
        @Outcome(id = "false, true, 2",  expect = Expect.ACCEPTABLE, desc = "actor2 execute before actor1 or win the contention with actor1"),
        @Outcome(id = "false, false, 0",  expect = Expect.FORBIDDEN, desc = "not both shall fail"),
        @Outcome(id = "true, true, -1",  expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
        @Outcome(id = "true, true, 2",  expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
})
@State
public class WeakCompareAndSetPlainByte {

    // Both Contended annotations ask the JVM to pad this field away from neighbouring data.
    @Contended
    @jdk.internal.vm.annotation.Contended
    byte field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            // The lookup fails unless a byte field named field exists; the RuntimeException then
            // makes class initialization fail.
            vh = MethodHandles.lookup().findVarHandle(WeakCompareAndSetPlainByte.class, "field", byte.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZB_Result r) {
        // A weak CAS may fail spuriously even when field is 0; the strong CAS in actor2 then
        // succeeds, giving the accepted false, true, 2.
        r.r1 = vh.weakCompareAndSetPlain(this, (byte) 0, (byte) -1);
    }

    @Actor
    public void actor2(ZZB_Result r) {
        r.r2 = vh.compareAndSet(this, (byte) 0, (byte) 2);
    }

    @Arbiter
    public void arbiter1(ZZB_Result r) {
        r.r3 = field;
    }
}
