/*
 * Runs actor1 and actor2 of GetAndSet_IncAndGet from two threads against shared S instances and
 * tallies each JJ_Result outcome in a Counter. sanityCheck first runs both actors once on a single
 * state, so API exceptions surface, then lets config size strides through TestResourceEstimator.
 * internalRun allocates len state/result pairs, starts two CounterThreads, sleeps config.time ms
 * and raises control.stopping. Each worker walks strides in step with its partner through
 * workerSync. After every full pass it records and resets its own half of the arrays, and one
 * thread installs a fresh WorkerSync carrying the current stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_GetAndSet_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced between passes; volatile so the replacement published by
     * one worker is seen by the other when it rereads the field at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndSet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> ___evbelix_counter___) throws Throwable {
        // The API check runs first, so a throwing actor stops sanityCheck before any resource
        // estimation is attempted.
        evbelix_sanityCheck_API(___evbelix_counter___);
        evbelix_sanityCheck_Resource(___evbelix_counter___);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_IncAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndSet_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Both API-check threads are given the same t, s and r, so actor1 and actor2 race on
            // one state exactly once.
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_IncAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndSet_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }    }

    /**
     * Uses one state and one result; the result is recorded with weight 1 only if neither thread
     * threw.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> ___evbelix_counter___) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();

        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongPairwiseTests.GetAndSet_IncAndGet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // The first actor's failure is rethrown before the second thread is joined, so a1's
        // failure is reported only when a0 succeeded.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        ___evbelix_counter___.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The thread's result is the allocation delta across the loop alone, excluding thread
            // start-up.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test object and calls its actor on every slot
            // 0..size-1 in index order.
            AtomicLongPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongPairwiseTests.GetAndSet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongPairwiseTests.GetAndSet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probe for one array size: runWith adds allocated bytes into cnts[0] and elapsed nanoseconds
     * into cnts[1], accumulating across calls rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> ___evbelix_counter___) {
            this.counter = ___evbelix_counter___;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongPairwiseTests.GetAndSet_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();

            // If the join is interrupted, that thread's allocation delta is not added and its
            // purge is skipped; the second join is still attempted.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException ignored) {
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ignored) {
            }

            // Recording happens only after both joins, so each of the size results is counted once
            // with its final values.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives both the worker deltas added above and this thread's before/after
            // delta spanning setup, run and recording.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> ___evbelix_counter___) throws Throwable {
        // The estimator's only use is this call; its runWith counts feed config.adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(___evbelix_counter___));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndSet_IncAndGet t = new AtomicLongPairwiseTests.GetAndSet_IncAndGet();
        // One slot per actor invocation per pass, e.g. strideSize 100 and strideCount 4 give 400
        // slots.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Initial sync starts with stopping false; the 2 matches the two worker threads added
        // below and the step by which each worker's checkpoint counter grows.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start so a stale true from an earlier run cannot be copied
        // into the next WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* ignore */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, t));
        threads.add(new EvbelixThread_actor2(ls, lr, t));

        for (CounterThread<JJ_Result> t1 : threads) t1.start();

        // With time 0 or less the flag is raised at once, yet workers still do two passes: the
        // first uses the initial sync (stopping false), then the replacement carries true and ends
        // the second.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {}
        }
        control.stopping = true;

        // Threads are returned while still running; each thread's Counter is the value of its
        // internalRun.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<JJ_Result> ___evbelix_counter___, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_IncAndGet t, int len, int a) {
        // Worker a owns slots [a*len/2, (a+1)*len/2); for len 5, worker 0 gets 0..1 and worker 1
        // gets 2..4, so the halves never overlap and cover every slot.
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            
            // Final pass: results are recorded but neither states nor results are reset, since no
            // further pass reads them.
            ___evbelix_counter___.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<JJ_Result> ___evbelix_counter___, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_IncAndGet t, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            
            // A fresh S per slot so the next pass starts from a newly constructed state rather
            // than one mutated by both actors.
            ls[c] = new AtomicLongPairwiseTests.S();
            // Recording must come before zeroing r1 and r2, because the same result object is
            // reused in place next pass.
            ___evbelix_counter___.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }
    /**
     * Inner (non-static) class so it can read the runner's config, control and the shared
     * workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to the first affinity map entry; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement installed mid-pass by the other worker does
                // not affect this pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by 2 per stride, so after strides one, two and three this
                    // worker waits on checkpoints 2, 4 and 6, keeping both workers on the same
                    // stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop decision comes from the sync both workers shared this pass, so they
                // stop on the same pass even if control.stopping changed meanwhile.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Each worker resets only its own half, worker 0 here, so the two never write the
                // same slots.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // When tryStartUpdate returns true this worker publishes the next WorkerSync with
                // the current stop flag; postUpdate is still called either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied into locals for the stride loop; the loop runs actor1 over slots
            // start to end-1.
            AtomicLongPairwiseTests.GetAndSet_IncAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops the arrays and test object so they can be collected once the thread's counter
            // has been taken.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 that runs actor2, binds to the second affinity entry and owns
     * the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Worker 1 consumes the upper half, [len/2, len), on the final pass.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Resets only slots in the upper half, disjoint from those worker 0 resets.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor2 over the same slot range that actor1 covers in this stride, so each slot
         * sees both actors.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_IncAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
