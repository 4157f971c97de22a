/*
 * Declares the state for a coherence check on one long field: actor1 stores -1 into x with an
 * opaque write, and actor2 reads x twice with opaque reads into r1 and r2. The outcome annotations
 * accept every pair except -1 followed by 0, because a later read must not see an older value than
 * an earlier read of the same variable.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.opaque;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "0, 0",    expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race.")
@Outcome(id = "0, -1",   expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency.")
@Outcome(id = "-1, -1",  expect = Expect.ACCEPTABLE, desc = "Observers sees both read.")
@Outcome(id = "-1, 0",   expect = Expect.FORBIDDEN,  desc = "Seeing first read, but not second: coherence violation.")
@State
public class LongTest {

    /**
     * The Contended annotations pad x so it does not share a cache line with neighbouring data.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    long x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;
    static {
        // A lookup failure becomes an IllegalStateException, which fails class initialization.
        try {
            VH = MethodHandles.lookup().findVarHandle(LongTest.class, "x", long.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        VH.setOpaque(this, -1L);
    }

    @Actor
    public void actor2(JJ_Result r) {
        // The casts match the long type the handle was built with, so getOpaque's result is a
        // plain long.
        r.r1 = (long)VH.getOpaque(this);
        r.r2 = (long)VH.getOpaque(this);
    }
}
