/*
 * Checks that VarHandle.releaseFence keeps two int stores in order for a reader on another thread.
 * actor1 sets field and then y to -1. actor2 reads y, then field, into an II_Result that is
 * matched against the Outcome ids. Both fields start at the int default 0, so "-1, 0", which is
 * the new y with the old field, is the one forbidden pair.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.II_Result;

import sun.misc.Contended;

/**
 * r1 is y and r2 is field, as actor2 reads them.
 */
@EvbeLixTest
@Description("Tests VarHandle methods which take effect of store store fence.")
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update")
@Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after var is already updated but y hasn't yet")
@Outcome(id = "-1, 0", expect = Expect.FORBIDDEN, desc = "y won't be observed to be updated before var is updated")
@Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class ReleaseFenceInt {

    /**
     * Both Contended annotations ask the JVM to pad y away from field, so the two stores do not
     * share a cache line.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    int y;

    @Contended
    @jdk.internal.vm.annotation.Contended
    int field;

    @Actor
    public void actor1() {
        field = -1;
        // Orders the store to field before the store to y.
        VarHandle.releaseFence();
        y = -1;
    }

    @Actor
    public void actor2(II_Result r) {
        r.r1 = y;
        // Keeps the read of field after the read of y, so "-1, 0" can only come from the
        // stores being seen out of order.
        VarHandle.fullFence();
        r.r2 = field;
    }

}
