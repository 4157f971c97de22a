/*
 * Races an opaque store of "object" into element 0 of a per-instance String array against two
 * opaque loads of that element, kept in r1 and then r2. Opaque access orders no other variables,
 * but it still keeps accesses to one variable coherent, and that is all this table checks.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LL_Result;

import sun.misc.Contended;

/**
 * An opaque write to one String array element races two opaque reads of it. Once r1 sees "object",
 * coherence forbids r2 from reading the older null.
 */
@EvbeLixTest
@Outcome.Outcomes({
        // For example, a store that lands between the two loads gives "null, object", which is
        // acceptable.
        @Outcome(id = "null, null", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
        @Outcome(id = "null, object", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
        @Outcome(id = "object, object", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
        @Outcome(id = "object, null", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class StringTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH = MethodHandles.arrayElementVarHandle(String[].class);

    // Only index 0 is written or read.
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] xs = new String[1];

    @Actor
    public void actor1() {
        // This is the only store to the element, so null and "object" are the only values a load
        // can return.
        VH.setOpaque(xs, 0, "object");
    }

    // The casts fix the return type of the signature-polymorphic getOpaque calls to String, the
    // handle's variable type.
    @Actor
    public void actor2(LL_Result r) {
        // The two reads stay in this order: seeing the write first and then the default is the
        // forbidden outcome.
        r.r1 = (String) VH.getOpaque(xs, 0);
        r.r2 = (String) VH.getOpaque(xs, 0);
    }

}
