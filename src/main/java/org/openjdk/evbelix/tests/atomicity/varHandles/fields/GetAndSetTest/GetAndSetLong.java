/*
 * Checks that two concurrent VarHandle getAndSet calls on a long field take effect one after the
 * other. actor1 writes -1 and actor2 writes 2, each keeping the value it replaced, and the arbiter
 * records the value that survives.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.GetAndSetTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJJ_Result;

import sun.misc.Contended;

/**
 * Whichever getAndSet takes effect second returns the value written by the first, and the arbiter
 * reads the last write.
 */
@EvbeLixTest
@Description("Tests atomicity of getAndSet.")
@Outcome.Outcomes({
        // Ids are r1, r2, r3. In "0, -1, 2" actor1 swapped first, so actor2 got -1 back and left 2
        // behind. Results of 0 for both mean neither actor saw the other's write, which two atomic
        // swaps rule out whatever the final value is.
        @Outcome(id = "0, -1, 2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "2, 0, -1", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "0, 0, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic")
})
@State
public class GetAndSetLong {

    @Contended
    @jdk.internal.vm.annotation.Contended
    long field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.lookup().findVarHandle(GetAndSetLong.class, "field", long.class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(JJJ_Result r) {
        // Returns the previous value, which is 0 if this swap ran first.
        r.r1 = (long) vh.getAndSet(this, -1L);
    }

    @Actor
    public void actor2(JJJ_Result r) {
        r.r2 = (long) vh.getAndSet(this, 2L);
    }

    @Arbiter
    public void arbiter1(JJJ_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = field;
    }
}
