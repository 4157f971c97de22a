/*
 * Holds the shared state and the two actors for a fence test on String fields. actor1 writes
 * field, issues a store-store fence, then writes y, while actor2 reads y, issues a full fence,
 * then reads field. The outcome table forbids seeing y set while field is still null, because the
 * fence keeps the store to field ahead of the store to y.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

@EvbeLixTest
@State
@Outcome.Outcomes({
        @Outcome(id = "null, null", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update"),
        @Outcome(id = "null, object", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after var is already updated but y hasn't yet"),
        @Outcome(id = "object, null", expect = Expect.FORBIDDEN, desc = "y won't be observed to be updated before var is updated"),
        @Outcome(id = "object, object", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely"),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@Description("Tests VarHandle methods which take effect of store store fence.")
public class StoreStoreFenceString {

    // Contended padding keeps y and field apart in memory, so the two fields do not share a cache
    // line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String y;

    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Actor
    public void actor1() {
        field = "object";
        VarHandle.storeStoreFence();
        y = "object";
    }

    @Actor
    public void actor2(LL_Result r) {
        r.r1 = y;
        VarHandle.fullFence();
        r.r2 = field;
    }
}
