/*
 * Runs four actor methods of S1__S1__S1_L2_L2__S2_Test concurrently over many test instances, and
 * tallies the IIII_Result each arbiter produces into counters. sanityCheck first runs one instance
 * on four threads, then hands a TestResourceEstimator to the config so it can size the run.
 * internalRun allocates size = strideSize * strideCount instances, starts four CounterThreads and
 * raises the stop flag after config.time milliseconds. Each worker repeatedly sweeps all instances
 * stride by stride, meeting the others at WorkerSync checkpoints, then checks its own quarter of
 * the instances with arbiter and records the results.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The four EvbelixThread_actorN classes are inner (non-static) classes, so they read config,
 * control and workerSync from this runner.
 */
public final class S1__S1__S1_L2_L2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because one worker swaps in a fresh WorkerSync between rounds and the other three
     * must see the swap when they re-read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Two checks in order: the API check calls every actor and the arbiter once, then the resource
     * check passes an estimator to the config; an exception thrown by either leaves this method.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * A one-shot thread for the API check; test is always given null here and the calls go through
     * sharedTest, which all four threads share.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2_L2__S2_Test test;
        S1__S1__S1_L2_L2__S2_Test sharedTest;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L2__S2_Test test, S1__S1__S1_L2_L2__S2_Test sharedTest, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        public void internalRun() {
            sharedTest.actor1();
        }

        /**
         * Drops the references so the thread object no longer keeps the test and result reachable
         * after it has been joined.
         */
        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2_L2__S2_Test test;
        S1__S1__S1_L2_L2__S2_Test sharedTest;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L2__S2_Test test, S1__S1__S1_L2_L2__S2_Test sharedTest, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        public void internalRun() {
            sharedTest.actor2();
        }

        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2_L2__S2_Test test;
        S1__S1__S1_L2_L2__S2_Test sharedTest;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L2__S2_Test test, S1__S1__S1_L2_L2__S2_Test sharedTest, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        /**
         * actor3 is the only actor that receives the result object; the other three touch only the
         * shared test instance.
         */
        public void internalRun() {
            sharedTest.actor3(result);
        }

        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2_L2__S2_Test test;
        S1__S1__S1_L2_L2__S2_Test sharedTest;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L2__S2_Test test, S1__S1__S1_L2_L2__S2_Test sharedTest, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        public void internalRun() {
            sharedTest.actor4();
        }

        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    /**
     * Runs each actor once on its own thread against a single shared instance and result, then
     * arbiter fills in the result and it is recorded once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2_L2__S2_Test test = new S1__S1__S1_L2_L2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread v1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread v2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread v3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread v4 = new EvbelixThread_APICheck_actor4(null, test, result);
        v1.start();
        v2.start();
        v3.start();
        v4.start();
        // Joins in thread order and rethrows the first stored throwable it finds; any failure in a
        // later thread is then left unreported.
        v1.join();
        if (v1.throwable() != null) throw v1.throwable();
        v1.purge();
        v2.join();
        if (v2.throwable() != null) throw v2.throwable();
        v2.purge();
        v3.join();
        if (v3.throwable() != null) throw v3.throwable();
        v3.purge();
        v4.join();
        if (v4.throwable() != null) throw v4.throwable();
        v4.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Times one actor over every instance in the arrays; internalRun returns the change in the
     * allocated-bytes reading across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.tests = tests;
          this.results = results;
          this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1();
            }
        }

        public void purge() {
          tests = null;
          results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.tests = tests;
          this.results = results;
          this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }

        public void purge() {
          tests = null;
          results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.tests = tests;
          this.results = results;
          this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                // results[c] pairs with tests[c], so each instance writes into its own result
                // object.
                tests[c].actor3(results[c]);
            }
        }

        public void purge() {
          tests = null;
          results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.tests = tests;
          this.results = results;
          this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }

        public void purge() {
          tests = null;
          results = null;
        }
    }

    /**
     * Lets the config probe a run of a given size; the counter passed in receives every result
     * recorded during the probes.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh instances and results, runs all four actors over them, then runs
         * arbiter and record on each; results[0] and results[1] are added to rather than
         * overwritten, so a caller can sum several probes.
         */
        public void runWith(int size, long[] results) {
            long startNanos = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2_L2__S2_Test[] tests = new S1__S1__S1_L2_L2__S2_Test[size];
            IIII_Result[] results2 = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L2__S2_Test t = new S1__S1__S1_L2_L2__S2_Test();
                IIII_Result r = new IIII_Result();
                tests[c] = t;
                results2[c] = r;
            }
            LongThread l1 = new EvbelixThread_ResourceCheck_actor1(tests, results2, size);
            LongThread l2 = new EvbelixThread_ResourceCheck_actor2(tests, results2, size);
            LongThread l3 = new EvbelixThread_ResourceCheck_actor3(tests, results2, size);
            LongThread l4 = new EvbelixThread_ResourceCheck_actor4(tests, results2, size);
            l1.start();
            l2.start();
            l3.start();
            l4.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the remaining threads are still joined.
            try {
                l1.join();
                results[0] += l1.result();
                l1.purge();
            } catch (InterruptedException ex) { }
            try {
                l2.join();
                results[0] += l2.result();
                l2.purge();
            } catch (InterruptedException ex) { }
            try {
                l3.join();
                results[0] += l3.result();
                l3.purge();
            } catch (InterruptedException ex) { }
            try {
                l4.join();
                results[0] += l4.result();
                l4.purge();
            } catch (InterruptedException ex) { }
            // arbiter runs over every instance before any result is recorded, and only after all
            // joins have been attempted.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results2[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(results2[c], 1);
            }
            long finishNanos = System.nanoTime();
            long finishBytes = AllocProfileSupport.getAllocatedBytes();
            // results[0] gains the four per-thread byte counts plus the allocation delta measured
            // around the whole run on this thread; results[1] gains the elapsed nanoseconds.
            results[0] += finishBytes - startBytes;
            results[1] += finishNanos - startNanos;
        }
    }

    /**
     * How the estimator's numbers change strideCount is decided inside config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the four workers and returns them still running; their counters become available only
     * when each worker leaves its round loop.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // size is a whole number of strides, so the stride loops in the workers cover every index
        // exactly once; with strideSize 4 and strideCount 3, size is 12 and the strides start at
        // 0, 4 and 8.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L2_L2__S2_Test[] tests = new S1__S1__S1_L2_L2__S2_Test[size];
        IIII_Result[] results = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            tests[c] = new S1__S1__S1_L2_L2__S2_Test();
            results[c] = new IIII_Result();
        }
        // The first WorkerSync is built with stopping false, so every worker finishes at least one
        // round with a reset before any round can end with the final check.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each later WorkerSync copies this flag when it
        // is created.
        control.stopping = false;
        // A failed tryBind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With config.time of zero or less there is no sleep, so the stop flag is raised right
        // after the threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) { }
        }
        // Workers do not read this flag directly; it takes effect only through the next WorkerSync
        // a worker creates, so the workers still finish the current round and then one more.
        control.stopping = true;
        return threads;
    }

    /**
     * Runs arbiter and record for the quarter of the instances that belongs to tid, with no reset,
     * since the caller leaves its loop right after this.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test, int size, int tid) {
        // Integer division splits size into four contiguous ranges whose ends meet; for size 10,
        // tids 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int start = (tid * size / 4);
        int end   = ((tid + 1) * size / 4);
        for (int c = start; c < end; c++) {
            IIII_Result r = results[c];
            S1__S1__S1_L2_L2__S2_Test t = tests[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final variant, but after checking each instance it zeroes the test
     * fields and the result fields so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test, int size, int tid) {
        int start = (tid * size / 4);
        int end   = ((tid + 1) * size / 4);
        for (int c = start; c < end; c++) {
            IIII_Result r = results[c];
            S1__S1__S1_L2_L2__S2_Test t = tests[c];
            // arbiter must see the actors' values, so the test fields are zeroed only after it
            // runs.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1);
            // The result fields are zeroed only after counter.record has been given r, so the
            // recorded outcome carries this round's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1; the test field is always given null by internalRun and is used here only
     * by purge.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L2_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test) {
                super("EvbelixThread_actor1");
                this.tests = tests;
                this.results = results;
                this.test = test;
            }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps every stride, then either checks its quarter one last time and exits,
         * or checks and resets its quarter and lets one thread install a new WorkerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to actor1; actors 2, 3 and 4 use indexes 1,
                // 2 and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so a WorkerSync installed by another thread mid-round does
                // not change this round's checkpoints or stop decision.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The value passed to awaitCheckpoint grows by 4 per stride, the same 4 given
                    // as the worker count to WorkerSync; over three strides it is 4, 8, then 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this WorkerSync was built from control.stopping, so all
                // four workers reach the same decision for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 0);
                    // Only a caller for which tryStartUpdate returns true creates the next
                    // WorkerSync; it copies the current control.stopping, which decides whether
                    // the next round is the last.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker whether or not it made the update, after its own
                    // consume step.
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on the instances in [start, end); the actor loops of the other workers use
         * the same index ranges in the same order.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                tests[c].actor1();
            }
        }

        public void purge() {
          tests = null;
          results = null;
          test = null;
        }
    }

    /**
     * Worker for actor2, with the same round and checkpoint logic as actor1; it binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L2_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test) {
                super("EvbelixThread_actor2");
                this.tests = tests;
                this.results = results;
                this.test = test;
            }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                tests[c].actor2();
            }
        }

        public void purge() {
          tests = null;
          results = null;
          test = null;
        }
    }

    /**
     * Worker for actor3, with the same round logic; it is the only worker that passes results[c]
     * to its actor, and it consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L2_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test) {
                super("EvbelixThread_actor3");
                this.tests = tests;
                this.results = results;
                this.test = test;
            }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += stride) {
                    evbelix_stride_actor3(start, start + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L2__S2_Test t = tests[c];
                IIII_Result r = results[c];
                int tmp = r.evbelix_trap;
                t.actor3(r);
            }
        }

        public void purge() {
          tests = null;
          results = null;
          test = null;
        }
    }

    /**
     * Worker for actor4, with the same round logic; it binds to localAffinityMap[3] and consumes
     * the last quarter, whose end is exactly size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L2_L2__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L2_L2__S2_Test test) {
                super("EvbelixThread_actor4");
                this.tests = tests;
                this.results = results;
                this.test = test;
            }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += stride) {
                    evbelix_stride_actor4(start, start + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // This worker's last round ends here; counter then holds every result it recorded
                // in quarter 3 over all rounds, the final one included.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                tests[c].actor4();
            }
        }

        public void purge() {
          tests = null;
          results = null;
          test = null;
        }
    }
}
