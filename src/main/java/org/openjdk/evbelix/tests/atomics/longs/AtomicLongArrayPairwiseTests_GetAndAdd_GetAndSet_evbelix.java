/*
 * Runs a two-thread stress test that calls actor1 and actor2 of a GetAndAdd_GetAndSet test object
 * on shared S state objects and tallies each JJ_Result outcome in Counters. sanityCheck first runs
 * both actors once on a single state to surface exceptions, then hands a TestResourceEstimator to
 * the config so the stride count can be tuned from measured allocation and time. internalRun fills
 * arrays of strideSize*strideCount state/result pairs, starts one CounterThread per actor, sleeps
 * for config.time milliseconds and then sets control.stopping. Each worker walks the arrays stride
 * by stride, meets the other at WorkerSync checkpoints, and after each full pass either records
 * and resets its half or records it and returns.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_GetAndAdd_GetAndSet_evbelix extends Runner<JJ_Result> {

    /**
     * Rendezvous object for the two workers; volatile because a worker installs a new WorkerSync
     * between passes and the other reads the field again at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndAdd_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // If the API check throws, the exception propagates and the resource check never runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single state and result of the API check; purge drops its references
     * after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors run concurrently on one S and one JJ_Result, and the single outcome is recorded
     * with count 1. Thread1 is joined and checked first, so if it captured a throwable, that one
     * is rethrown and thread2 is neither joined nor checked.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        // Recorded only after both joins, because both actors write into r.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot and returns how many bytes were allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of the two readings, e.g. 4096 before and 6144 after
            // gives 2048.
            return (allocAfter - allocBefore);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test object, so here the two actors do not share
            // one GetAndAdd_GetAndSet instance, unlike in internalRun.
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * size is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return (allocAfter - allocBefore);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet();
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
     * Used by adjustStrideCount: each runWith call performs one full two-thread trial over size
     * fresh slots and adds its cost to the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // An interrupted join skips adding that thread's allocation and skips its purge; the
            // second thread is still joined.
            try {
                thread1.join();
                // The worker's own measured allocation is added here, and the outer difference
                // alloc2 - alloc1 is added again at the end.
                cnts[0] += thread1.result();
                ;
                thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                ;
                thread2.purge();
            } catch (InterruptedException e) {
            }
            // Every slot is recorded only after both joins, so each result holds what both actors
            // wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            // Elapsed time covers array setup, both threads and recording; for example time1 1,000
            // and time2 51,000 adds 50,000 ns.
            cnts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet();
        // For example strideSize 100 and strideCount 4 give 400 slots, which each worker walks as
        // 4 strides of 100.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Created before the threads start so their first read of workerSync is non-null; it
        // starts with stopping false and two parties.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset here so a stop flag left by an earlier run cannot carry into this one.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }
        final ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // An interrupted sleep just ends the wait early; the threads are then told to stop and
        // returned still running.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers check sync.stopping, not this flag directly, so they see it only through the
        // next WorkerSync built from control.stopping and finish after that pass.
        control.stopping = true;
        return threads;
    }

    // Each actor thread records its own half of the result slots.
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test, int len, int threadIndex) {
        // With len 400, thread 0 takes 0..199 and thread 1 takes 200..399; with odd len 5, thread
        // 0 takes 0..1 and thread 1 takes 2..4, so every slot is covered once.
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    // Records this thread's half of the results, then resets state and results for the next round.
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test, int len, int threadIndex) {
        // This uses the same half split as evbelix_ni_consume_final. Each thread resets only its
        // own slots, so the two threads never write the same slot here.
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Each slot gets a fresh S so the next pass starts from a newly constructed state.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            // Fields are cleared after recording, so the counted outcome is the one from the pass
            // just finished.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static so it reads the runner's config, control and workerSync; it runs actor1 over all
     * slots and owns the first half of them when recording.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over full passes until a pass ends on a WorkerSync marked stopping, then returns
         * the counter holding every outcome this thread recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so all checkpoints and the stopping check use
                // the same object even after the other thread replaces workerSync.
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value grows by 2 per stride, so with 4 strides it goes 2, 4,
                    // 6, 8; both workers pass the same sequence.
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only a thread for which tryStartUpdate returns true installs the next
                    // WorkerSync, which copies the current control.stopping; both threads then
                    // call postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on each slot in [start, end), reading the fields into locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Throws NullPointerException if a state slot is empty.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the arrays and test object after the runner has collected this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of actor1's worker: runs actor2 over all slots and records the second half, using
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet test) {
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
                // Binds to the second affinity entry, apart from actor1's.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    // threadIndex 1 selects the upper half, from len/2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    // Resets only the upper half; the lower half is reset by actor1.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 on each slot in [start, end) with the same null check as actor1.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
