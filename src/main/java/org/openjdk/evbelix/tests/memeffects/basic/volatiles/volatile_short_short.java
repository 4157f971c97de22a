/*
 * Checks that a plain short write made before a volatile short write is visible to a thread that
 * reads the volatile field first. actor1 sets a and then f, both to 42. actor2 reads f and then a
 * and reports both.
 */
package org.openjdk.evbelix.tests.memeffects.basic.volatiles;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.SS_Result;

import sun.misc.Contended;

/**
 * Both fields are set to 42, so each id pairs the guard's value with a's value directly.
 */
@EvbeLixTest
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "0, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "42, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class volatile_short_short {

    /**
     * The volatile write of f comes after the plain write of a. A reader that sees f as 42 must
     * then see a as 42, which is why "42, 0" is forbidden.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile short f;

    /**
     * a is a plain field. Only the volatile f orders it between the two actors.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    public short a;

    @Actor
    public void actor1() {
        a = 42;
        f = 42;
    }

    @Actor
    public void actor2(SS_Result r) {
        // f is read before a. Reversing these reads would let "42, 0" appear legitimately.
        r.r1 = f;
        r.r2 = a;
    }

}
