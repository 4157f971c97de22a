/*
 * Store-load test in the Dekker style: each actor writes its own shared string and then reads the
 * other one. actor1 writes x and reads field, and actor2 writes field and reads x. A full fence
 * sits between each store and the load after it, because among the VarHandle fences it is the one
 * that orders a store before a later load. With both orderings in place, whichever store comes
 * last precedes the other thread's load, so "null, null" cannot appear.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreLoadFenceTest;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

/**
 * r1 is field as actor1 reads it after writing x; r2 is x as actor2 reads it after writing field.
 * With a fence between each store and the load after it, at least one load sees the other
 * thread's store.
 */
@EvbeLixTest
@Description("Tests VarHandle methods which take effect of store load fence.")
@Outcome(id = "null, null", expect = Expect.FORBIDDEN, desc = "a load won't be performed before the store that comes before it")
@Outcome(id = "null, object", expect = Expect.ACCEPTABLE, desc = "actor1 runs before actor2 stores")
@Outcome(id = "object, null", expect = Expect.ACCEPTABLE, desc = "actor2 runs before actor1 stores")
@Outcome(id = "object, object", expect = Expect.ACCEPTABLE, desc = "both stores happen before both loads")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class FullFenceString {

    @Contended
    @jdk.internal.vm.annotation.Contended
    String x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Actor
    public void actor1(LL_Result r) {
        x = "object";
        // Orders the store to x before the load of field.
        VarHandle.fullFence();
        r.r1 = field;
    }

    @Actor
    public void actor2(LL_Result r) {
        field = "object";
        // Same store-load ordering for actor2. Both fences are required to rule out "null, null".
        VarHandle.fullFence();
        r.r2 = x;
    }

}
