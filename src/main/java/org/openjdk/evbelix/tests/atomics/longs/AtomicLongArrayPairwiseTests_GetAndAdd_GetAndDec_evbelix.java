/*
 * Runs actor1 and actor2 of AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec at the same time over
 * arrays of S and JJ_Result, and counts each result seen in a Counter. sanityCheck first runs the
 * pair once to surface exceptions, then lets the config size its strides through a resource
 * estimator that measures bytes allocated and time taken. internalRun builds
 * strideSize*strideCount index pairs and starts two CounterThreads. It sleeps config.time
 * milliseconds, then raises control.stopping. Each thread walks the arrays stride by stride and
 * waits at a WorkerSync checkpoint after each one; between rounds each thread records and resets
 * its own half of the results.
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

public final class AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers share this field and read it again at the start of each round, and the winner
     * of tryStartUpdate replaces it; volatile makes that new instance visible to the other thread.
     */
    volatile WorkerSync workerSync;

    public  AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> r) throws Throwable {
        // The API check runs first, so an exception thrown by actor code is raised before any
        // stride sizing is done.
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

    /**
     * Runs actor1 once on the shared t, s and r; the caller joins it and rethrows whatever
     * throwable() reports.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t; AtomicLongArrayPairwiseTests.S s; JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            // Clears the references so the test objects can be collected even while this thread
            // object is still held.
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t; AtomicLongArrayPairwiseTests.S s; JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Both actors share a single S and a single JJ_Result. If both threads fail, only a1's
     * throwable is thrown, because a1 is checked first. On success, exactly one outcome is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(t, s, r);
        a1.start();
        a2.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between the
     * getAllocatedBytes readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance, whereas internalRun gives both
            // workers one shared instance.
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Each runWith call adds bytes allocated into cnts[0] and elapsed nanoseconds into cnts[1];
     * the estimator is handed to config.adjustStrideCount.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // The caller measures time and allocation around the whole setup, both joins and the
            // recording. cnts[0] therefore gets the workers' own counts plus the caller's. For
            // example, if the workers report 1000 and 2000 bytes and the caller measures 500,
            // cnts[0] grows by 3500.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a1.start();
            a2.start();
            try {
                // If the join is interrupted, this thread's allocation is not added and purge is
                // skipped; the estimate carries on.
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            try {
                a2.join();
                cnts[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after both joins have returned, so each entry holds what
            // both actors wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec();
        // Total number of index pairs; for example, strideSize 64 and strideCount 4 give 256
        // S/JJ_Result pairs, used in 4 strides per round.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built for two parties with stopping false. Each thread therefore
        // finishes at least one full round and a reinit before it can stop, even when config.time
        // is zero.
        workerSync = new WorkerSync(false, 2,
          config.spinLoopStyle);
        // Cleared before the threads start; each later WorkerSync copies control.stopping at the
        // moment it is built.
        control.stopping = false;
        // Binding failures are ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Eat all problems
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // If time is zero or negative there is no sleep, and stopping is raised at once; an
        // interrupted sleep just ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are returned still running. They stop once a round's WorkerSync carries the
        // flag, and the caller collects their counters.
        control.stopping = true;
        return threads;
    }


    /**
     * Splits [0,len) between the two threads by ti: with len 257, ti 0 takes [0,128) and ti 1
     * takes [128,257). Each result is recorded with no reset, because this is the last round.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test, int len, int ti) {
        int left = (ti * len) / 2;
        int right = ((ti + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final pass. Each entry is recorded, its S is replaced with a
     * new one, and r1 and r2 are zeroed so the next round starts fresh. The halves do not overlap,
     * so the two threads never write the same index here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test, int len, int ti) {
        int left = (ti * len) / 2;
        int right = ((ti + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0; r.r2 = 0;
        }
    }

    /**
     * Inner (non-static) class, so it reads config, control and workerSync of the enclosing
     * runner; it returns its counter of recorded results.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // actor1 binds to map entry 0 and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
              // Captured once per round, so every checkpoint and the stop test in this round use
              // the same instance even after the other thread replaces workerSync.
              WorkerSync sync = workerSync;
              int check = 0;
                for (int start = 0; start < len; start += stride) {
                    // The checkpoint value rises by 2 per stride; with strideCount 3 a round waits
                    // at 2, 4 and then 6.
                    evbelix_stride_actor1(start, start + stride); check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop decision comes from this round's sync rather than from
                // control.stopping. Both threads therefore read the same flag and end after the
                // same round, each with ti 0 taking the lower half.
                if (sync.stopping) {
                    AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0); return counter;
                }
                AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread whose tryStartUpdate returns true builds the next WorkerSync;
                // both threads call postUpdate afterwards.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2,
                      config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on entries [start,end); for each index, actor2 in the other thread works on
         * the same S and JJ_Result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                {
                    int trap_r = r.evbelix_trap;
                    Objects.requireNonNull(s);
                    int trap_s = 256;
                }
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops the arrays and test so they can be collected once this thread has returned its
            // counter.
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1 but calls actor2, binds to affinity entry 1 and handles the
     * upper half (ti 1) when recording and resetting.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
              // Read afresh each round so this thread follows the WorkerSync that the
              // tryStartUpdate winner installed.
              WorkerSync sync = workerSync;
              int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride); check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Records the upper half [len/2, len) with no reset and returns this thread's
                    // counter.
                    AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1); return counter;
                }
                AtomicLongArrayPairwiseTests_GetAndAdd_GetAndDec_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Either thread may win tryStartUpdate; the winner installs the replacement with
                // the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2,
                      config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on entries [start,end), the same indices actor1 is covering in its stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndDec lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                {
                    int trap_r = r.evbelix_trap;
                    Objects.requireNonNull(s);
                    int trap_s = 256;
                }
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Clears the references after the run so the arrays and test can be collected.
            ss = null; rs = null; test = null;
        }
    }
}
