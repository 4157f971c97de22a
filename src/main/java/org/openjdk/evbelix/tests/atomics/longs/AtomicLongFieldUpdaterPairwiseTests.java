/*
 * Runs two atomic operations on one shared long at the same time and checks their returned values
 * against the values that some serial order of the two could give. Each nested test gives actor1
 * and actor2 the same S and the same result object, so both operations act on one v. Every outcome
 * id lists r1 and then r2, or just r1 for the single-field result. Every expected number is worked
 * out from v starting at 0. A catch-all outcome with no id marks every other tuple as forbidden.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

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
 * Pairwise tests on a volatile long through an AtomicLongFieldUpdater, which starts at 0: each
 * actor applies one atomic operation, actor1 with operand 5 and actor2 with operand 10 (CAS and
 * weak CAS expect 0). Each actor writes what its operation returns into its own result field (a CAS
 * gives 1 on success, 0 on failure; Set returns nothing). The two operations take effect in one
 * order or the other, and each order's results are acceptable; a weak CAS may also fail spuriously.
 * Anything else means an operation was not atomic.
 */
public class AtomicLongFieldUpdaterPairwiseTests {

    /**
     * Holds the field that both actors share. U is static, so one updater serves every S instance,
     * while each S has its own v.
     */
    @State
    public static class S {
        /**
         * newUpdater finds v by its name in the string. If v is renamed without this string, or v
         * stops being a volatile long, S fails to initialise and no test in the class can run.
         * Both Contended annotations are applied. A JDK that honours either one pads the field
         * away from nearby data.
         */
        @Contended
        @jdk.internal.vm.annotation.Contended
        static final AtomicLongFieldUpdater<S> U = AtomicLongFieldUpdater.newUpdater(S.class, "v");

        /**
         * v is never assigned in this class, so it starts at the Java default of 0, which every
         * outcome assumes. All reads and writes go through U.
         */
        @Contended
        @jdk.internal.vm.annotation.Contended
        volatile long v;
    }

