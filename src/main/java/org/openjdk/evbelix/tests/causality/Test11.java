/*
 * Sets up causality case 11 as a four-variable chain of copies. Two actors run concurrently on a
 * fresh instance and fill one IIII_Result, which the outcome annotations grade as acceptable,
 * interesting or forbidden.
 */
package org.openjdk.evbelix.tests.causality;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

/**
 * Causality test case 11. thread1 copies z to w (r1) and then x to y (r2); thread2 reads w (r4),
 * copies y to z (r3) and then writes 1 to x.
 * <p>
 * Each value comes from the one write to its variable or is 0: r2 is 0 or 1, r3 is 0 or r2, r1
 * is 0 or r3, r4 is 0 or r1. In any interleaving r3 stays 0, since y = 1 needs x = 1, which
 * thread2 writes only after reading y; so only r2 may be 1. The two pairs of statements in each
 * thread are independent, and reordering them gives "0, 1, 1, 0", "1, 1, 1, 0" and "1, 1, 1, 1"
 * in plain interleavings of the new order: allowed. Any other result breaks the chain of copies
 * back to the write of 1 to x, and would come out of thin air, which the causality rules forbid.
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 0, 0", "0, 1, 0, 0"}, expect = Expect.ACCEPTABLE, desc = "Some interleaving of the two threads gives this.")
@Outcome(id = {"0, 1, 1, 0", "1, 1, 1, 0", "1, 1, 1, 1"}, expect = Expect.ACCEPTABLE_INTERESTING, desc = "Independent statements reordered in each thread: allowed.")
@Outcome(expect = Expect.FORBIDDEN, desc = "Out of thin air: no chain of writes supplies this value.")
@State
public class Test11 {

    // All four start at 0 in each new instance, which is the 0 that any read may return when it
    // sees no write.
    int x, y, z, w;

    @Actor
    public void thread1(IIII_Result r) {
        int r1 = z;
        w = r1;
        int r2 = x;
        y = r2;
        // Results are stored from locals after all shared accesses, so each slot reports exactly
        // the value that was read.
        r.r1 = r1;
        r.r2 = r2;
    }

    @Actor
    public void thread2(IIII_Result r) {
        int r4 = w;
        int r3 = y;
        z = r3;
        // This is the only write of a nonzero constant, so every other nonzero value must trace
        // back to it.
        x = 1;
        r.r3 = r3;
        r.r4 = r4;
    }

}
