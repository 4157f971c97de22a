/*
 * One @State class with two actors. thread1 writes x, then the volatile b, then y. thread2 reads
 * y, b and x into an III_Result. The outcome table forbids reading b = 1 with x = 0 and allows y =
 * 1 with b = 0.
 */
package org.openjdk.evbelix.samples.jmm.advanced;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

/**
 * A volatile access is not a fence. It is tempting to put a volatile write between two plain
 * writes and read the three back in reverse, as if the volatile were a wall that nothing crosses:
 * "the write to y comes after the write to b, so whoever sees y = 1 must see x = 1 as well".
 * The memory model promises no such thing.
 *
 * <p>What a volatile does give is a happens-before edge from a volatile write to every volatile
 * read that sees it. So a reader that sees b = 1 must then see x = 1, which was written before b.
 * Nothing at all is said of the plain write to y that follows b: it may become visible before b
 * and before x, and the plain read of y may be satisfied after the read of b. Seeing y = 1 alone
 * proves nothing.
 */
public class AdvancedJMM_15_VolatilesAreNotFences {

    /**
     * thread1 writes x, the volatile b, then y; thread2 reads them back in reverse order: y into
     * r1, b into r2, x into r3.
     */
    @EvbeLixTest
    @Outcome(id = {"0, 0, 0", "0, 0, 1"}, expect = Expect.ACCEPTABLE, desc = "b is not seen yet; x is a plain racy read and may be seen or not.")
    @Outcome(id = {"0, 1, 1", "1, 1, 1"}, expect = Expect.ACCEPTABLE, desc = "b is seen, and with it x, which was written before b.")
    @Outcome(id = {"1, 0, 0", "1, 0, 1"}, expect = Expect.ACCEPTABLE_INTERESTING, desc = "y is seen before b: the volatile is no fence for the plain accesses around it. Allowed by the memory model.")
    @Outcome(id = {"0, 1, 0", "1, 1, 0"}, expect = Expect.FORBIDDEN, desc = "b is seen but x is not: the volatile write and read of b order x before the read of x.")
    @State
    public static class Volatiles {
        int x;
        int y;
        volatile int b;

        @Actor
        public void thread1() {
            x = 1;
            // The volatile write orders the earlier x = 1 before it for any reader of b, but it
            // puts no bound on the later write of y.
            b = 1;
            y = 1;
        }

        @Actor
        public void thread2(III_Result r) {
            // A plain read with no edge to y = 1, so r1 = 1 says nothing about b or x.
            r.r1 = y;
            r.r2 = b;
            // This read comes after the volatile read of b, so when r2 is 1 it must see x = 1.
            r.r3 = x;
        }
    }

}
