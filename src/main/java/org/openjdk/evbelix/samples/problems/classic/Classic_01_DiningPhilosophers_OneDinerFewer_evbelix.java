/*
 * Runs a three-thread concurrency test on Classic_01_DiningPhilosophers.OneDinerFewer, where each
 * thread calls one of p1, p2 and p3 on every instance in a shared array. sanityCheck first drives
 * one instance through all three threads, then hands a resource estimator to the config so it can
 * size strides. internalRun starts the three CounterThreads and sleeps for the configured time
 * before raising control.stopping. The workers move stride by stride through the array, meeting at
 * WorkerSync checkpoints after each stride. After each full pass, each worker settles its own
 * third of the instances through fake and records the results into a Counter.
 */
package org.openjdk.evbelix.samples.problems.classic;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.Z_Result;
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
 * Z_Result is the outcome type; each instance in ls is paired with the Z_Result at the same index
 * in lr.
 */
public final class Classic_01_DiningPhilosophers_OneDinerFewer_evbelix extends Runner<Z_Result> {
    /**
     * Volatile because one worker swaps in a new WorkerSync between rounds while the other two
     * read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public Classic_01_DiningPhilosophers_OneDinerFewer_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, then the resource check; a throwable from either stops the sanity
     * check.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }
    /**
     * Drives one shared instance through p1 during the API check; the p2 and p3 classes below
     * differ only in the method they call.
     */
    private static class EvbelixThread_APICheck_p1 extends VoidThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer t;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s;
        Z_Result r;

