/*
 * Checks whether one opaque write of true into a one-element boolean array can be seen as anything
 * other than the old or the new value. Actor1 writes element 0 through the array VarHandle and
 * actor2 reads it into a Z_Result. The outcome annotations accept false and true and forbid every
 * other result.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque;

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
@Outcome(id = "false",
        expect = Expect.ACCEPTABLE,
        desc = "Default value for the field. Allowed to see this: data race."
)
@Outcome(id = "true",
        expect = Expect.ACCEPTABLE,
        desc = "The value set by the actor thread. Observer sees the complete update."
)
@Outcome(
        expect = Expect.FORBIDDEN,
        desc = "Other values are forbidden: atomicity violation."
)
@State
public class BooleanTest {


    /**
     * The VarHandle has a boolean[] array coordinate and an int index, so each access names the
     * array and then the element. The Contended annotations ask the VM to pad the field away from
     * its neighbours.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(boolean[].class);
    @Contended
    @jdk.internal.vm.annotation.Contended
    boolean[] xs = new boolean[1];

    @Actor
    public void actor1() {
        // The value is written in opaque mode. Opaque access is bitwise atomic, but it gives no
        // ordering against other variables.
        VH.setOpaque(xs, 0, true);
    }

    @Actor
    public void actor2(Z_Result  r) {
        // The cast fixes the call-site return type to boolean. Without it, the polymorphic
        // signature would return Object and the result would be boxed.
        r.r1 = (boolean) VH.getOpaque(xs,0);
    }

}
