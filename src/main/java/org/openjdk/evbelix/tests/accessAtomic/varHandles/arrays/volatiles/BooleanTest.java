/*
 * Checks that a volatile VarHandle write of true into the single element of a one-element boolean
 * array is seen whole by a concurrent volatile read. The reader may see only the default false or
 * the written true, and any other value counts as forbidden.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.Z_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "false", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "true", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class BooleanTest {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(boolean[].class);

    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean[] xs = new boolean[1];

    @Actor
    public void actor1() {
        VH.setVolatile(xs, 0, true);
    }

    @Actor
    public void actor2(Z_Result r) {
        r.r1 = (boolean) VH.getVolatile(xs, 0);
    }

}
