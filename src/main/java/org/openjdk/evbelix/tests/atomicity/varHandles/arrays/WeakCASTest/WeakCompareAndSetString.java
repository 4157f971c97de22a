/*
 * Two actors each try one weakCompareAndSet on element 0 of a one-slot String array, both
 * expecting null, and the arbiter reads the element afterwards.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZZL_Result;

import sun.misc.Contended;

/**
 * The element stays null only until one compare-and-set succeeds, so both cannot succeed; both
 * failing is allowed because weakCompareAndSet may fail spuriously, which leaves the element null.
 */
@EvbeLixTest
@Description("Tests atomicity of weakCompareAndSet.")
@State
@Outcome(id="true, false, object", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully")
@Outcome(id="false, true, 2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully")
@Outcome(id="false, false, null", expect = Expect.ACCEPTABLE, desc = "both may fail")
@Outcome(id="true, true, object", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
@Outcome(id="true, true, 2", expect = Expect.FORBIDDEN, desc = "not both shall succeed")
public class WeakCompareAndSetString {
    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] array = new String[1];

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final VarHandle vh;

    static {
        // Element handle for String[], shared by all instances; a lookup failure aborts class
        // initialisation.
        try {
            vh = MethodHandles.arrayElementVarHandle(String[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Actor
    public void actor1(ZZL_Result r) {
        r.r1 = vh.weakCompareAndSet(array, 0, null, "object");
    }

    @Actor
    public void actor2(ZZL_Result r) {
        r.r2 = vh.weakCompareAndSet(array, 0, null, "2");
    }

    @Arbiter
    public void arbiter1(ZZL_Result r) {
        r.r3 = array[0];
    }
}
