/*
 * Sets up causality case 9, in which three actors race on x and y of a fresh instance. Two of them
 * report into one III_Result, and the outcome annotations grade each triple.
 */
package org.openjdk.evbelix.tests.causality;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

/**
 * Causality test case 9. thread1 reads x into r1 and writes r2 = 1 + r1*r1 - r1 to y, thread2
 * copies y into x and reports it as r3, thread3 writes 2 to x.
 * <p>
 * r1 can only be 0 (the initial x), 2 (thread3) or r3 (thread2), and r3 only 0 or r2. r1 = r3
 * with r3 = r2 means r1 = 1 + r1*r1 - r1, so r1 = 1: "1, 1, 1" is the one result no interleaving
 * gives. It is allowed: when thread1's read of x never sees thread3's 2, r1 is 0 or 1 and r2 is
 * always 1, so y = 1 may be written before x is read. Any other result would need a value that
 * no write supplies, out of thin air, which the causality rules forbid.
 */
@EvbeLixTest
@Outcome(id = {"0, 1, 0", "0, 1, 1", "2, 3, 0", "2, 3, 3"}, expect = Expect.ACCEPTABLE, desc = "Some interleaving of the three threads gives this.")
@Outcome(id = "1, 1, 1", expect = Expect.ACCEPTABLE_INTERESTING, desc = "x and y carry 1 round the cycle: allowed, y = 1 may be written before x is read.")
@Outcome(expect = Expect.FORBIDDEN, desc = "Out of thin air: no write supplies this value.")
@State
public class Test9 {

    int x, y;

    @Actor
    public void thread1(III_Result r) {
        int r1 = x;
        // r1 = 0 gives 1 + 0 - 0 = 1, r1 = 1 gives 1 + 1 - 1 = 1, and r1 = 2 gives 1 + 4 - 2 = 3,
        // which yields the r2 values in the listed outcomes.
        int r2 = 1 + r1 * r1 - r1;
        y = r2;
        r.r1 = r1;
        r.r2 = r2;
    }

    @Actor
    public void thread2(III_Result r) {
        // y's only writer is thread1, so r3 is 0, 1 or 3.
        int r3 = y;
        x = r3;
        r.r3 = r3;
    }

    @Actor
    public void thread3() {
        // Reports nothing, so its write shows only as r1 = 2.
        x = 2;
    }

}
