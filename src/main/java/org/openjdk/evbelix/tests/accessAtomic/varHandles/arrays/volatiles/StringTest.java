/*
 * Tests that a volatile VarHandle write of a String reference into an array slot is never seen
 * torn. actor1 stores "object" into xs[0] while actor2 loads xs[0] into its result. The loaded
 * reference is matched against the declared outcomes, so only the initial null or the stored
 * reference can be counted as acceptable.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.L_Result;

import sun.misc.Contended;

/**
 * Checks that a volatile write to one String array element is seen whole: the reader gets either
 * the default null or the written "object".
 */
@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "null", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "object", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class StringTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(String[].class);

    // Only index 0 is written or read.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] xs = new String[1];

    @Actor
    public void actor1() {
        // Volatile mode also orders this store with other memory accesses, but the test checks
        // only that the reference arrives whole.
        VH.setVolatile(xs, 0, "object");
    }

    @Actor
    public void actor2(L_Result r) {
        r.r1 = (String) VH.getVolatile(xs, 0);
    }

}
