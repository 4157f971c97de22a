/*
 * Stress test on two char fields: actor1 writes 'A' to x, runs a store-store fence, then writes
 * 'A' to field, while actor2 reads field, runs a full fence, then reads x into a CC_Result. The
 * outcomes mark r1 = 'A' with r2 = '\0' as forbidden: field seen updated while x is not.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest1;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.CC_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests VarHandle methods which take effect of store store fence.")
@Outcome.Outcomes({
        @Outcome(id = {"\0, \0"} , expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update"),
        @Outcome(id = {"\0, A"} , expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after x is already updated but var hasn't yet"),
        @Outcome(id = {"A, \0"} , expect = Expect.FORBIDDEN, desc = "var won't be observed to be updated before x is updated"),
        @Outcome(id = {"A, A"} , expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely"),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class StoreStoreFenceChar {
    // Both Contended annotations pad x and field apart, so the two stores do not share a cache
    // line.
    @Contended
    @jdk.internal.vm.annotation.Contended
    char x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    char field;

    @Actor
    public void actor1() {
        x = 'A';
        // Orders the store to x before the store to field, which is what rules out seeing field as
        // 'A' while x is still '\0'.
        VarHandle.storeStoreFence();
        field = 'A';
    }

    @Actor
    public void actor2(CC_Result r) {
        r.r1 = field;
        // Keeps the read of x after the read of field, so a reader that saw field as 'A' must also
        // see x as 'A'.
        VarHandle.fullFence();
        r.r2 = x;
    }

}
