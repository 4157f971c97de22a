/*
 * Declares a coherence test on a single int array element accessed through an array-element
 * VarHandle. actor1 release-stores -1 while actor2 acquire-loads the element twice into II_Result.
 * The outcome annotations mark "-1, 0" as forbidden, since that would mean seeing the new value
 * and then the older default.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = {"0, 0"}  , expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race.")
@Outcome(id = {"0, -1"} , expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency.")
@Outcome(id = {"-1, -1"}, expect = Expect.ACCEPTABLE, desc = "Observers sees both read.")
@Outcome(id = {"-1, 0"} , expect = Expect.FORBIDDEN,  desc = "Seeing first read, but not second: coherence violation.")
@State
public class IntTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(int[].class);

    @Contended
    @jdk.internal.vm.annotation.Contended
    int[] xs = new int[1];

    @Actor
    public void actor1() {
        VH.setRelease(xs, 0, -1);
    }

    @Actor
    public void actor2(II_Result r) {
        // The two loads are ordered, so once r1 reads -1, r2 reading 0 would break coherence.
        r.r1 = (int) VH.getAcquire(xs, 0);
        r.r2 = (int) VH.getAcquire(xs, 0);
    }

}
