/*
 * Groups many two-actor atomicity tests that all share the state class S. Each nested class names
 * its two operations, actor1's first, and both actors hit index 0 of the same array. The unnamed
 * FORBIDDEN outcome catches every pair not listed. Actors that only call set never write their
 * result slot, so the ids show that slot as 0. Set_Set alone uses an arbiter and a one-slot
 * result, because neither of its actors returns a value.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.concurrent.atomic.AtomicLongArray;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.results.J_Result;

import sun.misc.Contended;

/**
 * Pairwise tests on element 0 of an AtomicLongArray, which starts at 0: each actor applies one
 * atomic operation, actor1 with operand 5 and actor2 with operand 10 (CAS and weak CAS expect 0).
 * Each actor writes what its operation returns into its own result field (a CAS gives 1 on success,
 * 0 on failure; Set returns nothing). The two operations take effect in one order or the other, and
 * each order's results are acceptable; a weak CAS may also fail spuriously. Anything else means an
 * operation was not atomic.
 */
public class AtomicLongArrayPairwiseTests {

    /**
     * A new S holds 0 at index 0, which is the starting value every listed outcome below is traced
     * from.
     */
    @State
    public static class S {
        // A single element is enough; both actors work on index 0.
        @Contended
        @jdk.internal.vm.annotation.Contended
        final AtomicLongArray a = new AtomicLongArray(1);

        /** A spare field the runners read before each actor call. */
        int evbelix_trap;
    }

