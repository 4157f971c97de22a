/*
 * Load-store ordering test: each actor reads one shared string and then writes the other. actor1
 * loads x and stores field, while actor2 loads field and stores x. The two actors form a cycle, so
 * "object, object" would need each load to see a store that comes after the other thread's load in
 * program order. actor1 uses releaseFence as its load-to-store barrier, and actor2 uses fullFence,
 * which also orders earlier loads before later stores.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadStoreFenceTest1;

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
 * r1 is x as actor1 reads it before writing field; r2 is field as actor2 reads it before writing x.
 * Seeing both writes would mean a load took a value from a store that comes after the other
 * thread's load, with a fence between each load and the store after it.
 */
@EvbeLixTest
@Description("Tests VarHandle methods which take effect of load store fence.")
@Outcome(id = "null, null", expect = Expect.ACCEPTABLE, desc = "both loads happen before both stores")
@Outcome(id = "null, object", expect = Expect.ACCEPTABLE, desc = "actor2 observe the store of actor1, actor1 not the store of actor2")
@Outcome(id = "object, null", expect = Expect.ACCEPTABLE, desc = "actor1 observe the store of actor2, actor2 not the store of actor1")
@Outcome(id = "object, object", expect = Expect.FORBIDDEN, desc = "a store won't be observed by a load that comes before it")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class ReleaseFenceString {

    @Contended
    @jdk.internal.vm.annotation.Contended
    String x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    String field;

    @Actor
    public void actor1(LL_Result r) {
        r.r1 = x;
        // Orders the load of x before the store to field.
        VarHandle.releaseFence();
        field = "object";
    }

    @Actor
    public void actor2(LL_Result r) {
        r.r2 = field;
        // Keeps actor2's load of field ahead of its store to x. Both sides of the cycle must be
        // ordered before "object, object" is ruled out.
        VarHandle.fullFence();
        x = "object";
    }

}
