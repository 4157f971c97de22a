/*
 * Runs a four-actor concurrency test over shared test and result objects and tallies the outcomes
 * in counters. A sanity phase first runs each actor once, on its own thread, against a single test
 * instance. It then runs all four actors over arrays of fresh instances to measure bytes allocated
 * and time taken. The main run allocates strideSize × strideCount test/result pairs and starts
 * four worker threads, each calling one actor method on every pair, stride by stride, and meeting
 * at a shared WorkerSync after each stride. After each full pass, each worker runs the arbiter on
 * its own quarter of the pairs and records the results in its private counter; unless stopping, it
 * zeroes those pairs for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2_L1__S1__S2__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {

    /**
     * Shared by the runner and all four workers; the runner sets the first instance before any
     * worker starts. After a pass, the worker whose tryStartUpdate succeeds replaces it, so each
     * worker reads it once per pass into a local.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first, so an exception thrown by an actor or by the
     * arbiter ends the sanity check before the resource estimate runs.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Static helper thread for the API check; outer is always passed null here, so only test and
     * result are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.IIIII_Result                 result;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // Only actor1 is given the result object; the other three actors take no arguments.
            test.actor1(result);
        }

        /**
         * Drops the references after the thread is joined so the single test instance can be
         * collected.
         */
        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but its run calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.IIIII_Result                 result;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but its run calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.IIIII_Result                 result;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but its run calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.IIIII_Result                 result;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test outer, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.IIIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four actors run concurrently on one fresh test and result pair. The arbiter is called
     * only after every thread has been joined, and the result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result result = new org.openjdk.evbelix.infra.results.IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads are started before any is joined, so the actors really overlap rather
        // than running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in order t1 to t4. If more than one thread failed, the throwable rethrown is the
        // first in that order, and the remaining threads are neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // At this point every actor has finished, so the arbiter sees the combined effect of all
        // four on the shared test.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check thread that runs actor1 over every pair and returns the change in the
     * allocated-bytes figure around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        int                                                                 size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The figure is sampled before and after the loop, so the returned value is the
            // difference, not a running total.
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            // Walks all size pairs in index order; size 0 runs nothing and returns a zero-byte
            // delta only if the two samples are equal.
            for (int c = 0; c < size; c++) {
                tests[c].actor1(results[c]);
            }
        }

        /**
         * Only the arrays are dropped; size is a primitive and needs no clearing.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 and never touches results.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        int                                                                 size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        int                                                                 size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        int                                                                 size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Estimator handed to the config's stride adjustment. Each runWith call runs one complete
     * round over size fresh pairs and also records their outcomes into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * out is accumulated, not overwritten: out[0] gains bytes and out[1] gains elapsed
         * nanoseconds. With size 3, three pairs are built, each actor thread calls its method on
         * pairs 0, 1 and 2, and then three arbiter calls and three records follow.
         */
        @Override
        public void runWith(int size, long[] out) {
            // Both clocks start before the arrays are allocated, so the allocation and setup of
            // the pairs count toward the measured time and bytes.
            long t1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] results = new org.openjdk.evbelix.infra.results.IIIII_Result[size];

            // Every slot is filled before any thread starts, so no actor sees a null element.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result result = new org.openjdk.evbelix.infra.results.IIIII_Result();
                tests[c] = test;
                results[c] = result;
            }

            final LongThread t;
            t = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

            // Starting all four threads before joining lets each thread's allocation delta cover
            // only its own actor loop.
            t.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the method continues with the next thread.
            try {
                t.join();
                out[0] += t.result();
                t.purge();
            } catch (InterruptedException e) {}

            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}

            try {
                t4.join();
                out[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbiter calls run only after all four joins, so each result reflects every actor's
            // work on that pair.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results[c]);
            }

            // Recording happens in a separate loop after every arbiter call has finished.
            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1);
            }

            long t2n = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This adds the estimator thread's own allocation on top of the four per-thread deltas
            // already summed into out[0].
            out[0] += alloc2 - alloc1;
            out[1] += t2n - t1;
        }
    }

    /**
     * Builds an estimator around the sanity counter and passes it to the config's stride
     * adjustment, so any rounds that adjustment runs also add to this counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    /**
     * Sets up the shared state, starts the four workers, lets them run for config.time
     * milliseconds and then raises the stop flag. It returns the threads still running; the
     * per-thread counters come from their internalRun results.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        // The array holds every pair that one pass covers. For example, strideSize 100 and
        // strideCount 8 give 800 pairs, which each worker walks as 8 strides of 100.
        final int size = config.strideSize * config.strideCount;
        final org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[size];
        final org.openjdk.evbelix.infra.results.IIIII_Result[] results = new org.openjdk.evbelix.infra.results.IIIII_Result[size];

        for (int c = 0; c < size; c++) {
            tests[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test();
            results[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // Created before any worker starts, because every worker reads workerSync at the top of
        // its first pass. The 4 matches the number of workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so any WorkerSync built during the run picks up false
        // until the timer below expires.
        control.stopping = false;

        // A failure to bind the runner thread is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> totalTasks = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>>(4);

        // The null third argument means each worker's test field stays null; it is only passed
        // along to the consume methods.
        totalTasks.add(new EvbelixThread_actor1(tests, results, null));
        totalTasks.add(new EvbelixThread_actor2(tests, results, null));
        totalTasks.add(new EvbelixThread_actor3(tests, results, null));
        totalTasks.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread t : totalTasks) {
            t.start();
        }

        // With a time of zero or less there is no sleep, so stopping is raised at once and the
        // workers end after the pass in which a WorkerSync carrying that flag is in use.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {}
        }
        // Workers do not read this directly; it reaches them only through the next WorkerSync
        // built by a worker after a pass.
        control.stopping = true;

        return totalTasks;
    }

    /**
     * Runs the arbiter and records results for one worker's quarter of the pairs without resetting
     * them, because no further pass will follow. actors is the worker index 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test virtTest, int size, int actors) {
        // Integer division splits the array into four contiguous ranges that cover every index
        // exactly once. For size 10, the ranges are 0–2, 2–5, 5–7 and 7–10. The product size × 4
        // must fit in an int.
        int from = (size * actors / 4);
        int to   = (size * (actors + 1) / 4);
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result result = results[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
            test.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Same quarter split as the final consume. After judging and recording each pair, it zeroes
     * the test's x1 and x2 and the five result fields, so the next pass starts every pair from
     * zero.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test virtTest, int size, int actors) {
        int from = (size * actors / 4);
        int to   = (size * (actors + 1) / 4);
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result result = results[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
            // The arbiter runs before x1 and x2 are cleared, so it sees the values the actors
            // left.
            test.arbiter(result);
            test.x1 = 0;
            test.x2 = 0;
            // record is called while the result still holds the arbiter's values; the fields are
            // zeroed only afterward.
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }

    /**
     * Inner (non-static) class, so it reads config, control and workerSync from the enclosing
     * runner. Worker 0 calls actor1 on every pair and consumes the first quarter after each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test   test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over full passes until the WorkerSync used for a pass has stopping set, then
         * returns the counter holding everything this worker consumed.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            // Each worker owns its own counter, so recording never contends across threads.
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();

            if (config.localAffinity) {
                // Worker 0 binds to entry 0 of the affinity map; the other workers use entries 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so all strides and the end-of-pass decision use the same
                // object even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int observed = 0;
                // Each stride is followed by a checkpoint. observed grows by 4 per stride, so with
                // 8 strides the values passed are 4, 8, …, 32.
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor1(s, s+stride);
                    observed += 4;
                    sync.awaitCheckpoint(observed);
                }

                // The stop decision comes from this pass's WorkerSync, whose flag was fixed when
                // it was built. A stop raised mid-pass therefore takes effect only on a later
                // pass.
                if (sync.stopping) {
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, test, size, 0);
                    break;
                } else {
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, test, size, 0);
                    // Only the worker whose tryStartUpdate returns true builds the replacement,
                    // and it copies control.stopping into it. Every worker then calls postUpdate
                    // on the old instance.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor1 with each pair's own result for indices from up to, but not including, to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied to locals before the loop, so the loop body reads plain locals
            // rather than reloading this.tests and this.results.
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests                    = this.tests;
            org.openjdk.evbelix.infra.results.IIIII_Result[]                   results                  = this.results;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
                org.openjdk.evbelix.infra.results.IIIII_Result result = results[c];
                int trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        /**
         * Clears the arrays once the thread has finished, so the caller holding the thread does
         * not keep the pairs alive.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker 1: calls actor2 on every pair and consumes the second quarter, with actors index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test   test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as worker 0, using affinity entry 1 and consume index 1.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int observed = 0;
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor2(s, s+stride);
                    observed += 4;
                    // The same observed sequence is passed by all four workers, since they share
                    // stride size and count.
                    sync.awaitCheckpoint(observed);
                }

                if (sync.stopping) {
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, test, size, 1);
                    break;
                } else {
                    // Consumes and resets indices size/4 up to size*2/4 of the shared arrays.
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, test, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor2 on each pair in the range; results is copied to a local but not used,
         * because actor2 takes no argument.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests                    = this.tests;
            org.openjdk.evbelix.infra.results.IIIII_Result[]                   results                  = this.results;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker 2: calls actor3 on every pair and consumes the third quarter, with actors index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test   test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as worker 0, using affinity entry 2 and consume index 2.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int observed = 0;
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor3(s, s+stride);
                    observed += 4;
                    sync.awaitCheckpoint(observed);
                }

                if (sync.stopping) {
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, test, size, 2);
                    break;
                } else {
                    // Consumes and resets indices size*2/4 up to size*3/4.
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, test, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor3 on each pair in the range without passing a result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests                    = this.tests;
            org.openjdk.evbelix.infra.results.IIIII_Result[]                   results                  = this.results;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker 3: calls actor4 on every pair and consumes the last quarter, with actors index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.IIIII_Result[]                   results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test   test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as worker 0, using affinity entry 3 and consume index 3.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int observed = 0;
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor4(s, s+stride);
                    observed += 4;
                    sync.awaitCheckpoint(observed);
                }

                if (sync.stopping) {
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, test, size, 3);
                    break;
                } else {
                    // Consumes and resets indices size*3/4 up to size, so the integer-division
                    // remainder always falls in this worker's range.
                    L1_L2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, test, size, 3);
                    // Any of the four workers may win the update, so this worker can also be the
                    // one that installs the next WorkerSync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on each pair in the range without passing a result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test[] tests                    = this.tests;
            org.openjdk.evbelix.infra.results.IIIII_Result[]                   results                  = this.results;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L1__S1__S2__S2_Test test = tests[c];
                test.actor4();
            }
        }

        /**
         * Drops this worker's references to the shared arrays; the other workers keep their own
         * until they are purged.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
}
