/*
 * Holds the state for a race in which two actors call compareAndExchangeAcquire on element 0 of a
 * one-element long array, each expecting 0 and writing -1 or -2, and an arbiter then reads the
 * element. The outcome annotations accept only the results in which exactly one exchange
 * succeeded.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJJ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome(id = {"-2, 0, -2"}, expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id = {"0, -1, -1"}, expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id = {"0, 0, 0"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = {"0, 0, -2"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@Outcome(id = {"0, 0, -1"}, expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
@State
public class CompareAndExchangeAcquireLong {
    // Element 0 starts at the long default of 0, the value both actors expect.
    @Contended
    @jdk.internal.vm.annotation.Contended
    long[] array = new long[1];
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            // Any exception is rethrown unchecked, so a failed lookup stops the class from
            // initializing.
            VH = MethodHandles.arrayElementVarHandle(long[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(JJJ_Result r) {
        // Stores the witness value. If actor2 went first, r1 is -2, r2 is 0 and the arbiter reads
        // -2, which gives the outcome "-2, 0, -2".
        r.r1 = (long) VH.compareAndExchangeAcquire(array, 0, 0L, -1L);
    }

    @Actor
    public void actor2(JJJ_Result r) {
        r.r2 = (long) VH.compareAndExchangeAcquire(array, 0, 0L, -2L);
    }

    @Arbiter
    public void arbiter1(JJJ_Result r) {
        r.r3 = array[0];
    }
}
