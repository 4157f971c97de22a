/*
 * Checks whether a reader that sees a volatile array made by Arrays.copyOf also sees its copied
 * contents. actor1 publishes a copy of the one-element static source holding -1. actor2 records
 * the array's class, length and element, or the complete-update values when nothing has been
 * published yet.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.small.volatiles;

import java.util.Arrays;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIS_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "true, 1, 0", expect = Expect.FORBIDDEN, desc = "Seeing array, but not its contents.")
@Outcome(id = "true, 1, -1", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class ShortTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final short[] src;

    static {
        src = new short[1];
        src[0] = -1;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile short[] copy;

    @Actor
    public void actor1() {
        copy = Arrays.copyOf(src, 1);
    }

    @Actor
    public void actor2(ZIS_Result r) {
        short[] u = copy;
        if (u != null) {
            r.r1 = (u.getClass() == short[].class);
            r.r2 = u.length;
            r.r3 = u[0];
        } else {
            // A null read is recorded as "true, 1, -1". Only a published array whose element reads
            // 0 produces the forbidden outcome.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = -1;
        }
    }

}
