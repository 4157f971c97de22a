/*
 * Stress-tests the actor1 and actor2 methods of IncAndGet_CAS running at the same time on shared S
 * instances, and counts each JJ_Result outcome in a Counter. sanityCheck first runs both actors
 * once on one S and rethrows any failure, then hands a resource estimator to the config so it can
 * size strides. internalRun fills len = strideSize * strideCount slots of S and JJ_Result, starts
 * two worker threads and, after sleeping config.time milliseconds, raises control.stopping. Each
 * worker calls its actor on every slot, stride by stride, and waits at checkpoints of the shared
 * volatile WorkerSync. Between passes each worker records and resets its half of the slots, and
 * one worker publishes a new WorkerSync that carries the current stopping flag.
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

public final class AtomicLongFieldUpdaterPairwiseTests_IncAndGet_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Both workers read this at the start of each pass, and whichever wins tryStartUpdate replaces
     * it between passes; it is volatile so a replacement made on one thread is seen by the other.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_IncAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API run comes first, so an exception from an actor surfaces before any resource
        // sizing starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 once on the same S and JJ_Result that actor2 receives, so the two calls can race
     * on shared state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        /**
         * Drops the references after the thread has been joined, so the thread object no longer
         * holds the test objects.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both threads are started before either is joined, so the two actors can overlap.
        a0.start();
        a1.start();
        a0.join();
        // A failure in actor1 is rethrown before a1 is joined, so in that case a1 is neither
        // joined nor purged here.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // The single outcome is recorded once, after both actors have finished writing into r.
        cnt.record(r, 1);
    }
    /**
     * Runs actor1 over slots 0 to size - 1 of the shared arrays and returns the difference in
     * AllocProfileSupport's byte count taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own IncAndGet_CAS, but the S and JJ_Result slots are
            // shared with the actor2 thread, which walks the same indices with no per-slot
            // synchronization.
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS();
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
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS();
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
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        /**
         * Builds size fresh slot pairs, runs both resource threads over them and records every
         * outcome once. cnts[0] gets both threads' byte deltas plus the overall delta from alloc1
         * to alloc2, and cnts[1] gets the elapsed nanoseconds. With size 0 the actor loops do
         * nothing, and only the setup and bookkeeping costs land in cnts.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            try {
                // An interrupted join skips that thread's result and purge, and the remaining
                // steps still run.
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            // Recording happens after both joins, so each outcome reflects the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator goes to the config's adjustStrideCount; any runWith calls made with it add
        // their measurements to the supplied cnts array and their outcomes to cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS();
        // Total slots across all strides: strideSize 100 and strideCount 4 give 400 slots, indices
        // 0 to 399, each used by both actors.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync starts with stopping false, and the 2 matches the two workers added
        // below; later replacements copy control.stopping instead.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start because the first replacement WorkerSync copies this
        // flag; a leftover true would end the run after the second pass.
        control.stopping = false;
        if (config.localAffinity) {
            // Any exception from the bind attempt is ignored, and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // When time is 0 or less there is no sleep, so the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned while the workers may still be running; each one stops only
        // after finishing a pass whose WorkerSync has stopping set.
        return threads;
    }
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, 
                                          AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, 
                                          AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test, 
                                          int len, int a) {
        // Splits len into halves by index. With len 7, worker 0 gets 0 to 2 and worker 1 gets 3 to
        // 6, so each slot is covered once even when len is odd. No reset follows because no
        // further pass runs.
        int left = (a + 0) * len  / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, 
                                                    AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, 
                                                    AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test, 
                                                    int len, int a) {
        int left = (a + 0) * len  / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            
            // A fresh S per slot, so the next pass starts from a new S rather than from the state
            // this pass left.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            
            cnt.record(r, 1);
            // Cleared only after recording, so the next pass's outcome is not mixed with this one.
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * The worker for actor1. The Counter it returns holds the outcomes it recorded for the first
     * half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test;
        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test) {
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
                // Index 0 of the affinity map goes to actor1, and the actor2 worker uses index 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Copied once per pass, so every checkpoint and the stopping test in this pass use
                // the same WorkerSync, even after another one is published.
                WorkerSync sync = workerSync;
                int steps = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // steps grows by two per stride, so 4 strides give checkpoints 2, 4, 6 and 8,
                    // the same sequence in both workers.
                    steps += 2;
                    sync.awaitCheckpoint(steps);
                }
                // Checked only after the whole pass, so both actors have run on every slot before
                // the final results are recorded.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(counter, this.ss, this.rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping at that moment; both then call postUpdate
                // on the old one before rereading workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            // The S and JJ_Result at index c are the same objects that the other worker passes to
            // actor2 at that index.
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Matches the actor1 worker, except that it binds to affinity map index 1, calls actor2 and
     * consumes the second half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test;
        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS test) {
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
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int steps = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    steps += 2;
                    sync.awaitCheckpoint(steps);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, this.ss, this.rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
