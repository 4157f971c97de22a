/*
 * Runs a four-actor concurrency test against many independent L1_S2__S1__S2__S2_S2_Test instances
 * and tallies the III_Result outcomes. sanityCheck runs first. It executes each actor once on its
 * own thread, then measures allocation and time over a batch through a ResourceEstimator handed to
 * the config. internalRun then builds the shared state arrays and starts one CounterThread per
 * actor. Those threads sweep the arrays stride by stride, meeting at WorkerSync checkpoints, and
 * each one records and resets its quarter of the results after every full pass. The runner thread
 * sleeps for the configured time and raises the stopping flag, and the workers then finish with a
 * final pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class L1_S2__S1__S2__S2_S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Replaced at the end of each non-final pass by whichever worker wins tryStartUpdate. Each
     * worker copies it into a local at the top of its loop, so all four work against the same
     * WorkerSync for a whole pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks share the caller's counter: the API check records one outcome, and the resource
     * check feeds its whole batch into the same counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared instance during the API check; actor1 is the only
     * actor that takes the result object. The thisTest field is stored but never read here.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S2__S2_S2_Test thisTest;
        L1_S2__S1__S2__S2_S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S2_Test thisTest, L1_S2__S1__S2__S2_S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.thisTest = thisTest;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Drops the references once the thread has been joined, so the test instance and result
         * can be reclaimed.
         */
        @Override
        public void purge() {
            thisTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor2 takes no result, so the stored result is not
     * passed on.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S2__S2_S2_Test thisTest;
        L1_S2__S1__S2__S2_S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S2_Test thisTest, L1_S2__S1__S2__S2_S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.thisTest = thisTest;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            thisTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs actor3 once on the shared instance; the result is kept only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S2__S2_S2_Test thisTest;
        L1_S2__S1__S2__S2_S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S2_Test thisTest, L1_S2__S1__S2__S2_S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.thisTest = thisTest;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            thisTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs actor4 once on the shared instance; like actor2 and actor3, it does not touch the
     * result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S2__S2_S2_Test thisTest;
        L1_S2__S1__S2__S2_S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S2_Test thisTest, L1_S2__S1__S2__S2_S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.thisTest = thisTest;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            thisTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four actors run concurrently on one fresh instance and one result, so every actor method
     * is invoked at least once before timed runs begin.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_S2_Test test = new L1_S2__S1__S2__S2_S2_Test();
        III_Result result = new III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // Every thread is started before any join, so the actors can overlap. Joins happen in
        // order t1..t4, and the first stored throwable found is rethrown, which leaves any later
        // threads unjoined.
        t1.start(); t2.start(); t3.start(); t4.start();
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // arbiter runs only after all four joins. Those joins give it a view of every actor's
        // writes, and then exactly one outcome is recorded.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size entries of the batch and returns the bytes this thread
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S2__S2_S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        /**
         * The result is the difference of two allocation readings taken on this thread around the
         * loop, so it counts only this actor's allocations.
         */
        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
        }

        /**
         * Entry i of tests is always paired with entry i of results; n must not exceed either
         * array length.
         */
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int n) {
            for (int trial = 0; trial < n; trial++) {
                tests[trial].actor1(results[trial]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch runner for actor2; it reports its own allocated bytes the same way as the actor1
     * runner.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S2__S2_S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int n) {
            for (int trial = 0; trial < n; trial++) {
                tests[trial].actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch runner for actor3, otherwise identical to the actor2 runner.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S2__S2_S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int n) {
            for (int trial = 0; trial < n; trial++) {
                tests[trial].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch runner for actor4, otherwise identical to the actor2 runner.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S2__S2_S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S2_Test[] tests, III_Result[] results, int n) {
            for (int trial = 0; trial < n; trial++) {
                tests[trial].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Lets the config run trial batches of a chosen size and read back their cost; outcomes from
     * those batches go into the supplied counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to the caller's accumulators rather than overwriting them: bytes[0] gains allocated
         * bytes and bytes[1] gains elapsed nanoseconds. For example, with bytes = {100, 0}, a run
         * allocating 40 bytes and taking 500 ns leaves bytes at least {140, 500}.
         */
        public void runWith(int batchSize, long[] bytes) {
           long startTime = System.nanoTime();
           long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           L1_S2__S1__S2__S2_S2_Test[] tests = new L1_S2__S1__S2__S2_S2_Test[batchSize];
           III_Result[] results = new III_Result[batchSize];
           // All instances and results are allocated on the calling thread before the actors
           // start, so the per-thread readings in the actor threads do not include this setup.
           for (int trial = 0; trial < batchSize; trial++) {
               L1_S2__S1__S2__S2_S2_Test t = new L1_S2__S1__S2__S2_S2_Test();
               III_Result r = new III_Result();
               results[trial] = r;
               tests[trial] = t;
           }
           org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, batchSize);
           org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, batchSize);
           org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, batchSize);
           org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, batchSize);
           // All four actor threads start before any join, so they sweep the same batch
           // concurrently.
           t1.start();
           t2.start();
           t3.start();
           t4.start();
               // An interrupt during a join skips that thread's byte count and purge, and the
               // method moves on to the next thread.
               try {
                   t1.join();
                   bytes[0] += t1.result();
                   t1.purge();
               } catch (InterruptedException e) {}
               try {
                   t2.join();
                   bytes[0] += t2.result();
                   t2.purge();
               } catch (InterruptedException e) {}
               try {
                   t3.join();
                   bytes[0] += t3.result();
                   t3.purge();
               } catch (InterruptedException e) {}
               try {
                   t4.join();
                   bytes[0] += t4.result();
                   t4.purge();
               } catch (InterruptedException e) {}
           // Arbitration over the whole batch waits until every actor thread has been joined.
           for (int trial = 0; trial < batchSize; trial++) {
               tests[trial].arbiter(results[trial]);
           }
           for (int trial = 0; trial < batchSize; trial++) {
               counter.record(results[trial], 1);
           }
           long endTime = System.nanoTime();
           long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
           // Adds the calling thread's own allocation across setup, arbitration and recording, on
           // top of the per-actor counts added above.
           bytes[0] += (endAlloc - startAlloc);
           // Wall time covers setup, the concurrent run, arbitration and recording together.
           bytes[1] += (endTime - startTime);
        }
    }

    /**
     * What the config does with the estimator's readings is decided inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
       config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the running threads without joining them; the caller collects each thread's Counter
     * after the stopping flag is set here.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // State count is strideSize times strideCount, computed in int. For example, strideSize
        // 256 and strideCount 40 give 10240 instances, and each worker walks these in 40 strides.
        int totalStates = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_S2_Test[] tests = new L1_S2__S1__S2__S2_S2_Test[totalStates];
        III_Result[] results = new III_Result[totalStates];
        for (int trial = 0; trial < totalStates; trial++) {
            tests[trial] = new L1_S2__S1__S2__S2_S2_Test();
            results[trial] = new III_Result();
        }
        // The first WorkerSync is built with stopping false and four parties, so at least one full
        // pass runs before any worker can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies this flag
        // when it is created.
        control.stopping = false;
        // A failure to bind is swallowed, and the run carries on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore, run without affinity
            }
        }
        // Thread i is started in list position i and binds to localAffinityMap[i], so the list
        // order matches the affinity map order.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less the stop flag is raised at once, and the workers still complete the
        // pass they are on plus one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers do not read this directly. It reaches them only through the next WorkerSync
        // created at a pass boundary, which they then see as sync.stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the index-th quarter of the states without resetting them; this is
     * used only on the last pass. For totalStates 10, indexes 0..3 get the ranges [0,2), [2,5),
     * [5,7) and [7,10). Consecutive bounds meet exactly, so every state is covered once even when
     * the count does not divide by 4.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test, int totalStates, int index) {
        int results_begin = index * totalStates / 4;
        int results_end = (index + 1) * totalStates / 4;
        for (int r_index = results_begin; r_index < results_end; r_index++) {
            III_Result r = rs[r_index];
            L1_S2__S1__S2__S2_S2_Test _ss = ss[r_index];
            _ss.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but readies each state for the next pass
     * after recording it.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test, int totalStates, int index) {
        int results_begin = index * totalStates / 4;
        int results_end = (index + 1) * totalStates / 4;
        for (int r_index = results_begin; r_index < results_end; r_index++) {
            III_Result r = rs[r_index];
            L1_S2__S1__S2__S2_S2_Test _ss = ss[r_index];
            // arbiter and record must run before the resets below, or the counter would see zeroed
            // values.
            _ss.arbiter(r);
            // Clears the test instance fields so the next pass starts from zero state.
            _ss.x1 = 0;
            _ss.x2 = 0;
            counter.record(r, 1);
            // The result is cleared only after record, so the counted outcome is the one this pass
            // produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner class rather than a static one, because it reads the runner's config, control and
     * workerSync. It runs actor1 over every state and owns quarter 0 of the consume work.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride and then consumes quarter 0. The loop repeats until a pass
         * ends under a WorkerSync whose stopping flag is set, and the counter accumulates across
         * all passes.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Thread order fixes the slots: this thread uses slot 0 of the affinity map, and the
            // other actors use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Copied once per pass, so a replacement written by another worker mid-pass does
                // not affect this pass.
                WorkerSync sync = workerSync;
                int epoch = 0;
                // The same stride bounds run on all four threads. After each stride the checkpoint
                // target grows by 4, one per party, so a barrier is needed at every stride
                // boundary.
                for (int i = 0; i < totalStates; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    epoch += 4;
                    sync.awaitCheckpoint(epoch);
                }
                // The stopping value is fixed when this WorkerSync is created, so all four workers
                // take the same branch for a pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 0);
                    return counter;
                } else {
                    // Each worker consumes and resets its own quarter only; the checkpoints passed
                    // above ensure all actors have finished every stride.
                    evbelix_consume_reinit(counter, ss, rs, null, totalStates, 0);
                    // At most one worker per pass is expected to win this and publish the next
                    // WorkerSync, carrying the current control.stopping value.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                // Called by all four workers on every non-final pass, after the consume work and
                // any replacement.
                sync.postUpdate();
            }
        }

        /**
         * Invokes actor1 on states from to to-1, each paired with its own result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // single loop over stride
            {
                L1_S2__S1__S2__S2_S2_Test[] sss = ss;
                III_Result[] rss = rs;
                for (int i = from; i < to; i++) {
                    L1_S2__S1__S2__S2_S2_Test evbelix_s = sss[i];
                    III_Result evbelix_r = rss[i];
                    int evbelix_v = evbelix_r.evbelix_trap;
                    evbelix_s.actor1(evbelix_r);
                }
            }
        }

        /**
         * Called once the thread's counter has been taken, so the shared arrays are no longer held
         * by this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2 that owns quarter 1 of the consume work. It follows the same pass and
     * checkpoint protocol as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int epoch = 0;
                for (int i = 0; i < totalStates; i += strideSize) {
                    // Stride bounds and the epoch step must match the other three workers, or the
                    // checkpoints would never line up.
                    evbelix_stride_actor2(i, i + strideSize);
                    epoch += 4;
                    sync.awaitCheckpoint(epoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStates, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state in the stride, with no result involved.
         */
        private void evbelix_stride_actor2(int from, int to) {
            // single loop over stride
            {
                L1_S2__S1__S2__S2_S2_Test[] sss = ss;
                III_Result[] rss = rs;
                for (int i = from; i < to; i++) {
                    sss[i].actor2();
                }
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
     * Worker for actor3 that binds to affinity slot 2 and consumes quarter 2. Its pass loop is
     * otherwise the same as the other workers'.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int epoch = 0;
                for (int i = 0; i < totalStates; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    epoch += 4;
                    sync.awaitCheckpoint(epoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStates, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in the stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            // single loop over stride
            {
                L1_S2__S1__S2__S2_S2_Test[] sss = ss;
                III_Result[] rss = rs;
                for (int i = from; i < to; i++) {
                    sss[i].actor3();
                }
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
     * Worker for actor4 that binds to affinity slot 3 and consumes the last quarter, up to
     * totalStates.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int epoch = 0;
                for (int i = 0; i < totalStates; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    epoch += 4;
                    sync.awaitCheckpoint(epoch);
                }
                if (sync.stopping) {
                    // Index 3 gives the final quarter range ending at totalStates, so any
                    // remainder from the division by 4 lands here.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStates, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state in the stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            // single loop over stride
            {
                L1_S2__S1__S2__S2_S2_Test[] sss = ss;
                III_Result[] rss = rs;
                for (int i = from; i < to; i++) {
                    sss[i].actor4();
                }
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
