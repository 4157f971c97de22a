package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CASTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZZC_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndSet.")
@Outcome.Outcomes({
    @Outcome(id = "true, false, A", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
    @Outcome(id = "false, true, C", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
    @Outcome(id = "false, false, \u0000", expect = Expect.FORBIDDEN, desc = "not both shall fail"),
    @Outcome(id = "true, true, C", expect = Expect.FORBIDDEN, desc = "not both shall succeed"),
    @Outcome(id = "true, true, A", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
})
@State
public class CompareAndSetChar {

    @Contended
    @jdk.internal.vm.annotation.Contended
    char field;

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        try {
            vh = MethodHandles.lookup().findVarHandle(CompareAndSetChar.class, "field", char.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZC_Result r) {
        // try updating field from 0 to 'A'
        r.r1 = vh.compareAndSet(this, (char)0, 'A');
    }

    @Actor
    public void actor2(ZZC_Result r) {
        // try updating field from 0 to 'C'
        r.r2 = vh.compareAndSet(this, (char)0, 'C');
    }

    @Arbiter
    public void arbiter1(ZZC_Result r) {
        r.r3 = field;
    }

}
