/*
 * A state class: actor1 stores 42 into the plain float field a and then sets an AtomicInteger
 * guard to 42, while actor2 reads the guard first and a second. A non-zero guard is reported as
 * 42. Seeing guard 42 with a still 0.0 is forbidden, because the atomic set and get order the
 * earlier plain write before the read.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IF_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0.0",  expect = Expect.ACCEPTABLE,  desc = "Seeing default guard, can see any value"),
        @Outcome(id = "0, 42.0", expect = Expect.ACCEPTABLE,  desc = "Seeing default guard, can see any value"),
        @Outcome(id = "42, 42.0",  expect = Expect.ACCEPTABLE,  desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = "42, 0.0", expect = Expect.FORBIDDEN,  desc = "Seeing set guard, not seeing the updated value"),
})
@State
public class atomic_get_set_float {

    // Both fields carry Contended under both annotation names, padding them apart from each other.
    @Contended
    @jdk.internal.vm.annotation.Contended
    final AtomicInteger guard = new AtomicInteger();

    @Contended
    @jdk.internal.vm.annotation.Contended
    public float a;


    @Actor
    public void actor1() {

        // The plain write must come before guard.set, or seeing 42 in the guard would no longer
        // imply seeing 42 in a.
        this.a = 42;

        guard.set(42);

    }

    @Actor
    public void actor2(IF_Result res) {

        // The guard is read before a; swapping these reads would remove the ordering the forbidden
        // outcome relies on.
        res.r1 = (guard.get() == 0) ? 0 : 42;

        res.r2 = a;




    }
}
