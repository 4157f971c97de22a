/*
 * Runs a two-thread stress test on StringTest objects, in which actor1 and actor2 of the same
 * instance run on different threads and actor2 writes its outcome into an L_Result that is tallied
 * in a Counter. The sanity phase first runs one instance through both actors on fresh threads,
 * then lets the config size its strides through a resource estimator that measures allocation and
 * elapsed time. internalRun builds strideSize*strideCount instance/result pairs and starts two
 * CounterThreads that walk the arrays stride by stride, pairing up at WorkerSync checkpoints. It
 * then sleeps for config.time and sets control.stopping. After each full pass, each worker tallies
 * and resets its own half of the arrays, and one of them replaces the shared workerSync.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class StringTest_evbelix extends Runner<L_Result> {

    /**
     * Each worker reads this field once at the top of every pass, and the worker that wins
     * tryStartUpdate replaces it; volatile makes the replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on sharedTest; purge drops all three references so the thread object no
     * longer holds the test state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest test;
        StringTest sharedTest;
        L_Result result;

        public EvbelixThread_APICheck_actor1(StringTest test, StringTest sharedTest, L_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        @Override
        public void internalRun() {
            sharedTest.actor1();
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.result = null;
        }
    }

    /**
     * Counterpart of the actor1 check thread: runs actor2 once, writing into the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest test;
        StringTest sharedTest;
        L_Result result;

        public EvbelixThread_APICheck_actor2(StringTest test, StringTest sharedTest, L_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        @Override
        public void internalRun() {
            sharedTest.actor2(result);
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.result = null;
        }
    }

    /**
     * Both threads share one StringTest and one L_Result; the variable actor2 holds the actor1
     * thread and actor3 holds the actor2 thread. The actor1 thread is joined first, and if it
     * threw, the throwable is rethrown before the second thread is joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        StringTest test = new StringTest();
        L_Result result = new L_Result();

        VoidThread actor2 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor3 = new EvbelixThread_APICheck_actor2(null, test, result);

        actor2.start();
        actor3.start();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        // Recording happens only after both joins, so the counter sees the final value actor2 left
        // in result.
        counter.record(result, 1);
    }


    /**
     * Returns the bytes allocated while running actor1 over the first size instances, taken as the
     * difference of two AllocProfileSupport readings; for example, 1000 before and 1400 after
     * gives 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] tests;
        L_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] tests, L_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long s1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long s2 = AllocProfileSupport.getAllocatedBytes();
            return (s2 - s1);
        }

        private void evbelix_check_actor1(StringTest[] tests, L_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but calls actor2 with the matching
     * results[c], so index c pairs each test with its own result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] tests;
        L_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] tests, L_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long s1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            long s2 = AllocProfileSupport.getAllocatedBytes();
            return (s2 - s1);
        }

        private void evbelix_check_actor2(StringTest[] tests, L_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Estimator handed to the config so it can try stride sizes; each run also records its
     * outcomes into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<L_Result> counter;

        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into the caller's array: results[0] gets both worker threads' allocation
         * plus the whole call's allocation measured on this thread, and results[1] gets the
         * elapsed nanoseconds. The += means repeated calls with the same array keep adding.
         */
        @Override
        public void runWith(int size, long[] results) {
            long s1_t = System.nanoTime();
            long s1_a = AllocProfileSupport.getAllocatedBytes();
            StringTest[] tests = new StringTest[size];
            L_Result[] rs = new L_Result[size];

            for (int c = 0; c < size; c++) {
                StringTest t = new StringTest();
                L_Result lr = new L_Result();
                rs[c] = lr;
                tests[c] = t;
            }

            LongThread actor2 = new EvbelixThread_ResourceCheck_actor1(tests, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor2(tests, rs, size);

            actor2.start();
            actor3.start();

            // An interrupted join is swallowed, so that thread's bytes are not added and it is not
            // purged; the second thread is still joined.
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }

            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }

            // Each pair's outcome is recorded exactly once, after both actors have finished with
            // the whole array.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long s2_t = System.nanoTime();
            long s2_a = AllocProfileSupport.getAllocatedBytes();
            results[0] += (s2_a - s1_a);
            results[1] += (s2_t - s1_t);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 test/result pairs, visited in
        // 10 strides of 100; totalSize is a whole number of strides, so c + stride never runs past
        // the arrays.
        int totalSize = config.strideSize * config.strideCount;

        StringTest[] tests = new StringTest[totalSize];
        L_Result[] results = new L_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            StringTest t = new StringTest();
            L_Result lr = new L_Result();
            tests[c] = t;
            results[c] = lr;
        }

        // Two parties with stopping false; control.stopping is cleared too, because workers only
        // learn of a stop through the stopping value copied into a later WorkerSync.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue without affinities
            }
        }

        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(2);

        // Both threads get the same arrays and a null sharedTest; every actor call uses the
        // per-index instances.
        threads.add(new org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.EvbelixThread_actor1(tests, results, null));
        threads.add(new org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.EvbelixThread_actor2(tests, results, null));
        for (CounterThread<L_Result> t : threads) {
            t.start();
        }

        // With time of 0 or less there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly: the next WorkerSync built after a pass
        // copies it, and the workers exit only at the end of the pass that uses that sync, so at
        // least one more full pass runs after this line. The threads are returned started but not
        // joined.
        control.stopping = true;

        return threads;
    }

    /**
     * Splits [0, totalSize) into two halves by threadId: with totalSize 7, thread 0 covers 0..2
     * (to = 7/2 = 3) and thread 1 covers 3..6 (from 3, to 14/2 = 7). Each result in the half is
     * recorded once, without any reset, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> counter,
            StringTest[] tests,
            L_Result[] results,
            StringTest sharedTest,
            int totalSize,
            int threadId) {
        int from = (threadId * totalSize) / 2;
        int to = ((threadId + 1) * totalSize) / 2;

        for (int c = from; c < to; c++) {
            L_Result result = results[c];
            StringTest test = tests[c];
            counter.record(result, 1);
        }
    }

    /**
     * Uses the same half-ranges as the final consume, so the two workers never touch the same
     * index. Each result is recorded before r1 is cleared and the test is replaced with a fresh
     * instance, so the counter sees the outcome and the next pass starts from a new object.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> counter,
            StringTest[] tests,
            L_Result[] results,
            StringTest sharedTest,
            int totalSize,
            int threadId) {
        int from = (threadId * totalSize) / 2;
        int to = ((threadId + 1) * totalSize) / 2;

        for (int c = from; c < to; c++) {
            L_Result result = results[c];
            StringTest test = tests[c];
            tests[c] = new StringTest();
            counter.record(result, 1);
            // reset the result for the next round
            result.r1 = null;
        }
    }

    /**
     * Inner, not static, so it can reach the enclosing runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        StringTest[] tests;
        L_Result[] results;
        StringTest sharedTest;

        public EvbelixThread_actor1(StringTest[] tests, L_Result[] results, StringTest sharedTest) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.sharedTest = sharedTest;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Both workers step through the same checkpoint sequence, 2, 4, 6 and so on, one per
         * stride; with strideCount 3 they meet at 2, 4 and 6, which keeps the two threads on the
         * same stride of the same instances.
         */
        private Counter<L_Result> evbelix_iteration_actor1() {
            int totalSize = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideSize * org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideCount;
            int stride = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideSize;
            Counter<L_Result> counter = new Counter<L_Result>();

            if (org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass, so the checkpoints, the stop check and postUpdate all use
                // the same sync, even if the other worker replaces the field in the meantime.
                WorkerSync sync = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // need to stop?
                if (sync.stopping) {
                    // Thread 0 tallies its half one last time and hands its counter back through
                    // internalRun.
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 0);
                    return counter;
                }

                // react to updates:
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 0);
                // Only the worker that wins tryStartUpdate builds the next sync, copying the
                // current control.stopping into it; both workers then call postUpdate on the sync
                // they just used.
                if (sync.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.control.stopping, 2, org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each instance in [start, end); it is called only between checkpoints, so
         * the other thread is working on the same range.
         */
        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] tests = this.tests;
            L_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                StringTest t = tests[c];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.sharedTest = null;
        }
    }


    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        StringTest[] tests;
        L_Result[] results;
        StringTest sharedTest;

        public EvbelixThread_actor2(StringTest[] tests, L_Result[] results, StringTest sharedTest) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.sharedTest = sharedTest;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and update protocol as actor1, so the two loops stay paired; this
         * worker owns the upper half of the arrays.
         */
        private Counter<L_Result> evbelix_iteration_actor2() {
            int totalSize = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideSize * org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideCount;
            int stride = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.strideSize;
            Counter<L_Result> counter = new Counter<L_Result>();

            if (org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.localAffinity) {
                // Binds to the second entry of the affinity map, while actor1 uses the first.
                AffinitySupport.bind(org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // need to stop?
                if (sync.stopping) {
                    // Thread 1 tallies the upper half, from totalSize/2 to totalSize.
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 1);
                    return counter;
                }

                // react to updates:
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.control.stopping, 2, org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.acqrel.StringTest_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] tests = this.tests;
            L_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                StringTest t = tests[c];
                L_Result r = results[c];
                // touch the result before running the actor
                int tmp = r.evbelix_trap;
                // actor2 writes its outcome into results[c], which is read only when the pass ends
                // and the owning worker consumes that index.
                t.actor2(r);
            }
        }

        /**
         * Drops the array references so the finished thread no longer holds the test state.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.sharedTest = null;
        }
    }

}
