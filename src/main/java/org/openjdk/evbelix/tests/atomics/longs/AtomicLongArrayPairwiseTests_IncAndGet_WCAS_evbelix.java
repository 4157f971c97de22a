/*
 * Runs a two-thread stress test in which two actor methods of one shared test object act on the
 * same state object and write into the same result object, index by index, over arrays of such
 * pairs. sanityCheck first runs one pair once on fresh threads, then lets the config size the run
 * through an estimator that times the actors and measures their allocation. internalRun builds the
 * arrays, starts two worker threads, sleeps for the configured time and raises the shared stop
 * flag. Workers walk the arrays in strides, meeting at a checkpoint after each stride. After each
 * pass each worker records half of the results, and one worker swaps in a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Workers reach config, control and workerSync through the enclosing instance, so the two worker
 * classes are inner classes while the check threads are static.
 */
public final class AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * The current pass's barrier, shared by both workers. It is volatile because a worker replaces
     * it between passes and both re-read it at the top of each pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-pair API check before the resource check, so an actor that throws fails
     * before any stride sizing is attempted.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single state and result that the API check creates. Any throwable is
     * kept by VoidThread and read back after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.IncAndGet_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Drops the references once the thread is joined, so the thread object no longer keeps the
         * state and result alive.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Mirrors the actor1 check thread but calls actor2 on the same shared state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.IncAndGet_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors run concurrently on one state object and one result object, and the result is
     * recorded once after both finish.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        AtomicLongArrayPairwiseTests.IncAndGet_WCAS t = new AtomicLongArrayPairwiseTests.IncAndGet_WCAS();

        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // Joins and checks a0 before a1, so an exception from actor1 is rethrown first. In that
        // case a1 is neither joined nor purged here.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        // Recorded only when both actors completed without a throwable.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every index of the estimator's arrays and returns the allocation difference
     * taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long a2 = AllocProfileSupport.getAllocatedBytes();

            // Returns the bytes reported as allocated while the loop ran, which runWith adds into
            // cnts[0].
            return a2 - a1;
        }

        /**
         * Unlike the workers, which take strides, this covers the whole array in one pass, from 0
         * to size.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Force pre-initializing class statics (if any)
            AtomicLongArrayPairwiseTests.IncAndGet_WCAS t = new AtomicLongArrayPairwiseTests.IncAndGet_WCAS();

            // Estimate the run
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long a2 = AllocProfileSupport.getAllocatedBytes();

            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Force pre-initializing class statics (if any)
            AtomicLongArrayPairwiseTests.IncAndGet_WCAS t = new AtomicLongArrayPairwiseTests.IncAndGet_WCAS();

            // Estimate the run
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Used for sizing: runWith performs one full run of the given size and adds its cost into
     * cnts. Every result it produces is recorded into the same counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] collects allocated bytes and cnts[1] collects elapsed nanoseconds. Both are
         * added to, not overwritten, so repeated calls accumulate.
         */
        public void runWith(int size, long[] cnts) {
            long time1 = java.lang.System.nanoTime();

            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own fresh state and result, so for size 3 the two actors meet on
            // three separate pairs.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            // Force pre-initializing class statics (if any)
            new AtomicLongArrayPairwiseTests.IncAndGet_WCAS();

            // Estimate the run
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            // Both check threads share ls and lr, so actor1 and actor2 race on the same pairs, as
            // in the real run.
            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, that thread's allocation is not added and its purge is
            // skipped, but the run continues to the second thread and to recording.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Records every result after both threads have been joined, so no result is read while
            // an actor may still be writing it.
            for (int c = 0; c < size; c++) {
                this.counter.record(lr[c], 1L);
            }

            long time2 = java.lang.System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // This difference spans setup, both threads and recording. It is added on top of the
            // per-thread amounts already in cnts[0].
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        // Hands the config an estimator bound to the same counter, so results from the sizing runs
        // are tallied with the API check's result.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one run and returns the started worker threads once the stop flag is raised.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.IncAndGet_WCAS test = new AtomicLongArrayPairwiseTests.IncAndGet_WCAS();

        // Total pairs per pass. For example, strideSize 4 and strideCount 3 give 12 pairs, walked
        // as strides [0,4), [4,8) and [8,12).
        int len = this.config.strideSize * this.config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first barrier starts with stopping false and a party count of 2, one for each
        // worker.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, this.config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync takes its stopping
        // value from this flag.
        this.control.stopping = false;

            // Binding is attempted only when local affinity is on, and any exception from it is
            // ignored so the run still starts.
            if (this.config.localAffinity) {
                try {
                    org.openjdk.evbelix.os.AffinitySupport.tryBind();
                } catch (java.lang.Exception e) {
                    // do nothing
                }
            }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> threads =
            new java.util.ArrayList<>(2);

        // Both workers share the same arrays and the same test object. Only the affinity slot and
        // the half they consume tell them apart.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no sleep, so the flag is raised at once. The workers
        // then stop after the first pass whose WorkerSync carries it.
        if (this.config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (java.lang.InterruptedException e) {
                // do nothing
            }
        }
        // Workers do not read this flag directly. It reaches them through the next WorkerSync one
        // of them builds.
        this.control.stopping = true;

        // The threads may still be finishing their last pass when this returns.
        return threads;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt,
                                                AtomicLongArrayPairwiseTests.S[] ls,
                                                JJ_Result[] lr,
                                                AtomicLongArrayPairwiseTests.IncAndGet_WCAS test,
                                                int len,
                                                int a) {
        // Consume all remaining states on non-interruptible threads.
        // We do not reuse the object at the last iteration.
        int left = a * len / 2;
        // Worker a takes the range [a*len/2, (a+1)*len/2). With len 7, worker 0 takes 0 to 3 and
        // worker 1 takes 3 to 7, so both halves together cover every index once.
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c]; // expose the latest value, along with posible deferrals
            AtomicLongArrayPairwiseTests.S s = ls[c];

            // Final pass only: results are recorded without resetting anything, since no further
            // pass will use them.
            cnt.record(r, 1L);
        }
    }

    /**
     * Records this worker's half after a pass and prepares those indices for the next pass.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt,
                                               AtomicLongArrayPairwiseTests.S[] ls,
                                               JJ_Result[] lr,
                                               AtomicLongArrayPairwiseTests.IncAndGet_WCAS test,
                                               int len,
                                               int a) {
        // Consume all remaining states, and re-init everything.
        int left = a * len / 2;
        // Uses the same half split as the final consume, so the two workers never touch the same
        // index here.
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c]; // expose the latest value, along with posible deferrals
            AtomicLongArrayPairwiseTests.S s = ls[c];

            // Each state object is replaced with a new one, so the next pass starts from a fresh
            // state object.
            ls[c] = new AtomicLongArrayPairwiseTests.S();

            // Recording must precede the reset, because the result object is reused and its fields
            // are cleared right after.
            cnt.record(r, 1L);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Worker for actor1. It binds to affinity slot 0 and consumes the lower half of the arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_WCAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass ends with its barrier's stopping set, then returns this
         * worker's tally.
         */
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideSize * AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideCount;
            int stride = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();

            // Binds only this worker's thread, using the first entry of the affinity map.
            if (AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement installed mid-pass takes effect only at the
                // next pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync;
                int check = 0;
                // len is a multiple of stride, so start + stride never runs past the array.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint target grows by 2 per stride, matching the two parties given
                    // to WorkerSync. Three strides wait at 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Checks the barrier of the pass just finished. On stopping, this worker records
                // its half without re-initialising and leaves the loop.
                if (sync.stopping) {
                    AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                // Runs only after the last checkpoint of the pass, so the other worker is past its
                // final stride and no actor still writes these indices.
                AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate succeeds builds the next barrier, which
                // takes the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.control.stopping, 2, AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.spinLoopStyle);
                }
                // Both workers call this on the old barrier before looping back to read workerSync
                // again.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each pair in [start, end). The fields are copied to locals first, so the
         * loop reads them once per stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.IncAndGet_WCAS lt = this.test;
            AtomicLongArrayPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor2. It binds to affinity slot 1 and consumes the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_WCAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same pass, checkpoint and barrier-replacement sequence as actor1, so the two
         * workers' checkpoint counts stay in step.
         */
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideSize * AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideCount;
            int stride = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<JJ_Result>();

            if (AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.localAffinity) {
                // Uses the second entry of the affinity map, so with local affinity on the map
                // needs at least two entries.
                AffinitySupport.bind(AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Passes a = 1, so this worker records the upper half, [len/2, len).
                if (sync.stopping) {
                    AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.control.stopping, 2, AtomicLongArrayPairwiseTests_IncAndGet_WCAS_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each pair in the stride, on the same indices that actor1 covers in its
         * matching stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.IncAndGet_WCAS lt = this.test;
            AtomicLongArrayPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the arrays and the test object so they can be collected once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
