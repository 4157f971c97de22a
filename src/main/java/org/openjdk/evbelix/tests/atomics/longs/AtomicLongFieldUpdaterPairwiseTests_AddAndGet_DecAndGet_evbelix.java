/*
 * Runs the two actor methods of AddAndGet_DecAndGet at the same time against shared S state
 * objects, and tallies the JJ_Result values they fill in. sanityCheck first runs both actors once
 * on fresh threads. It then hands config a resource estimator that measures allocated bytes and
 * elapsed time. internalRun builds arrays of strideSize * strideCount state/result pairs and
 * starts two CounterThreads. It sets control.stopping after config.time milliseconds. Each worker
 * walks every stride, meeting the other worker at WorkerSync checkpoints. It then records and
 * resets its own half of the results and switches to a new WorkerSync for the next pass.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_DecAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced after each pass by the worker whose tryStartUpdate
     * succeeds; volatile so the other worker sees the new instance when it starts its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_DecAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt_API) throws Throwable {
        // The API check runs first, so an exception thrown by an actor surfaces before any
        // resource estimation starts.
        evbelix_sanityCheck_API(cnt_API);
        evbelix_sanityCheck_Resource(cnt_API);
    }

    /**
     * Runs actor1 once for the API check; purge drops the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t, S s, JJ_Result r) {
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
        }
    }

    /**
     * Both threads get the same t, s and r, so the two actors really race on one state object, and
     * the single shared result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt_API) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // throwable() is read only after join, so a failure inside actor1 is rethrown here rather
        // than lost.
        thread1.join();if (thread1.throwable() != null) throw thread1.throwable(); thread1.purge();
        thread2.join();if (thread2.throwable() != null) throw thread2.throwable(); thread2.purge();
        cnt_API.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes allocated between the two
     * readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long result_before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long result_after = AllocProfileSupport.getAllocatedBytes();
            return result_after - result_before;
        }

        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // Run the actor the same way as in evbelix_stride_actor1
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet();
            // Pair c of ls and lr is used together, so this thread and the actor2 resource thread
            // operate on the same state and result at each index.
            for (int c = 0; c < size; c++) t.actor1(ls[c], lr[c]);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long result_before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long result_after = AllocProfileSupport.getAllocatedBytes();
            return result_after - result_before;
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            // Run the actor the same way as in evbelix_stride_actor2
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet();
            for (int c = 0; c < size; c++) t.actor2(ls[c], lr[c]);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount; for a trial size, cnts[0] accumulates allocated bytes and
     * cnts[1] accumulates elapsed nanoseconds, and every result produced is also recorded in
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time_before = System.nanoTime();
            long result_before = AllocProfileSupport.getAllocatedBytes();
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet();
            // Every slot is filled before either thread starts, so neither actor can meet a null
            // entry.
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            try {
                // An InterruptedException skips that thread's byte count and its purge, and the
                // method carries on to the next thread.
                thread1.join();cnts[0] += thread1.result();thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();cnts[0] += thread2.result();thread2.purge();
            } catch (InterruptedException e) {}
            // Results from the estimation runs are recorded too, so their outcomes count toward
            // the sanity counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time_after = System.nanoTime();
            long result_after = AllocProfileSupport.getAllocatedBytes();
            // Adds this method's own allocation, covering the arrays and objects built above, on
            // top of the worker threads' counts.
            cnts[0] += (result_after - result_before);
            cnts[1] += (time_after - time_before);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt_Resource) throws Throwable {
        // config uses the estimator to pick the stride count; cnt_Resource receives the outcomes
        // of every trial run.
        config.adjustStrideCount(new TestResourceEstimator(cnt_Resource));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet();
        // For example, strideSize 100 and strideCount 5 give 500 state/result pairs, split between
        // the two workers when results are consumed.
        int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }
        // Built with stopping false and 2 workers, so the first pass always ends in a reinit
        // rather than an exit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a stop flag left over from a previous run does not
        // feed into the next WorkerSync.
        control.stopping = false;
        
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 the sleep is skipped and stopping is set at once. The workers still do two
        // passes: the first WorkerSync has stopping false, and the one built after it copies
        // control.stopping as true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;

        // The threads are returned still running; the caller collects each one's counter when it
        // finishes.
        return threads;
    }

    /**
     * actorIndex picks a half of the arrays: with len 500, actor 0 covers [0, 250) and actor 1
     * covers [250, 500). With len 5 the bounds are 0, 2 and 5, so every index belongs to exactly
     * one worker.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Runs after the last checkpoint of a pass. It records each result in this worker's half, then
     * installs a fresh S and zeroes r1 and r2, so the next pass starts from new state. Touching
     * only its own half keeps the two workers from writing the same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1L);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Inner class so it can read the runner's config, control and workerSync; it drives actor1
     * over the arrays until a pass ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to slot 0 of localAffinityMap, and actor2 binds to slot 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass, so both strides and checkpoints use one instance even if the
                // other worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, the same 2 given to WorkerSync as the worker
                    // count; after stride k this worker waits at 2k.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag comes from when this WorkerSync was built, so both workers see the same
                // value and leave after the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // The next WorkerSync takes its stopping flag from control.stopping at this
                // moment; postUpdate is called whether or not this worker built it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in [start, end), pairing ls[c] with rs[c] exactly as the
         * actor2 worker does.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Touch the result and the state before the actor runs
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the arrays and test instance so this thread object no longer holds them once its
         * counter has been taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirror of the actor1 worker: it runs actor2, binds to affinity slot 1 and consumes the upper
     * half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // actorIndex 1 selects the upper half, so the two workers' final tallies
                    // together cover every index once.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each index in [start, end), pairing ls[c] with rs[c] exactly as the
         * actor1 worker does.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_DecAndGet lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Touch the result and the state before the actor runs
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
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