    /**
     * Both calls return the value after the add. Whichever add runs first sees its own operand,
     * and the second sees the sum. 0+5=5, then 5+10=15, gives "5, 15". 0+10=10, then 10+5=15,
     * gives "15, 10". If both read 0 and each wrote only its own sum, the tuple would be "5, 10",
     * which is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "5, 15", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 10", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_AddAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.addAndGet(s, 10);
        }
    }

    /**
     * The CAS expects 0, so it succeeds only if it runs before the add. It then stores 10 and the
     * add returns 15, giving "15, 1". If the add runs first, v is 5, the CAS fails, and r2 is 0,
     * giving "5, 0".
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            // The ternary turns the CAS boolean into the 1 or 0 stored in the long result field.
            // The outcome ids depend on this mapping.
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * The final value is 4 either way, and only the returned values differ. If actor1 runs first,
     * the add gives 5 and then the decrement gives 4, so the id is "5, 4". If actor2 runs first,
     * the decrement gives -1 and then -1+5 gives 4, so the id is "4, -1".
     */
    @EvbeLixTest
    @Outcome(id = "4, -1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "5, 4", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_DecAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.decrementAndGet(s);
        }
    }

    /**
     * getAndAdd returns the value before its own add. If it runs first it returns 0, and addAndGet
     * later gives 10+5=15, so the id is "15, 0". If it runs second it returns the 5 that actor1
     * left, which matches actor1's own 5, so the id is "5, 5".
     */
    @EvbeLixTest
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndAdd {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndAdd(s, 10);
        }
    }

    /**
     * getAndDecrement returns the old value. If it runs first it returns 0 and leaves -1, so the
     * add gives 4 and the id is "4, 0". If it runs after the add it returns 5, so the id is "5,
     * 5".
     */
    @EvbeLixTest
    @Outcome(id = "4, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndDecrement(s);
        }
    }

    /**
     * If the increment runs first it returns 0 and leaves 1, so the add gives 6 and the id is "6,
     * 0". If it runs after the add it returns 5, so the id is "5, 5".
     */
    @EvbeLixTest
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "6, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndIncrement(s);
        }
    }

    /**
     * getAndSet returns the value it replaces. If it runs first it returns 0 and stores 10, so the
     * add gives 15. If it runs second it replaces the 5 from the add, so the id is "5, 5".
     */
    @EvbeLixTest
    @Outcome(id = "5, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * actor2 writes no result, so r2 is 0 in both listed ids. Only r1 tells the orders apart: 5
     * when the add runs on 0, and 15 when it runs on the 10 that set stored.
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * The numbers match the strong CAS test. If the weak CAS fails spuriously while v is still 0,
     * v stays 0 and the add returns 5. The tuple is then "5, 0", which is already listed, so
     * spurious failures need no extra outcome.
     */
    @EvbeLixTest
    @Outcome(id = "5, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "15, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class AddAndGet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.addAndGet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Both CAS calls expect 0. Whichever runs first moves v to 5 or 10, so exactly one succeeds,
     * giving "1, 0" or "0, 1". The tuple "1, 1" would mean both saw 0, and it is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.compareAndSet(s, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * r2 is never written, so it is 0 in both ids. The CAS succeeds only if it runs before the
     * set. After the set, v is 10 and the CAS fails, so the id is "0, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.compareAndSet(s, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the weak CAS fails spuriously while v is 0, v stays 0 and the strong CAS then succeeds,
     * giving "1, 0". A strong CAS fails only when v differs from 0, so "0, 0" cannot come from any
     * order and is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class CAS_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.compareAndSet(s, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If the decrement runs first it returns -1, and the CAS then sees -1 and fails, so the id is
     * "-1, 0". If the CAS runs first it stores 10, and the decrement gives 9, so the id is "9, 1".
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Both actors run the same operation. The first returns -1 and the second returns -2, in
     * either order. The tuple "-1, -1" would mean both decremented from 0, and it is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "-2, -1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "-1, -2", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_DecAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.decrementAndGet(s);
        }
    }

    /**
     * If actor1 runs first, it returns -1 and getAndDecrement returns that same -1. If actor2 runs
     * first, it returns 0 and leaves -1, and decrementAndGet then gives -2, so the id is "-2, 0".
     */
    @EvbeLixTest
    @Outcome(id = "-2, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndDecrement(s);
        }
    }

    /**
     * If the decrement runs first, it gives -1 and getAndSet returns that -1 while storing 10. If
     * getAndSet runs first, it returns 0 and stores 10, and the decrement gives 9, so the id is
     * "9, 0".
     */
    @EvbeLixTest
    @Outcome(id = "-1, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * Both calls return the value after their step, and the steps cancel, so the second always
     * returns 0. Decrement first gives -1 and then 0, so the id is "-1, 0". Increment first gives
     * 1 and then 0, so the id is "0, 1".
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.incrementAndGet(s);
        }
    }

    /**
     * r2 is never written. r1 is -1 when the decrement acts on 0, and 9 when it acts on the 10
     * that set stored.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the weak CAS fails spuriously before the decrement, v stays 0 and the decrement gives -1.
     * The tuple is then "-1, 0", the same as when the decrement runs first.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "9, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class DecAndGet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.decrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * getAndAdd returns the old value. If it runs first it returns 0 and leaves 5, so the CAS
     * fails and the id is "0, 0". If the CAS runs first it stores 10 and getAndAdd returns 10, so
     * the id is "10, 1".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Both calls return old values. If actor1 runs first, the ids are 0 and then 5. If actor2 runs
     * first, it returns 0 and leaves -1, which actor1 then returns, so the id is "-1, 0".
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndDecrement(s);
        }
    }

    /**
     * If actor1 runs first, it returns 0 and getAndIncrement then returns 5. If actor2 runs first,
     * it returns 0 and leaves 1, which getAndAdd returns, so the id is "1, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndIncrement(s);
        }
    }

    /**
     * Each call returns the value it found. If the add runs first it finds 0, and getAndSet then
     * finds 5. If getAndSet runs first it finds 0, and getAndAdd then finds 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * incrementAndGet returns the new value. After the add of 5 it gives 6, so the id is "0, 6".
     * Run first it gives 1, and getAndAdd then returns that 1, so the id is "1, 1".
     */
    @EvbeLixTest
    @Outcome(id = "0, 6", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.incrementAndGet(s);
        }
    }

    /**
     * r2 is never written. getAndAdd returns 0 if it runs before the set, and 10 if it runs after.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the add runs first, it leaves 5 and the weak CAS fails. If the weak CAS fails spuriously
     * before the add, the tuple is also "0, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndAdd_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndAdd(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If the decrement runs first, it returns 0 and leaves -1, so the CAS fails. If the CAS runs
     * first, it stores 10 and the decrement returns 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * The two calls return 0 and -1 in whichever order they run. The tuple "0, 0" would mean both
     * read 0, and it is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "-1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndDec {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndDecrement(s);
        }
    }

    /**
     * If the decrement runs first, it returns 0 and leaves -1, which the increment returns. If the
     * increment runs first, it returns 0 and leaves 1, which the decrement returns, so the id is
     * "1, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndInc {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndIncrement(s);
        }
    }

    /**
     * If the decrement runs first, it returns 0 and leaves -1, which getAndSet returns as it
     * stores 10. If getAndSet runs first, it returns 0 and the decrement returns 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, -1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * r2 is never written. The decrement returns 0 when it runs before the set, and 10 when it
     * runs after.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the decrement runs first, it leaves -1 and the weak CAS fails. A spurious failure before
     * the decrement also gives "0, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndDec_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndDecrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If the increment runs first, it returns 0 and leaves 1, so the CAS fails. If the CAS runs
     * first, it stores 10 and the increment returns 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndIncrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If the increment runs first, it returns 0 and leaves 1, which getAndSet returns. If
     * getAndSet runs first, it returns 0 and stores 10, and the increment returns 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, 1", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndIncrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * If getAndIncrement runs first, it returns 0, and incrementAndGet then gives 2. If
     * incrementAndGet runs first, it gives 1, and getAndIncrement then returns that 1, so the id
     * is "1, 1".
     */
    @EvbeLixTest
    @Outcome(id = "0, 2", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndIncrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.incrementAndGet(s);
        }
    }

    /**
     * r2 is never written. The increment returns 0 before the set and 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndIncrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the increment runs first, it leaves 1 and the weak CAS fails. A spurious failure before
     * the increment also ends in "0, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndInc_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndIncrement(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If getAndSet runs first, it returns 0 and leaves 5, so the CAS fails. If the CAS runs first,
     * it stores 10, and getAndSet returns 10.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndSet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Each swap returns the value it replaced. The first returns 0, and the second returns the
     * other actor's operand. The tuple "0, 0" would mean both swapped out 0, and it is forbidden.
     */
    @EvbeLixTest
    @Outcome(id = "0, 5", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_GetAndSet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndSet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.getAndSet(s, 10);
        }
    }

    /**
     * If the swap runs first, it stores 5, and the increment gives 6, so the id is "0, 6". If the
     * increment runs first, it gives 1, and the swap then returns that 1, so the id is "1, 1".
     */
    @EvbeLixTest
    @Outcome(id = "0, 6", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "1, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_IncAndGet {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndSet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.incrementAndGet(s);
        }
    }

    /**
     * r2 is never written. The swap returns 0 before the set and 10 after it.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndSet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the swap runs first, it leaves 5 and the weak CAS fails. If the weak CAS fails spuriously
     * before the swap, the tuple is also "0, 0".
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "10, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class GetAndSet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.getAndSet(s, 5);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * If the increment runs first, it gives 1, and the CAS then sees 1 and fails. If the CAS runs
     * first, it stores 10, and the increment gives 11.
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_CAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.incrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.compareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * r2 is never written. The increment gives 1 on the starting 0, and 11 on the 10 that set
     * stored.
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.incrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }

    /**
     * If the increment runs first, it gives 1 and the weak CAS fails. A spurious failure before
     * the increment also leads to "1, 0".
     */
    @EvbeLixTest
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(id = "11, 1", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class IncAndGet_WCAS {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.incrementAndGet(s);
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            r.r2 = S.U.weakCompareAndSet(s, 0, 10) ? 1 : 0;
        }
    }

    /**
     * Neither set returns anything, so the single-field result gets its only value from the
     * arbiter. The later set wins: "5" means actor1's set came last, and "10" means actor2's set
     * came last.
     */
    @EvbeLixTest
    @Outcome(id = "5", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "10", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class Set_Set {
        @Actor
        public void actor1(S s, J_Result r) {
            S.U.set(s, 5);
        }

        @Actor
        public void actor2(S s, J_Result r) {
            S.U.set(s, 10);
        }

        /**
         * The outcome ids treat this read as the value left once both sets are done, so it must
         * read v and not either operand.
         */
        @Arbiter
        public void arbiter1(S s, J_Result r) {
            r.r1 = S.U.get(s);
        }
    }

    /**
     * r2 is never written. The weak CAS succeeds only if it runs before the set. If it fails
     * spuriously before the set, the result is "0, 0", which is the id already listed for the set
     * running first.
     */
    @EvbeLixTest
    @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "actor2, then actor1.")
    @Outcome(id = "1, 0", expect = Expect.ACCEPTABLE, desc = "actor1, then actor2.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
    public static class WCAS_Set {
        @Actor
        public void actor1(S s, JJ_Result r) {
            r.r1 = S.U.weakCompareAndSet(s, 0, 5) ? 1 : 0;
        }

        @Actor
        public void actor2(S s, JJ_Result r) {
            S.U.set(s, 10);
        }
    }
}
