package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.CCC_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({
        @Outcome(id = "C, \0, C", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "\0, A, A", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "\0, \0, \0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "\0, \0, C", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "\0, \0, A", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic")
})
@State
public class CompareAndExchangeAcquireChar {

    @Contended
    @jdk.internal.vm.annotation.Contended
    char field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.lookup().findVarHandle(
                    CompareAndExchangeAcquireChar.class, "field", char.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(CCC_Result r) {
        r.r1 = (char) vh.compareAndExchangeAcquire(this, '\u0000', 'A');
    }

    @Actor
    public void actor2(CCC_Result r) {
        r.r2 = (char) vh.compareAndExchangeAcquire(this, '\u0000', 'C');
    }

    @Arbiter
    public void arbiter1(CCC_Result r) {
        r.r3 = field;
    }

}