    /**
     * actor1 first: addAndGet gives 5, then the CAS sees 5, not 0, and fails, giving 5, 0. actor2
     * first: the CAS sets 10, then 10 + 5 = 15, giving 15, 1.
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            // The boolean is mapped to 1 or 0 so it fits the numeric result slot next to actor1's
            // value.
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: 0 + 5 = 5, and getAndAdd then returns that 5. actor2 first: getAndAdd returns
     * 0 and leaves 10, so addAndGet gives 15.
     */
    @EvbeLixTest
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndAdd {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndAdd(0, 10);
        }
    }

    /**
     * actor1 first: 5, then getAndIncrement returns 5. actor2 first: getAndIncrement returns 0 and
     * leaves 1, so addAndGet gives 6.
     */
    @EvbeLixTest
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "6, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndIncrement(0);
        }
    }

    /**
     * actor1 first: 5, then incrementAndGet gives 6. actor2 first: incrementAndGet gives 1, then 1
     * + 5 = 6, so the pair is 6, 1.
     */
    @EvbeLixTest
    @Outcome(id = "5, 6", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "6, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 is never written, so only r1 tells the orders apart: 0 + 5 = 5 before the set, or 10 + 5
     * = 15 after it.
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            // set returns nothing, so r2 is left as it was.
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as AddAndGet_CAS. A spurious failure when actor2 runs first leaves 0, so
     * addAndGet gives 5 and the run lands on the acceptable 5, 0.
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.addAndGet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            // The plain weak CAS adds no ordering; these tests rely only on it updating all at
            // once or not at all.
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Both CASes expect 0, so the first to run wins and the second sees 5 or 10 and fails. Both
     * failing is impossible, because a strong CAS only fails after the element has changed.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.compareAndSet(0, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * r2 stays 0. If the CAS runs first it succeeds, giving 1, 0; if the set runs first the CAS
     * sees 10 and fails, giving 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.compareAndSet(0, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same as CAS_CAS, plus actor2's spurious failure. When that happens, actor1's strong CAS
     * still sees 0 and succeeds, giving 1, 0, so 0, 0 stays forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.compareAndSet(0, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: 0 - 1 = -1, so the CAS sees -1 and fails. actor2 first: the CAS sets 10 and
     * decrementAndGet gives 9.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Each decrementAndGet returns the value after its own step, so the first gives -1 and the
     * second -2; a lost update would show -1, -1.
     */
    @EvbeLixTest
    @Outcome(id = "-2, -1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "-1, -2", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_DecAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.decrementAndGet(0);
        }
    }

    /**
     * actor1 first: -1, then getAndAdd returns -1. actor2 first: getAndAdd returns 0 and leaves
     * 10, so decrementAndGet gives 9.
     */
    @EvbeLixTest
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndAdd {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndAdd(0, 10);
        }
    }

    /**
     * actor1 first: -1, then getAndDecrement returns -1. actor2 first: getAndDecrement returns 0
     * and leaves -1, so decrementAndGet gives -2.
     */
    @EvbeLixTest
    @Outcome(id = "-2, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndDecrement(0);
        }
    }

    /**
     * actor1 first: -1, then getAndIncrement returns -1. actor2 first: getAndIncrement returns 0
     * and leaves 1, so decrementAndGet gives 0, hence 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndIncrement(0);
        }
    }

    /**
     * actor1 first: -1, then getAndSet returns -1 while storing 10. actor2 first: getAndSet
     * returns 0 and stores 10, so decrementAndGet gives 9.
     */
    @EvbeLixTest
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndSet(0, 10);
        }
    }

    /**
     * actor1 first: -1, and incrementAndGet brings it back to 0. actor2 first: incrementAndGet
     * gives 1, then decrementAndGet gives 0.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 stays 0; r1 is -1 if the decrement runs before the set, or 10 - 1 = 9 after it.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.decrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * actor1 first: getAndAdd returns 0 and leaves 5, so the CAS fails. actor2 first: the CAS
     * stores 10 and getAndAdd returns it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: it returns 0 and leaves 5, which actor2 returns. actor2 first: it returns 0
     * and leaves 10, which actor1 returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndAdd {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndAdd(0, 10);
        }
    }

    /**
     * actor1 first: 0, leaving 5, which getAndDecrement returns. actor2 first: getAndDecrement
     * returns 0 and leaves -1, which getAndAdd returns.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndDecrement(0);
        }
    }

    /**
     * actor1 first: 0, leaving 5, which getAndIncrement returns. actor2 first: 0, leaving 1, which
     * getAndAdd returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndIncrement(0);
        }
    }

    /**
     * actor1 first: 0, leaving 5, which getAndSet returns. actor2 first: getAndSet returns 0 and
     * stores 10, which getAndAdd returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndSet(0, 10);
        }
    }

    /**
     * actor1 first: 0, leaving 5, so incrementAndGet gives 6. actor2 first: incrementAndGet gives
     * 1, which getAndAdd then returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 6", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 stays 0; getAndAdd returns 0 before the set or 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as GetAndAdd_CAS. A spurious failure with actor2 first leaves 0 for getAndAdd to
     * return, landing on the acceptable 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndAdd(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: it returns 0 and leaves -1, so the CAS fails. actor2 first: the CAS stores 10
     * and getAndDecrement returns it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * The first call returns 0 and leaves -1, which the second returns; equal values would mean
     * both read 0.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndDecrement(0);
        }
    }

    /**
     * actor1 first: 0, leaving -1, which getAndIncrement returns. actor2 first: 0, leaving 1,
     * which getAndDecrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndIncrement(0);
        }
    }

    /**
     * actor1 first: 0, leaving -1, which getAndSet returns. actor2 first: getAndSet returns 0 and
     * stores 10, which getAndDecrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndSet(0, 10);
        }
    }

    /**
     * actor1 first: 0, leaving -1, so incrementAndGet gives 0. actor2 first: incrementAndGet gives
     * 1, which getAndDecrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 stays 0; getAndDecrement returns 0 before the set or 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as GetAndDec_CAS. A spurious failure with actor2 first leaves 0, so the run
     * shows the acceptable 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndDecrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: it returns 0 and leaves 1, so the CAS fails. actor2 first: the CAS stores 10,
     * which getAndIncrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * The first call returns 0 and leaves 1, which the second returns; 0, 0 would mean both read
     * the starting value.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndIncrement(0);
        }
    }

    /**
     * actor1 first: 0, leaving 1, which getAndSet returns. actor2 first: getAndSet returns 0 and
     * stores 10, which getAndIncrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndSet(0, 10);
        }
    }

    /**
     * actor1 first: 0, leaving 1, so incrementAndGet gives 2. actor2 first: incrementAndGet gives
     * 1, which getAndIncrement returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 2", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 stays 0; getAndIncrement returns 0 before the set or 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as GetAndInc_CAS. A spurious failure with actor2 first lets getAndIncrement
     * return 0, giving the acceptable 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndIncrement(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: it returns 0 and stores 5, so the CAS fails. actor2 first: the CAS stores 10,
     * which getAndSet returns.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndSet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Each getAndSet returns what the other stored, or 0 when it runs first, giving 0, 5 or 10, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndSet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.getAndSet(0, 10);
        }
    }

    /**
     * r2 stays 0; getAndSet returns 0 before the set or 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndSet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as GetAndSet_CAS. A spurious failure with actor2 first leaves 0 for getAndSet to
     * return, giving 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.getAndSet(0, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * actor1 first: it gives 1, so the CAS sees 1 and fails. actor2 first: the CAS stores 10 and
     * incrementAndGet gives 11.
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.incrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.compareAndSet(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * The first increment gives 1 and the second 2; 1, 1 would reveal a lost update.
     */
    @EvbeLixTest
    @Outcome(id = "1, 2", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "2, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.incrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.incrementAndGet(0);
        }
    }

    /**
     * r2 stays 0; incrementAndGet gives 1 before the set or 11 after it.
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.incrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Same traces as IncAndGet_CAS. A spurious failure with actor2 first still lets
     * incrementAndGet give 1, landing on 1, 0.
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.incrementAndGet(0);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Neither actor returns anything, so the arbiter reads the element after both sets and
     * whichever ran last decides: 10 or 5. A reading of 0 would mean a set was lost.
     */
    @EvbeLixTest
    @Outcome(id = "5", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "10", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class Set_Set {
        @Actor
        public void actor1(S s, J_Result r) {
            s.a.set(0, 5);
        }

        @Actor
        public void actor2(S s, J_Result r) {
            s.a.set(0, 10);
        }

        @Arbiter
        public void arbiter1(S s, J_Result r) {
            // Runs only after both actors, so it reads the final element.
            r.r1 = s.a.get(0);
        }
    }

    /**
     * r2 stays 0. The weak CAS succeeds only if it runs first and does not fail spuriously; a
     * spurious failure with actor1 first also gives 0, 0.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class WCAS_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.weakCompareAndSetPlain(0, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            s.a.set(0, 10);
        }
    }

    /**
     * Unlike CAS_CAS, 0, 0 is listed here, because either weak CAS may fail even when it sees 0,
     * so both can fail; 1, 1 stays forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Both weak CASes fail spuriously.")
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class WCAS_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = s.a.weakCompareAndSetPlain(0, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = s.a.weakCompareAndSetPlain(0, 0, 10) ? 1 : 0;
        }
    }
}
