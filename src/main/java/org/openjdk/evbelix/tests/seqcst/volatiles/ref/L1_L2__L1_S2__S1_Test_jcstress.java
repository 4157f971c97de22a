/*
 * Drives L1_L2__L1_S2__S1_Test with three worker threads, one per actor, over shared arrays of
 * instances and results. sanityCheck first runs one instance once to surface any actor exception,
 * then passes a trial estimator to config.adjustStrideCount. internalRun allocates strideSize
 * times strideCount slots, starts the workers, sleeps for the configured time and then raises
 * control.stopping. Each worker walks the slots stride by stride, passing checkpoints on the
 * shared WorkerSync, then arbitrates, records and resets its own third of the slots, and repeats
 * until a round's sync carries stopping, when it records once more and returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__L1_S2__S1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Set in internalRun and replaced by a worker whose tryStartUpdate returns true at a round's
     * end; every worker re-reads it at the top of each round, and volatile makes the new object
     * visible to the other worker threads.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1_Test_jcstress(ForkedTestConfig config) { super(config); }

    /**
     * The API check runs first and rethrows any actor exception, so a failing test stops before
     * the larger resource trial allocates its arrays.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared sample for the API check; the only caller here passes t as
     * null, and t is otherwise only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the sample and its result are no longer held through this thread
         * object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, LLLLL_Result r) {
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
     * Runs actor3 once on the shared sample; actor3 writes x1 and takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, LLLLL_Result r) {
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
     * All three threads share one instance and one result, so a single racing run of the test
     * happens here. Each thread is joined in start order and its throwable, if any, is rethrown
     * before the next join, so the first failing actor in that order is the one reported. The
     * arbiter runs only after all three joins, when no actor is still writing, and the one result
     * is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1_Test sample = new L1_L2__L1_S2__S1_Test();
        LLLLL_Result sampleResult = new LLLLL_Result();
        VoidThread sampleThread_actor1 = new EvbelixThread_APICheck_actor1(null, sample, sampleResult);
        VoidThread sampleThread_actor2 = new EvbelixThread_APICheck_actor2(null, sample, sampleResult);
        VoidThread sampleThread_actor3 = new EvbelixThread_APICheck_actor3(null, sample, sampleResult);
        sampleThread_actor1.start();
        sampleThread_actor2.start();
        sampleThread_actor3.start();
        sampleThread_actor1.join();
        if (sampleThread_actor1.throwable() != null) {
            throw sampleThread_actor1.throwable();
        }
        sampleThread_actor1.purge();
        sampleThread_actor2.join();
        if (sampleThread_actor2.throwable() != null) {
            throw sampleThread_actor2.throwable();
        }
        sampleThread_actor2.purge();
        sampleThread_actor3.join();
        if (sampleThread_actor3.throwable() != null) {
            throw sampleThread_actor3.throwable();
        }
        sampleThread_actor3.purge();
        sample.arbiter(sampleResult);
        counter.record(sampleResult, 1L);
    }

    /**
     * Trial run used by config.adjustStrideCount: each call fills size fresh slots, runs every
     * actor across all of them on its own thread, arbitrates and records them into the counter
     * given to sanityCheck, and adds bytes and nanoseconds into sizeEstimate[0] and
     * sizeEstimate[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sizeEstimate) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1_Test s = new L1_L2__L1_S2__S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread THREAD_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread THREAD_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread THREAD_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            THREAD_actor1.start();
            THREAD_actor2.start();
            THREAD_actor3.start();
            try {
                THREAD_actor1.join();
                // sizeEstimate[0] gets the byte difference each actor thread measured around its
                // loop, plus the difference measured here across the whole call.
                sizeEstimate[0] += THREAD_actor1.result();
                THREAD_actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                THREAD_actor2.join();
                sizeEstimate[0] += THREAD_actor2.result();
                THREAD_actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                THREAD_actor3.join();
                sizeEstimate[0] += THREAD_actor3.result();
                THREAD_actor3.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration comes after all three joins, so each slot's final values are read once
            // its actors have finished.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            sizeEstimate[0] += (endBytes - startBytes);
            // Example: a call that took 2,000,000 ns adds 2,000,000 to sizeEstimate[1]; both
            // entries accumulate with +=, so repeated calls on the same array sum their figures.
            sizeEstimate[1] += (endTime - startTime);
        }
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the difference of the two allocation readings taken around the actor loop over
         * all size slots.
         */
        @Override
        public long internalRun()  {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun()  {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun()  {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * actor3 writes only into the instance, so the result array is not read here.
         */
        private void evbelix_check_actor3(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // --- We need to sanity check memory consumption early, before any threads
        // --- are allocated. If we OOM early, the infra takes care of it. OOM-ing
        // --- in Runner.internalRun results in untimely test termination.

        ResourceEstimator baseline = new TestResourceEstimator(counter);
        this.config.adjustStrideCount(baseline);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 slots, walked by each worker as strides
        // [0,4), [4,8) and [8,12) with checkpoints 3, 6 and 9.
        int totalSize = config.strideSize * config.strideCount;

        // Each slot pairs one test instance with one result, and all three workers index the same
        // arrays, so slot c is where the three actors race on each other.
        L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[totalSize];
        LLLLL_Result[] rs = new LLLLL_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_L2__L1_S2__S1_Test();
            rs[c] = new LLLLL_Result();
        }

        // Three parties, one per actor thread, matching the checkpoint step of 3 and the division
        // by 3 when results are consumed. This first sync always has stopping false, so the first
        // round always ends in evbelix_consume_reinit rather than returning.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore, tryBind != bind
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> THREADS = new ArrayList<>(3);

        // Each thread class hard-codes its threadIndex, 0 to 2, which picks both its
        // localAffinityMap entry and its third of the slots.
        THREADS.add(new EvbelixThread_actor1(ss, rs, null));
        THREADS.add(new EvbelixThread_actor2(ss, rs, null));
        THREADS.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLLL_Result> thread : THREADS) {
            thread.start();
        }

        // When time is zero or less the flag is raised at once, but the workers still finish at
        // least two rounds, since the first sync is built with stopping false and only a later
        // sync can carry true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // stop now
            }
        }

        // Workers test stopping only on their round's WorkerSync, so this flag takes effect
        // through the first sync built after it is set.
        control.stopping = true;

        // Returns the started threads without waiting for them; each worker's counter is its
        // internalRun return value.
        return THREADS;
    }

    /**
     * Arbitrates and records this thread's slice without resetting it, as no round follows. Slices
     * use integer division, so they tile the array even when totalSize is not a multiple of 3:
     * with 10 slots, thread 0 takes [0,3), thread 1 takes [3,6) and thread 2 takes [6,10).
     */
    public static void evbelix_ni_consume_final(
        Counter<LLLLL_Result> testResult,
        L1_L2__L1_S2__S1_Test[] ss,
        LLLLL_Result[] rs,
        L1_L2__L1_S2__S1_Test s,
        int totalSize,
        int threadIndex) {

        // each of the 3 threads consumes its own slice of the results
        int start = threadIndex * totalSize / 3;
        int finish = (threadIndex + 1) * totalSize / 3;

        for (int c = start; c < finish; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            testResult.record(r, 1);
        }
    }
    /**
     * Same slice as evbelix_ni_consume_final, but also restores the instance and the result for
     * the next round.
     */
    public static void evbelix_consume_reinit(
        Counter<LLLLL_Result> testResult,
        L1_L2__L1_S2__S1_Test[] ss,
        LLLLL_Result[] rs,
        L1_L2__L1_S2__S1_Test s,
        int totalSize,
        int threadIndex) {

        // each of the 3 threads consumes and resets its own slice of the results
        int start = threadIndex * totalSize / 3;
        int finish = (threadIndex + 1) * totalSize / 3;

        for (int c = start; c < finish; c++) {
            L1_L2__L1_S2__S1_Test t = ss[c];
            LLLLL_Result r = rs[c];
            // The arbiter must read x1 and x2 before they are nulled, and record is called while r
            // still holds this round's values, so these steps stay in this order.
            t.arbiter(r);
            // Nulling the fields restores the state a fresh instance has, so the next round's
            // reads of x1 and x2 can again see null; without it every later round would start from
            // the previous round's final values.
            t.x1 = null;
            t.x2 = null;
            testResult.record(r, 1);
            // Clearing r1 to r5 returns the result to its freshly allocated state before the next
            // round.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker for actor1 with threadIndex 0; as an inner class it reads config, control and
     * workerSync of the runner that created it.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1_Test s;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one round over all slots. The round's WorkerSync is
         * captured once at the top, so every checkpoint and the stopping test in that round use
         * the same object, even after another worker swaps workerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {

            final int totalSize = config.strideSize * config.strideCount;
            final int offset = config.strideSize;
            Counter<LLLLL_Result> testResult = new Counter<>();

            final int threadIndex = 0;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // ---------------------------------
                // this is the actual test running
                // ---------------------------------
                for (int c = 0; c < totalSize; c += offset) {
                    evbelix_stride_actor1(c, c + offset);
                    // After stride k this thread passes 3k to awaitCheckpoint, the same sequence
                    // the other two workers use.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping comes from the round's sync, not control.stopping, so all workers
                // holding this sync take the final branch in the same round and each consumes its
                // slice exactly once more.
                if (sync.stopping) {
                    evbelix_ni_consume_final(testResult, ss, rs, null, totalSize, 0);
                    return testResult;
                }

                evbelix_consume_reinit(testResult, ss, rs, null, totalSize, 0);

                // When tryStartUpdate returns true, this worker builds the next sync carrying the
                // current control.stopping; every worker then calls postUpdate, whether or not it
                // built the sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int finish) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < finish; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                // touch the result's trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, with threadIndex 1 and actor2, which reads x1
     * into r1 and then stores into x2.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1_Test s;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {

            final int totalSize = config.strideSize * config.strideCount;
            final int offset = config.strideSize;
            Counter<LLLLL_Result> testResult = new Counter<>();

            final int threadIndex = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // ---------------------------------
                // this is the actual test running
                // ---------------------------------
                for (int c = 0; c < totalSize; c += offset) {
                    evbelix_stride_actor2(c, c + offset);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(testResult, ss, rs, null, totalSize, 1);
                    return testResult;
                }

                // Consumes slots from totalSize/3 up to but not including 2*totalSize/3: for 12
                // slots, 4 through 7.
                evbelix_consume_reinit(testResult, ss, rs, null, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int finish) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < finish; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                // touch the result's trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3 with threadIndex 2. Its slice runs to totalSize, so with 10 slots it
     * consumes four, [6,10), one more than each of the other two.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1_Test s;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {

            final int totalSize = config.strideSize * config.strideCount;
            final int offset = config.strideSize;
            Counter<LLLLL_Result> testResult = new Counter<>();

            final int threadIndex = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // ---------------------------------
                // this is the actual test running
                // ---------------------------------
                for (int c = 0; c < totalSize; c += offset) {
                    evbelix_stride_actor3(c, c + offset);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(testResult, ss, rs, null, totalSize, 2);
                    return testResult;
                }

                evbelix_consume_reinit(testResult, ss, rs, null, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // postUpdate is called on the sync this round used, not the one just built.
                sync.postUpdate();
            }
        }

        /**
         * actor3 only stores into x1, so this stride neither reads the result array nor touches
         * its trap field.
         */
        private void evbelix_stride_actor3(int start, int finish) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < finish; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