        public EvbelixThread_APICheck_p1(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         t, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         s, Z_Result         r) {
            super("EvbelixThread_APICheck_p1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                s.p1();
        }

        /**
         * Drops the references once the thread has been joined, so the test objects can be
         * collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_p2 extends VoidThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer t;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s;
        Z_Result r;

        public EvbelixThread_APICheck_p2(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         t, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         s, Z_Result         r) {
            super("EvbelixThread_APICheck_p2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                s.p2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_p3 extends VoidThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer t;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s;
        Z_Result r;

        public EvbelixThread_APICheck_p3(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         t, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         s, Z_Result         r) {
            super("EvbelixThread_APICheck_p3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                s.p3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs p1, p2 and p3 once each, concurrently, on a single fresh instance, then settles it
     * through fake and records one sample.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter c) throws Throwable {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer();
        Z_Result r = new Z_Result();

        VoidThread t1 = new EvbelixThread_APICheck_p1(null,  s, r);
        VoidThread t2 = new EvbelixThread_APICheck_p2(null,  s, r);
        VoidThread t3 = new EvbelixThread_APICheck_p3(null,  s, r);
        t1.start();
        t2.start();
        t3.start();
        // Joins in the order t1, t2, t3 and rethrows the first stored throwable it meets; threads
        // after that one are then neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        // fake runs only after all three joins, so it sees every write made by p1, p2 and p3.
        s.fake(r);
        c.record(r, 1L);

    }
    /**
     * Calls p1 on the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; the p2 and p3 classes mirror it.
     */
    private static class EvbelixThread_ResourceCheck_p1 extends LongThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p1(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, int size) {
            super("EvbelixThread_ResourceCheck_p1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p1(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_p1(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls, Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].p1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_p2 extends LongThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p2(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, int size) {
            super("EvbelixThread_ResourceCheck_p2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p2(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_p2(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls, Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].p2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_p3 extends LongThread {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p3(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, int size) {
            super("EvbelixThread_ResourceCheck_p3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p3(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_p3(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls, Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].p3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Used by config.adjustStrideCount, which calls runWith to measure what a given stride size
     * costs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter c;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter c) {
            this.c = c;
        }

        /**
         * Builds size fresh instance/result pairs and runs the three ResourceCheck threads over
         * them. It then settles and records every pair. It adds bytes to cnts[0] and elapsed
         * nanoseconds to cnts[1].
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[size];
            Z_Result[] lr = new Z_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer();
                Z_Result r = new Z_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_p1(ls, lr, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_p2(ls, lr, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_p3(ls, lr, size);
            t1.start();
            t2.start();
            t3.start();
            // An interrupt during a join is swallowed, and that thread's allocation figure is then
            // not added to cnts[0].
            try {
                t1.join();
                cnts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                cnts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                cnts[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            // Every pair is settled through fake before any is recorded.
            for (int c = 0; c < size; c++) {
                ls[c].fake(lr[c]);
            }
            for (int c = 0; c < size; c++) {
                this.c.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both the per-thread loop deltas and the whole-run delta, which also
            // covers building the arrays and the threads.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);

        }
    }

    /**
     * Hands the estimator to the config, which uses it to adjust the stride count.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter c) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(c));
    }


    /**
     * Sets up the shared arrays and sync, starts the workers, and returns them still running after
     * control.stopping is raised; the caller collects their Counters.
     */
    @Override
    public ArrayList<CounterThread<Z_Result>> internalRun() {
        // Every worker loops over the same len instances in steps of strideSize; for example,
        // strideSize 50 and strideCount 4 give len 200 and four strides per pass.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[len];
        Z_Result[] lr = new Z_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer();
            lr[c] = new Z_Result();
        }

        // The first WorkerSync is built with stopping false, so even when the run is stopped at
        // once, the first pass ends in consume_reinit, never in the final consume.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure here is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Dont care
            }
        }

        ArrayList<CounterThread<Z_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_p1(ls, lr, null));
        threads.add(new EvbelixThread_p2(ls, lr, null));
        threads.add(new EvbelixThread_p3(ls, lr, null));
        for (CounterThread<Z_Result> t : threads) {
            t.start();
        }
        // With time 0 or below there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // No worries!
            }
        }
        // Workers never read this flag directly. The worker that wins tryStartUpdate copies it
        // into the next WorkerSync, so each worker runs one more full pass and then returns. For
        // time 0 the trace is: pass 1 under stopping false, consume_reinit, new sync with stopping
        // true, pass 2, then the final consume.
        control.stopping = true;

        return threads;
    }
    /**
     * Settles and records this thread's third of the pairs after the last pass, without making new
     * instances, because no pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter cnt, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls, Z_Result[] lr, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer test, int len, int threadIndex) {
        // The slices split [0, len) into three parts with no gap and no overlap; for len 10,
        // thread 0 takes 0–2, thread 1 takes 3–5, and thread 2 takes 6–9, so any remainder goes to
        // the later slices.
        int left = (threadIndex * len) / (3);
        int right = ((threadIndex + 1) * len) / (3);
        for (int c = left; c < right; c++) {
            Z_Result r = lr[c];
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = ls[c];
            s.fake(r);
            cnt.record(r, 1);
        }
    }
    /**
     * Settles and records this thread's slice, then readies each slot for the next pass.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter cnt, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls, Z_Result[] lr, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer test, int len, int threadIndex) {
        int left = (threadIndex * len) / (3);
        int right = ((threadIndex + 1) * len) / (3);
        for (int c = left; c < right; c++) {
            Z_Result r = lr[c];
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = ls[c];
            s.fake(r);
                        // A fresh instance goes in, so the next pass starts from a new object's
                        // initial state rather than reusing the old one.
                        ls[c] = new org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer();

            // The result is recorded before r1 is reset.
            cnt.record(r, 1);
            // The same Z_Result objects are reused on every pass, so r1 is cleared here, ready for
            // the next fake.
            r.r1 = false;
        }
    }

    /**
     * Inner (non-static) class, so it reads config, control and workerSync from the enclosing
     * runner; p2 and p3 follow the same pattern with thread indices 1 and 2.
     */
    public class EvbelixThread_p1 extends CounterThread<Z_Result> {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer test;

        public EvbelixThread_p1(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         test) {
            super("EvbelixThread_p1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter internalRun() {
            return evbelix_iteration_p1();
        }
        /**
         * Repeats full passes over the array, keeps the Counter for this thread's slice, and
         * returns it when a pass ends under a stopping sync.
         */
        private org.openjdk.evbelix.util.Counter evbelix_iteration_p1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter cnt = new org.openjdk.evbelix.util.Counter();
            // Pins this worker to the first entry of localAffinityMap; the other workers take
            // entries 1 and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so every checkpoint and the stopping test in
                // this pass use the same object, even after another worker has replaced
                // workerSync.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int base = 0; base < len; base += stride) {
                    evbelix_stride_p1(base, base + stride);
                    // The target rises by 3 per stride, one arrival for each of the three workers.
                    // With strideCount 4 the targets are 3, 6, 9 and 12, so no worker starts a
                    // stride until all three have finished the one before.
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                // Uses the stopping value frozen into this pass's sync, so all three workers take
                // the same branch in the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, len, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, len, 0);

                }
                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // taking the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate after the update step, whether or not it built the
                // new sync.
                sync.postUpdate();
            }
        }
        /**
         * Works on the half-open range [begin, end) and reads the arrays through locals; it reads
         * ss fresh on each call, so it sees instances replaced by consume_reinit.
         */
        private void evbelix_stride_p1(int begin, int end) {
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls = ss;
            Z_Result[] lr = rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = ls[c];
                s.p1();
            }
        }

        /**
         * Clears this thread's array references once the runner has finished with it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same stride, checkpoint and consume cycle as EvbelixThread_p1, but calls p2 and owns the
     * middle slice, thread index 1.
     */
    public class EvbelixThread_p2 extends CounterThread<Z_Result> {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer test;

        public EvbelixThread_p2(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         test) {
            super("EvbelixThread_p2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter internalRun() {
            return evbelix_iteration_p2();
        }
        private org.openjdk.evbelix.util.Counter evbelix_iteration_p2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter cnt = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
                // Pins this worker to the second entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int base = 0; base < len; base += stride) {
                    evbelix_stride_p2(base, base + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the slice from len/3 to 2*len/3.
                    evbelix_ni_consume_final(cnt, ss, rs, null, len, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, len, 1);

                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_p2(int begin, int end) {
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls = ss;
            Z_Result[] lr = rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = ls[c];
                s.p2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same cycle as EvbelixThread_p1, but calls p3 and owns the last slice, thread index 2, which
     * takes any remainder of len.
     */
    public class EvbelixThread_p3 extends CounterThread<Z_Result> {
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ss;
        Z_Result[] rs;
        org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer test;

        public EvbelixThread_p3(org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[]         ss, Z_Result[]         rs, org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer         test) {
            super("EvbelixThread_p3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter internalRun() {
            return evbelix_iteration_p3();
        }
        private org.openjdk.evbelix.util.Counter evbelix_iteration_p3() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter cnt = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
                // Pins this worker to the third entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int base = 0; base < len; base += stride) {
                    evbelix_stride_p3(base, base + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 2 selects the slice from 2*len/3 up to len.
                    evbelix_ni_consume_final(cnt, ss, rs, null, len, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, len, 2);

                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_p3(int begin, int end) {
            org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer[] ls = ss;
            Z_Result[] lr = rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.samples.problems.classic.Classic_01_DiningPhilosophers.OneDinerFewer s = ls[c];
                s.p3();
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
