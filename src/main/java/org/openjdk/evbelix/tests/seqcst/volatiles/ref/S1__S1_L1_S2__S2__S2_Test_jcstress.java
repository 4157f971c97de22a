/*
 * Runs a four-actor concurrency test over arrays of S1__S1_L1_S2__S2__S2_Test instances paired
 * with LLL_Result objects, and tallies each arbiter outcome in a Counter. sanityCheck first runs
 * every actor once on a single instance, then hands a ResourceEstimator to the config, which runs
 * the actors over trial arrays while measuring allocated bytes and elapsed time. internalRun then
 * builds the real arrays and starts one CounterThread per actor. The workers walk the arrays
 * stride by stride and meet at WorkerSync checkpoints after each stride. Between passes they
 * consume results and reset state, until a WorkerSync built after control.stopping was set tells
 * them to stop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner subclass for this test; the generic LLL_Result is the result type that arbiter fills and
 * the counters record.
 */
public final class S1__S1_L1_S2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Volatile because every worker reads it at the start of each pass, and whichever worker wins
     * tryStartUpdate replaces it with a new instance for the next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so a failing actor is reported before any
     * stride sizing takes place; both record into the same counter.
     */
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; t is kept only so purge can clear
     * it, and the constructor receives null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");

            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the test instance and
            // result can be collected even if the thread object lives on.
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * Same as the actor1 check thread, except that actor2 is the only actor that receives the
     * result object r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");

            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * API check thread for actor3, which like actor1 and actor4 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");

            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * API check thread for actor4; the fourth of the threads that share one instance and one
     * result in the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");

            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * All four threads act on one instance s and one result r, so arbiter sees the combined effect
     * of a single run of each actor, and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> cnt) throws Throwable {
        // Sanity-check actor methods
        S1__S1_L1_S2__S2__S2_Test s = new S1__S1_L1_S2__S2__S2_Test();
        LLL_Result r = new LLL_Result();
                VoidThread test_thread_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread test_thread_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread test_thread_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread test_thread_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four are started before any join, so the actors can overlap instead of running one
        // after another.
        test_thread_actor1.start();
        test_thread_actor2.start();
        test_thread_actor3.start();
        test_thread_actor4.start();

                // Joins in actor order and rethrows the first recorded failure in that order; a
                // later thread's failure is not seen once an earlier one throws, and the threads
                // after it are not purged.
                test_thread_actor1.join();
        if (test_thread_actor1.throwable() != null) {
            throw test_thread_actor1.throwable();
        }
        test_thread_actor1.purge();
        test_thread_actor2.join();
        if (test_thread_actor2.throwable() != null) {
            throw test_thread_actor2.throwable();
        }
        test_thread_actor2.purge();
        test_thread_actor3.join();
        if (test_thread_actor3.throwable() != null) {
            throw test_thread_actor3.throwable();
        }
        test_thread_actor3.purge();
        test_thread_actor4.join();
        if (test_thread_actor4.throwable() != null) {
            throw test_thread_actor4.throwable();
        }
        test_thread_actor4.purge();

        // arbiter runs only after every actor has finished, so it reads the final state; the
        // record counts one sample.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    // -------------------------------------------------------------------------
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the number of allocated bytes reported between the start and the end of this
         * actor's loop, which runWith adds to stats[0].
         */
        @Override
        public long internalRun() {

            long startClock = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startClock;
        }

        /**
         * Calls actor1 once on each of the first size instances; the result array is passed but
         * not used by this actor.
         */
        private void evbelix_check_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Resource check thread for actor2; it passes rs[i] to each actor2 call, so it needs every
     * result slot below size filled in.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long startClock = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startClock;
        }

        private void evbelix_check_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Resource check thread for actor3, measured the same way as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long startClock = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startClock;
        }

        private void evbelix_check_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Resource check thread for actor4, measured the same way as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long startClock = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startClock;
        }

        private void evbelix_check_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Resource probe handed to config.adjustStrideCount; every outcome it produces is recorded
     * into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> cnt;

        public TestResourceEstimator(Counter<LLL_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Builds size fresh instances and results, runs all four actors over them in parallel,
         * then arbitrates and records each one. stats[0] gets each thread's allocation delta plus
         * the allocation delta of the whole call, and stats[1] gets the total elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] stats) {
            long startTime = System.nanoTime();
            long startClock = AllocProfileSupport.getAllocatedBytes();

            // Every index below size gets its own instance and result, so actors on different
            // indices never share state.
            S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L1_S2__S2__S2_Test s = new S1__S1_L1_S2__S2__S2_Test();
                rs[i] = new LLL_Result();
                ss[i] = s;
            }

            // Each thread gets the same arrays; each touches every index but calls only its own
            // actor method.
            LongThread test_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread test_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread test_thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread test_thread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            test_thread_actor1.start();
            test_thread_actor2.start();
            test_thread_actor3.start();
            test_thread_actor4.start();

            // If a join is interrupted, that actor's allocation result is not added and the thread
            // is not purged; the remaining joins still run.
            try {
                test_thread_actor1.join();
                stats[0] += test_thread_actor1.result();
                test_thread_actor1.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                test_thread_actor2.join();
                stats[0] += test_thread_actor2.result();
                test_thread_actor2.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                test_thread_actor3.join();
                stats[0] += test_thread_actor3.result();
                test_thread_actor3.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                test_thread_actor4.join();
                stats[0] += test_thread_actor4.result();
                test_thread_actor4.purge();
            } catch (InterruptedException e) {
                // skip
            }

            // Arbitration starts only after all four joins, so every arbiter call sees the
            // completed work of all actors at that index.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                cnt.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endClock = AllocProfileSupport.getAllocatedBytes();

            // The whole-call delta covers the array setup, the threads and the recording, so setup
            // allocation is included here as well.
            stats[0] += (endClock - startClock);
            stats[1] += (endTime - startTime);
        }
    }

    /**
     * Sizing of the stride count happens here, through the estimator's runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @java.lang.Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {

        // Initialize test instances and results
        int n = config.strideSize * config.strideCount;
        // One instance and one result per slot: with strideSize 3 and strideCount 2, n is 6 and
        // the workers cover the slots in two strides of 3.
        S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[n];
        LLL_Result[] rs = new LLL_Result[n];
        for (int j = 0; j < n; j++) {
            ss[j] = new S1__S1_L1_S2__S2__S2_Test();
            rs[j] = new LLL_Result();
        }

        // The first WorkerSync is built with stopping false, so at least one full pass runs before
        // any worker can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start; the workers only learn of a change when a new WorkerSync
        // is built between passes.
        control.stopping = false;
        // Binds the calling thread; a failure to bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                // Bind this thread to a specific CPU.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue if the affinity binding had failed
            }
        }

        // Each worker receives null for t; the workers only use the shared arrays.
        ArrayList<CounterThread<LLL_Result>> threads = new java.util.ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> th : threads) {
            th.start();
        }

        // The run length is set by sleeping here; with a time of 0 or less, stopping is set at
        // once and the workers stop after their first full pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Workers pick this up only when the next WorkerSync is built after a pass, so the passes
        // already under way finish first.
        control.stopping = true;

        // Returns while the workers may still be running; each thread's counts come back from its
        // own internalRun.
        return threads;
    }

    /**
     * Final consume: arbitrates and records this actor's share of the slots without resetting
     * them, because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> cnt,
            S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test sample,
            int n, int actor) {
        // consume starts
        int start = ( actor * n) / 4;
        // Splits n slots into four ranges that meet with no gap or overlap: with n equal to 10,
        // actors 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int end = ((actor + 1) * n) / 4;
        // Each actor consumes only its own range, so the four workers can consume in parallel
        // without touching the same slot.
        for (int j = start; j < end; j++) {
            LLL_Result r = rs[j];
            ss[j].arbiter(r);
            cnt.record(r, 1);
                    }
    }
    /**
     * Between passes, each actor arbitrates, records and then resets its own quarter of the slots,
     * so the next pass starts from cleared state.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> cnt,
            S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test sample,
            int n, int actor) {
        // consume and reinit starts
        int start = ( actor * n) / 4;
        // Uses the same quarter split as the final consume, so the union of the four ranges is
        // every slot from 0 to n.
        int end = ((actor + 1) * n) / 4;
        for (int j = start; j < end; j++) {
            LLL_Result r = rs[j];
            S1__S1_L1_S2__S2__S2_Test s = ss[j];
            s.arbiter(r);
            // The reset comes after arbiter, so the outcome is read from this pass's values before
            // they are cleared.
            s.x1 = null;
            s.x2 = null;
            cnt.record(r, 1);
             
            // The result fields are cleared only after record, so the count taken for this pass is
            // not touched by the reset.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
                    }
    }

// ------------------------------------------------------------------------------------------------------------------

    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        /**
         * Per-worker handles to the arrays shared with the other three workers; they are cleared
         * by purge.
         */
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes; each pass covers every slot in strides, and the worker returns its
         * counter only after a pass whose WorkerSync has stopping set.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int max = config.strideSize * config.strideCount;
            int str = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            // Bind this thread to a specific CPU affined to this thread.
            if (config.localAffinity) {
                // Each worker binds to its own entry in localAffinityMap, index 0 for this actor.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // do sync with stride size specified
            // single iteration is not interruptable
            while (true) {
                // Taken once per pass, so every stride checkpoint and the stop check in this pass
                // use the same WorkerSync even if another worker replaces the field.
                WorkerSync sync = workerSync;
                int i = 0;
                int check = 0;

                // Because max equals strideSize times strideCount, the last stride ends exactly at
                // max: with strideSize 3 and max 6, the strides are [0,3) and [3,6).
                while (i < max) {
                    evbelix_stride_actor1(i, i + str);
                    i += str;
                    check += 4;
                    // The target rises by 4 per stride, matching the 4 parties given to
                    // WorkerSync, so the second stride waits on 8.
                    sync.awaitCheckpoint(check);
                }

                // Stop is checked only after a full pass, so every slot has been run by all four
                // actors before anything is consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, max, 0);
                    return cnt;
                } else {
                    // Actor index 0 selects the first quarter of the slots for consume and reset.
                    evbelix_consume_reinit(cnt, ss, rs, null, max, 0);
                    // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                    // copying the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, whether or not it won the update, after consuming
                    // its quarter.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 over slots i up to, but not including, l.
         */
        private void evbelix_stride_actor1(int i, int l) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int j = i; j < l; j++) {
                ss[j].actor1();
                    }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor2, which uses localAffinityMap[1] and consumes the second quarter of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int max = config.strideSize * config.strideCount;
            int str = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            // Bind this thread to a specific CPU affined to this thread.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // do sync with stride size specified
            // single iteration is not interruptable
            while (true) {
                WorkerSync sync = workerSync;
                int i = 0;
                int check = 0;

                while (i < max) {
                    evbelix_stride_actor2(i, i + str);
                    i += str;
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, max, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, max, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 over slots i up to l, passing each slot's result so actor2 writes into
         * rs[j].
         */
        private void evbelix_stride_actor2(int i, int l) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int j = i; j < l; j++) {
                S1__S1_L1_S2__S2__S2_Test s = ss[j];
                LLL_Result r = rs[j];
                int t1 = r.evbelix_trap;
                s.actor2(r);
                    }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor3, which uses localAffinityMap[2] and consumes the third quarter of the
     * slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int max = config.strideSize * config.strideCount;
            int str = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            // Bind this thread to a specific CPU affined to this thread.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // do sync with stride size specified
            // single iteration is not interruptable
            while (true) {
                WorkerSync sync = workerSync;
                int i = 0;
                int check = 0;

                while (i < max) {
                    evbelix_stride_actor3(i, i + str);
                    i += str;
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, max, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, max, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor3 over slots i up to l; the result array is not used by this actor.
         */
        private void evbelix_stride_actor3(int i, int l) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int j = i; j < l; j++) {
                ss[j].actor3();
                    }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor4, which uses localAffinityMap[3] and consumes the last quarter, up to max.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor4");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int max = config.strideSize * config.strideCount;
            int str = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            // Bind this thread to a specific CPU affined to this thread.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // do sync with stride size specified
            // single iteration is not interruptable
            while (true) {
                WorkerSync sync = workerSync;
                int i = 0;
                int check = 0;

                while (i < max) {
                    evbelix_stride_actor4(i, i + str);
                    i += str;
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, max, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, max, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor4 over slots i up to l; like actor1 and actor3, it takes no result argument.
         */
        private void evbelix_stride_actor4(int i, int l) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int j = i; j < l; j++) {
                ss[j].actor4();
                    }
        }

        /**
         * Clears the shared array references once the worker is finished, so they can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
