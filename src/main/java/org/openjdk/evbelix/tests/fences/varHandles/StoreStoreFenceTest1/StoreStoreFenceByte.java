/*
 * Byte version of the message-passing check. actor1 stores -1 to x and then -1 to field, with a
 * store-store fence between the two stores, and actor2 reads field and then x. The zeros in the
 * outcome ids are the default values of fresh byte fields, and -1 marks a completed store. "-1, 0"
 * is forbidden because the writer's fence makes x visible no later than field, and the reader's
 * fence keeps its two loads in order.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest1;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.BB_Result;

import sun.misc.Contended;

/**
 * r1 is field and r2 is x, as actor2 reads them.
 */
@EvbeLixTest
@Description("Tests VarHandle methods which take effect of store store fence.")
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update")
@Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after x is already updated but var hasn't yet")
@Outcome(id = "-1, 0", expect = Expect.FORBIDDEN, desc = "var won't be observed to be updated before x is updated")
@Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class StoreStoreFenceByte {

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte field;

    @Actor
    public void actor1() {
        x = -1;
        // Orders the store to x before the store to field.
        VarHandle.storeStoreFence();
        field = -1;
    }

    @Actor
    public void actor2(BB_Result r) {
        // Read first, so that a -1 here followed by a 0 for x would show that the stores were seen
        // out of order.
        r.r1 = field;
        // Keeps the read of x after the read of field, so "-1, 0" can only come from the
        // stores being seen out of order.
        VarHandle.fullFence();
        r.r2 = x;
    }

}
