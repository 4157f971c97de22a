/*
 * Checks that a plain int write made before a volatile byte write is visible to a thread that
 * reads the volatile byte first. actor1 writes a and then f, and actor2 reads f and then a and
 * reports the pair.
 */
package org.openjdk.evbelix.tests.memeffects.basic.volatiles;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.BI_Result;

import sun.misc.Contended;

/**
 * The guard is set to 1, not 42, so the first number in each id is 0 or 1, while the value field
 * still shows 42.
 */
@EvbeLixTest
@Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "0, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value")
@Outcome(id = "1, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value")
@Outcome(id = "1, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
@State
public class volatile_byte_int {

    /**
     * The volatile write of f comes after the plain write of a. A reader that sees f as 1 must
     * then see a as 42, which is why "1, 0" is forbidden.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile byte f;

    /**
     * a is a plain field. Only the volatile f orders it between the two actors.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    public int a;

    @Actor
    public void actor1() {
        a = 42;
        f = 1;
    }

    @Actor
    public void actor2(BI_Result r) {
        // f is read before a. Reversing these reads would let "1, 0" appear legitimately.
        r.r1 = f;
        r.r2 = a;
    }

}
