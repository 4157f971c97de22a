/*
 * Checks that getAndAdd on a long array element is atomic. Both actors subtract 1 from an element
 * that starts at 0 and each records the value it saw. The arbiter then records the final total.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.GetAndAddTest;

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
 * Both actors add -1 to the single array element. The one that goes first sees 0 and the other sees
 * -1, so the arbiter reads -2; a final -1 would mean an update was lost.
 */
@EvbeLixTest
@Description("Tests atomicity of getAndAdd.")
@Outcome.Outcomes({
        // The ids list r1, r2 and r3. Two atomic adds must return 0 and -1 in some order and leave
        // -2.
        @Outcome(id = "-1, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
        @Outcome(id = "0, -1, -2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndAdd is atomic")
})
@State
public class GetAndAddLong {

    // A new long[1] starts at 0, which is why the first getAndAdd returns 0.
    @Contended
    @jdk.internal.vm.annotation.Contended
    long[] array = new long[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.arrayElementVarHandle(long[].class);
        } catch (Exception e) {
            // A failed lookup makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(JJJ_Result r) {
        // The cast sets the return type of this signature-polymorphic call to long, which matches
        // the array's element type.
        r.r1 = (long) vh.getAndAdd(array, 0, -1L);
    }

    @Actor
    public void actor2(JJJ_Result r) {
        // actor2 does the same as actor1, so the two results differ only in which add took effect
        // first.
        r.r2 = (long) vh.getAndAdd(array, 0, -1L);
    }

    @Arbiter
    public void arbiter1(JJJ_Result r) {
        // Runs after both actors, so it reads the final value.
        r.r3 = array[0];
    }
}
