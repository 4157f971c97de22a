/*
 * Runs a four-actor concurrency test over S1__S1_L1_S1__S2__S2_Test instances and tallies the
 * LLL_Result that each instance ends with. A sanity pass first runs each actor once on one
 * instance, then hands an estimator that runs the actors over arrays of a given size to
 * config.adjustStrideCount. The main run allocates strideSize * strideCount instances and starts
 * four worker threads, each applying one actor to every instance in batches, and raises
 * control.stopping after config.time milliseconds. After each batch the workers meet at a
 * WorkerSync checkpoint; after each pass each worker scores and resets its own slice, and a
 * freshly published WorkerSync carries the stop flag into the next pass.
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
 * The result type is LLL_Result, and only actor2 receives one; the other three actors act on the
 * test instance alone.
 */
public final class S1__S1_L1_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Shared by all four workers and replaced once per pass; workers read it into a local at the
     * top of each pass, so a replacement only takes effect from the following pass.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so a failing actor surfaces before
     * any sizing or timed run starts.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; the t slot is always given null by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t; S1__S1_L1_S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }
        /**
         * Drops the references so the finished thread object no longer holds the test instance or
         * the result.
         */
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Differs from the other API-check threads only in passing the shared result r to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t; S1__S1_L1_S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t; S1__S1_L1_S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            s.actor3();
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_S1__S2__S2_Test t; S1__S1_L1_S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L1_S1__S2__S2_Test t, S1__S1_L1_S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            s.actor4();
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * All four threads act on the same single instance and result, so this pass checks that each
     * actor can be called at all, with no batching and no checkpoints.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L1_S1__S2__S2_Test t = new S1__S1_L1_S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        final VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        final VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        final VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        final VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four are started before any join, so the actors can run at the same time on the one
        // instance.
        thread1.start(); thread2.start(); thread3.start(); thread4.start();
        // Joins go in order actor1 to actor4, and the first stored throwable found is rethrown as
        // the sanity failure.
        thread1.join(); if (thread1.throwable() != null) throw thread1.throwable(); thread1.purge();
        thread2.join(); if (thread2.throwable() != null) throw thread2.throwable(); thread2.purge();
        thread3.join(); if (thread3.throwable() != null) throw thread3.throwable(); thread3.purge();
        thread4.join(); if (thread4.throwable() != null) throw thread4.throwable(); thread4.purge();
        // arbiter runs only after every thread has finished, so it sees the final state all four
        // actors left behind.
        t.arbiter(r);
        // Exactly one sample is recorded for this single instance.
        counter.record(r, 1L);
    }

    /**
     * Measures allocation while running actor1 over the first size instances with no
     * synchronisation against the other threads.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            // The value returned is the difference between two getAllocatedBytes readings taken on
            // either side of the loop, both on this thread.
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            // size must not exceed the array lengths, or the loop throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 check, except each instance is paired with its own result rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Instance i always writes into result i, which keeps arbiter and counter.record
                // in runWith aligned by index.
                ss[i].actor2(rs[i]);
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a way to run the test at a chosen size; every outcome it
     * produces is recorded into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;
        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }
        /**
         * res is an accumulator: res[0] gains bytes and res[1] gains nanoseconds, added to
         * whatever the caller already holds.
         */
        public void runWith(int size, long[] res) {
            long startNs = System.nanoTime();
            long startB = AllocProfileSupport.getAllocatedBytes();
            // Instances and results are created up front, so their allocation counts toward the
            // whole-call reading taken at startB but not toward the per-thread readings.
            S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L1_S1__S2__S2_Test t = new S1__S1_L1_S1__S2__S2_Test();
                rs[i] = new LLL_Result();
                ss[i] = t;
            }
            final LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            final LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // Unlike the main run, these threads each sweep the whole array once with no
            // checkpoints between instances.
            thread1.start(); thread2.start(); thread3.start(); thread4.start();
            // If a join is interrupted, that thread's allocation count is not added and its purge
            // is skipped; the remaining threads are still joined.
            try {
                thread1.join();
                res[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread2.join();
                res[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread3.join();
                res[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread4.join();
                res[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // arbiter runs only after all four joins, so each instance is judged on its final
            // state.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // One sample per instance, so a call with size 100 adds 100 samples to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long stopNs = System.nanoTime();
            long stopB = AllocProfileSupport.getAllocatedBytes();
            // This adds the whole-call allocation difference on top of the per-thread amounts
            // already summed into res[0].
            res[0] += stopB - startB;
            // Elapsed time covers setup, the threads, arbitration and recording, not only the
            // actor work.
            res[1] += stopNs - startNs;
        }
    }

    /**
     * Reuses the sanity-check counter, so outcomes seen while sizing are recorded with the API
     * check's outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads while they may still be running; they stop only once a
     * later WorkerSync carries stopping = true.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // For example, strideSize 50 and strideCount 4 give 200 instances, which each worker
        // sweeps in four batches of 50 per pass.
        int totalSize = strideSize * strideCount;
        S1__S1_L1_S1__S2__S2_Test[] ss = new S1__S1_L1_S1__S2__S2_Test[totalSize];
        LLL_Result[] rs = new LLL_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            S1__S1_L1_S1__S2__S2_Test t = new S1__S1_L1_S1__S2__S2_Test();
            ss[i] = t;
            rs[i] = new LLL_Result();
        }
        // The first WorkerSync is created with stopping false and a party count of 4, one per
        // worker thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so the WorkerSync that workers create in their first
        // pass still has stopping false.
        control.stopping = false;
        // Binding failures are ignored here, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // unavailable
            }
        }
        // The test argument is null for every worker; the consume methods receive that null and do
        // not use it.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        // All four threads are started before the timed sleep, so config.time measures how long
        // they run together.
        for (CounterThread ct : threads) {
            ct.start();
        }
        // With config.time 0 or less there is no sleep, and stopping is raised right away, so the
        // workers finish after their first pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers do not read this flag directly; it reaches them through the WorkerSync created
        // at the end of their current pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Final scoring with no reset, used on the last pass; each worker handles only its own slice
     * of the arrays.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test t, int strideSize, int workerId) {
        int nWorkers = 4;
        // strideSize here is the full array length the workers pass in; with 10 entries the slices
        // are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, which cover every index once.
        int start = (workerId * strideSize) / nWorkers;
        int stop = ((workerId + 1) * strideSize) / nWorkers;
        for (int i = start; i < stop; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Scores this worker's slice and then resets it for the next pass, since the same instances
     * and results are reused in every pass.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test t, int strideSize, int workerId) {
        int nWorkers = 4;
        // The split is the same as in evbelix_ni_consume_final, so the four workers reset
        // disjoint slices and never touch the same instance or result.
        int start = (workerId * strideSize) / nWorkers;
        int stop = ((workerId + 1) * strideSize) / nWorkers;
        for (int i = start; i < stop; i++) {
            LLL_Result r = rs[i];
            S1__S1_L1_S1__S2__S2_Test t1 = ss[i];
            // arbiter runs before x1 and x2 are cleared, while the instance still holds this
            // pass's values.
            t1.arbiter(r);
            t1.x1 = null;
            t1.x2 = null;
            // The result is recorded before r1, r2 and r3 are set to null, so the sample holds
            // this pass's values rather than the reset ones.
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * An inner class, not static, because it reads the runner's config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        /**
         * Every worker holds the same two arrays, and each applies a different actor to the same
         * instance i.
         */
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; S1__S1_L1_S1__S2__S2_Test test;
        public EvbelixThread_actor1(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Runs passes until it sees a WorkerSync with stopping set, and returns the counter
         * holding only the samples this worker scored.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalSize = strideSize * strideCount;
            // Batch size equals strideSize, so each pass has strideCount batches and strideCount
            // checkpoints.
            int batchSize = strideSize;
            Counter<LLL_Result> count = new Counter<LLL_Result>();
            // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each iteration is one pass: run every batch, score and reset this worker's slice,
            // then take part in publishing the next WorkerSync.
            do {
                // Read once per pass, so checkpoints and the stopping check within a pass use the
                // same WorkerSync object.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                // totalSize is a multiple of batchSize, so the last batch ends exactly at
                // totalSize.
                for (int c = 0; c < totalSize; c += batchSize) {
                    int start = c;
                    int stop = c + batchSize;
                    evbelix_stride_actor1(start, stop);
                    // Each batch adds 4, one per worker; with strideCount 3 the waits are for 4, 8
                    // and then 12.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the WorkerSync is created, so every worker holding this
                // object takes the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(count, ss, rs, test, totalSize, 0);
                    break;
                }
                // Passes worker index 0, which must be unique among the four so their slices do
                // not overlap.
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 0);
                // Only the worker whose tryStartUpdate returns true creates the next WorkerSync,
                // taking the stop flag from control.stopping as it is now.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that created the new
                // WorkerSync.
                s.postUpdate();
            } while (true);
            return count;
        }
        /**
         * The fields are copied into locals before the loop, which then applies only actor1 and
         * reads no result.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                S1__S1_L1_S1__S2__S2_Test t = ss[i];
                // actor, no result
                t.actor1();
            }
        }
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same pass structure as the actor1 worker, but uses affinity slot 1 and worker index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; S1__S1_L1_S1__S2__S2_Test test;
        public EvbelixThread_actor2(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalSize = strideSize * strideCount;
            int batchSize = strideSize;
            Counter<LLL_Result> count = new Counter<LLL_Result>();
            // Slot 1 pins this worker when local affinity is enabled.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += batchSize) {
                    int start = c;
                    int stop = c + batchSize;
                    evbelix_stride_actor2(start, stop);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // On the last pass this worker scores indices from its slice with worker index 1,
                // without resetting them.
                if (s.stopping) {
                    evbelix_ni_consume_final(count, ss, rs, test, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            } while (true);
            return count;
        }
        /**
         * Applies actor2 to instances start to stop - 1, each with its own result.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                S1__S1_L1_S1__S2__S2_Test t = ss[i];
                // The result is taken by the same index as the instance, matching the pairing that
                // arbiter and counter.record use later.
                LLL_Result r = rs[i];
                // init checks
                int oldTrap = r.evbelix_trap;
                // actor, with result
                t.actor2(r);
            }
        }
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same pass structure as the actor1 worker, but uses affinity slot 2 and worker index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; S1__S1_L1_S1__S2__S2_Test test;
        public EvbelixThread_actor3(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalSize = strideSize * strideCount;
            int batchSize = strideSize;
            Counter<LLL_Result> count = new Counter<LLL_Result>();
            // Slot 2 pins this worker when local affinity is enabled.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += batchSize) {
                    int start = c;
                    int stop = c + batchSize;
                    evbelix_stride_actor3(start, stop);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // On the last pass this worker scores its slice with worker index 2, then leaves
                // the loop.
                if (s.stopping) {
                    evbelix_ni_consume_final(count, ss, rs, test, totalSize, 2);
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            } while (true);
            return count;
        }
        /**
         * Applies actor3 to instances start to stop - 1 and reads no result.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                S1__S1_L1_S1__S2__S2_Test t = ss[i];
                // actor, no result
                t.actor3();
            }
        }
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same pass structure as the actor1 worker, but uses affinity slot 3 and worker index 3, the
     * last slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L1_S1__S2__S2_Test[] ss; LLL_Result[] rs; S1__S1_L1_S1__S2__S2_Test test;
        public EvbelixThread_actor4(S1__S1_L1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalSize = strideSize * strideCount;
            int batchSize = strideSize;
            Counter<LLL_Result> count = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Slot 3 pins this worker, so localAffinityMap needs at least four entries when
                // local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += batchSize) {
                    int start = c;
                    int stop = c + batchSize;
                    evbelix_stride_actor4(start, stop);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // Worker index 3 owns the slice that ends at totalSize, so the last indices are
                // scored here.
                if (s.stopping) {
                    evbelix_ni_consume_final(count, ss, rs, test, totalSize, 3);
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            } while (true);
            return count;
        }
        /**
         * Applies actor4 to instances start to stop - 1 and reads no result.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            S1__S1_L1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < stop; i++) {
                S1__S1_L1_S1__S2__S2_Test t = ss[i];
                // actor, no result
                t.actor4();
            }
        }
        /**
         * Clears the array and test references once the worker is done, so this thread object no
         * longer keeps them reachable.
         */
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
}
