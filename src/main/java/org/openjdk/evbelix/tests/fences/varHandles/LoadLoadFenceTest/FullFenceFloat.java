/*
 * Shares two padded float fields between two actors that each put a VarHandle.fullFence between
 * two accesses. actor1 stores x and then field, and actor2 loads field into r1 and then x into r2.
 * The outcome table forbids r1 holding the written value while r2 still holds zero, since the
 * fences order both sides.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadLoadFenceTest;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.FF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests VarHandle methods which take effect of load load fence.")
@Outcome.Outcomes({
        @Outcome(id = "0.0, 0.0", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update"),
        @Outcome(id = "0.0, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after x is already updated but var hasn't yet"),
        @Outcome(id = "2.3509528E-38, 0.0", expect = Expect.FORBIDDEN, desc = "var won't be observed to be updated before x is updated"),
        @Outcome(id = "2.3509528E-38, 2.3509528E-38", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely"),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class FullFenceFloat {

    // Both annotations pad the fields so x and field are kept apart in memory; each annotation is
    // honored only on runtimes that support it.
    @jdk.internal.vm.annotation.Contended
    @Contended
    float x;
    @jdk.internal.vm.annotation.Contended
    @Contended
    float field;

    @Actor
    public void actor1() {
        x = 2.3509528e-38F;
        // Orders the store to x before the store to field.
        VarHandle.fullFence();
        field = 2.3509528e-38F;
    }

    @Actor
    public void actor2(FF_Result r) {
        r.r1 = field;
        // Orders the load of field before the load of x, so seeing the new field implies seeing
        // the new x.
        VarHandle.fullFence();
        r.r2 = x;
    }

}
