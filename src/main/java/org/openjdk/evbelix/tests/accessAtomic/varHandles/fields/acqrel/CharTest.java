package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.C_Result;

import sun.misc.Contended;

/**
 * Checks that a release write to a char field is seen whole: the reader gets either the default
 * zero char or the written A.
 */
@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "\u0000", expect = Expect.ACCEPTABLE, desc = "Default value for the field. Allowed to see this: data race."),
        @Outcome(id = "A", expect = Expect.ACCEPTABLE, desc = "The value set by the actor thread. Observer sees the complete update."),
        @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
})
@State
public class CharTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    char x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle VH;

    static {
        try {
            VH = MethodHandles.lookup().findVarHandle(CharTest.class, "x", char.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Actor
    public void actor1() {
        VH.setRelease(this, 'A');
    }

    @Actor
    public void actor2(C_Result r) {
        r.r1 = (char) VH.getAcquire(this);
    }

}
