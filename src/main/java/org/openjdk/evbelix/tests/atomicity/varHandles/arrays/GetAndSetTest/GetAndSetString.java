/*
 * Checks that getAndSet on a String array element is atomic. Both actors swap in different strings
 * and record what they displaced, and the arbiter records what remains. The element starts null,
 * so exactly one actor must see null. The other must see the string the first one wrote.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.GetAndSetTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

/**
 * Whichever getAndSet takes effect second returns the value written by the first, and the arbiter
 * reads the last write.
 */
@EvbeLixTest
@Description("Tests atomicity of getAndSet.")
@Outcome.Outcomes({
        // The ids list r1, r2 and r3. In the first, actor1 saw null, actor2 saw "object", and "2"
        // remains. The second is the mirror case.
        @Outcome(id = "null, object, 2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "2, null, object", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "null, null, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic"),
        @Outcome(id = "null, null, object", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic")
})
@State
public class GetAndSetString {

    // A new String[1] holds null, which is the value the first swap returns.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] array = new String[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.arrayElementVarHandle(String[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(LLL_Result r) {
        // The cast types the call's return as String. The value returned is the reference the
        // element held just before this swap.
        r.r1 = (String) vh.getAndSet(array, 0, "object");
    }

    @Actor
    public void actor2(LLL_Result r) {
        r.r2 = (String) vh.getAndSet(array, 0, "2");
    }

    @Arbiter
    public void arbiter1(LLL_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
