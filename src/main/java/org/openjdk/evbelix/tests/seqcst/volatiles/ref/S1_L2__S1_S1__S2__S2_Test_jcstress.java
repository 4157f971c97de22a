/*
 * Drives a four-actor concurrency test over S1_L2__S1_S1__S2__S2_Test instances and tallies the
 * LLL_Result outcomes in Counter objects. sanityCheck first runs every actor once on a single
 * instance, then lets config size the strides through TestResourceEstimator. internalRun then
 * allocates strideSize*strideCount test/result pairs and starts four CounterThread workers that
 * each sweep the whole array with their own actor method, and it raises the stop flag after
 * config.time milliseconds. Workers meet at WorkerSync checkpoints after every chunk. Each worker
 * then arbitrates, records and resets its own quarter of the array, and the round repeats under a
 * newly published WorkerSync until a round's sync reports stopping.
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
 * Runner specialised to LLL_Result. The worker thread classes further down are inner, not static,
 * so they reach this instance's config, control and workerSync; the sanity-check thread classes
 * are static and get everything through their constructors.
 */
public final class S1_L2__S1_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * The shared round barrier that each worker reads at the start of every round. Between rounds
     * it is replaced by whichever worker wins tryStartUpdate; volatile makes that replacement
     * visible to the others when they read the field again.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from any actor or from the
        // arbiter propagates before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ================================= API sanity check ==================================

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test ownerTest;
        S1_L2__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_S1__S2__S2_Test ownerTest, S1_L2__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.ownerTest = ownerTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor method that receives the result object, so this thread is
            // the one that writes into the LLL_Result.
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Clears the references so the finished thread object no longer keeps the test
            // instance and the result reachable.
            ownerTest = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test ownerTest;
        S1_L2__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_S1__S2__S2_Test ownerTest, S1_L2__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.ownerTest = ownerTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor2 takes no result argument; the result field is stored only so that purge can
            // clear it.
            test.actor2();
        }

        @Override
        public void purge() {
            ownerTest = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test ownerTest;
        S1_L2__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_S1__S2__S2_Test ownerTest, S1_L2__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.ownerTest = ownerTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // Like actor2, actor3 is called without the result.
            test.actor3();
        }

        @Override
        public void purge() {
            ownerTest = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test ownerTest;
        S1_L2__S1_S1__S2__S2_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor4(S1_L2__S1_S1__S2__S2_Test ownerTest, S1_L2__S1_S1__S2__S2_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.ownerTest = ownerTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor4 also runs without the result; only actor1 and the arbiter touch it.
            test.actor4();
        }

        @Override
        public void purge() {
            ownerTest = null;
            test = null;
            result = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        // One test instance and one result are shared by all four threads, so each actor method
        // runs once, on the same object.
        S1_L2__S1_S1__S2__S2_Test test = new S1_L2__S1_S1__S2__S2_Test();
        LLL_Result result = new LLL_Result();
        // Null is passed for ownerTest; the threads need only the test and the result.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join, so the actors can overlap as they do in
        // the real run.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in actor order. A throwable from an earlier actor is rethrown before
        // later threads are joined, so the failure reported is the lowest-numbered failing actor,
        // not the first to fail in time.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees the final writes of every actor. The
        // single outcome is then recorded with a count of 1.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    // ================================= Resource sanity check ==================================

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reads AllocProfileSupport before and after the sweep and returns the difference;
            // TestResourceEstimator adds this figure to results[0].
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(tests, results, size);

            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * Runs actor1 on the first size pairs in index order, each with its matching result; with
         * size 0 nothing runs.
         */
        private void evbelix_check_actor1(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S1__S2__S2_Test test = tests[c];
                LLL_Result result = results[c];
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(tests, results, size);

            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * Only tests is indexed here, because actor2 takes no result.
         */
        private void evbelix_check_actor2(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S1__S2__S2_Test test = tests[c];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(tests, results, size);

            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * Sweeps the same shared tests array as the other three check threads, calling actor3 on
         * each entry.
         */
        private void evbelix_check_actor3(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S1__S2__S2_Test test = tests[c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(tests, results, size);

            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * Sweeps the same shared tests array as the other three check threads, calling actor4 on
         * each entry.
         */
        private void evbelix_check_actor4(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S1__S2__S2_Test test = tests[c];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Trial runner handed to config.adjustStrideCount. Each runWith call builds strideSize fresh
     * pairs and runs all four actors over them on separate threads. It then arbitrates and records
     * every outcome and adds the cost to the caller's totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives every outcome produced during sizing; it is the same Counter that sanityCheck
         * was given.
         */
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1_L2__S1_S1__S2__S2_Test[] tests = new S1_L2__S1_S1__S2__S2_Test[strideSize];
            LLL_Result[] results_ = new LLL_Result[strideSize];
            for (int c = 0; c < strideSize; c++) {
                S1_L2__S1_S1__S2__S2_Test test = new S1_L2__S1_S1__S2__S2_Test();
                LLL_Result result = new LLL_Result();
                tests[c] = test;
                results_[c] = result;
            }

            // All four threads share the same arrays and the same size, just as the workers in
            // internalRun do.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results_, strideSize);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results_, strideSize);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results_, strideSize);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results_, strideSize);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each thread is joined in its own try block. If a join is interrupted, that thread's
            // allocation figure is not added and it is not purged, but the remaining joins still
            // run.
            try {
                t_actor1.join();
                results[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor2.join();
                results[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor3.join();
                results[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor4.join();
                results[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until every thread has been joined, so each result holds the
            // writes of all four actors before it is judged and counted.
            for (int c = 0; c < strideSize; c++) {
                tests[c].arbiter(results_[c]);
            }

            for (int c = 0; c < strideSize; c++) {
                counter.record(results_[c], 1L);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Adds this thread's own allocation over the whole call, including the arrays built
            // above, on top of the per-actor figures. For example, four actors reporting 100 bytes
            // each plus 500 here add 900 to results[0].
            results[0] += (endAlloc - startAlloc);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // config.adjustStrideCount drives this estimator; any outcomes it records go into the
        // counter that was passed to sanityCheck.
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    // ================================= Test starts here ==================================

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // One flat array holds strideCount strides of strideSize pairs each. For example,
        // strideSize 100 and strideCount 3 give 300 test/result pairs, shared by all four workers.
        int stride = config.strideSize * config.strideCount;
        S1_L2__S1_S1__S2__S2_Test[] tests = new S1_L2__S1_S1__S2__S2_Test[stride];
        LLL_Result[] results = new LLL_Result[stride];
        for (int c = 0; c < stride; c++) {
            tests[c] = new S1_L2__S1_S1__S2__S2_Test();
            results[c] = new LLL_Result();
        }
        // The first WorkerSync is built for four parties with stopping false. It is published
        // before the workers start, so their first read sees it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers copy control.stopping into each WorkerSync they build later, so the flag must be
        // cleared before they start.
        control.stopping = false;

        // Binding the calling thread is best-effort: any exception is ignored and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<LLL_Result>> res = new ArrayList<>(4);
        // Workers get null for test and index the tests and results arrays directly.
        res.add(new EvbelixThread_actor1(tests, results, null));
        res.add(new EvbelixThread_actor2(tests, results, null));
        res.add(new EvbelixThread_actor3(tests, results, null));
        res.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread ct : res) {
            ct.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once. Because the first
        // WorkerSync was built with stopping false, the workers still complete at least two
        // rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }

        // Workers never read control.stopping directly. It takes effect only when a worker builds
        // the next WorkerSync, so the run ends one full round after the round in which that worker
        // sees the flag.
        control.stopping = true;

        // The threads are returned while still running; each thread's Counter is the value its
        // internalRun returns.
        return res;
    }

    /**
     * Arbitrates and records the index-th quarter of the array without clearing it; the workers
     * call it only on their stopping round. Integer division makes the four quarters cover [0,
     * stride) with no gap or overlap: stride 10 gives 0-2, 2-5, 5-7 and 7-10 for indices 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test, int stride, int index) {
        int from = (stride * index) / 4;
        int to   = (stride * (index + 1)) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result result = results[c];
            S1_L2__S1_S1__S2__S2_Test e = tests[c];
            e.arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After counting, it sets the test's
     * x1 and x2 and the result's r1 to r3 to null, so the next round does not see values left from
     * this one.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test, int stride, int index) {
        int from = (stride * index) / 4;
        int to   = (stride * (index + 1)) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result result = results[c];
            S1_L2__S1_S1__S2__S2_Test e = tests[c];
            e.arbiter(result);
            // The reset must follow arbiter, which reads the pair. The result fields are cleared
            // only after counter.record has taken the result.
            e.x1 = null;
            e.x2 = null;
            counter.record(result, 1L);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
        }
    }

    /**
     * Worker for actor index 0. Its Counter holds only the outcomes from quarter 0 of the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until the WorkerSync of a round reports stopping, then returns this
         * thread's Counter of the outcomes it arbitrated.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int checkpointStep = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                // Actor index 0 binds to entry 0 of localAffinityMap; the other workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per round into a local, so a replacement published by
                // another worker does not change this round's checkpoints or its stopping check.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The array is swept in strideSize chunks, and the checkpoint target grows by 4
                // per chunk, one for each worker. For example, stride 300 with strideSize 100
                // waits on 4, 8 and 12.
                for (int c = 0; c < stride; c += checkpointStep) {
                    evbelix_stride_actor1(c, c + checkpointStep);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // On a stopping round this worker counts quarter 0 without resetting it and
                    // returns its Counter, which leaves the loop.
                    evbelix_ni_consume_final(result, tests, results, null, stride, 0);
                    return result;
                }

                // Otherwise quarter 0 is consumed and reset for reuse. Each worker passes a
                // different index, so no pair is arbitrated twice in a round.
                evbelix_consume_reinit(result, tests, results, null, stride, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, and it copies control.stopping into that sync. Every worker calls
                // postUpdate before it reads workerSync again.
                if (sync.tryStartUpdate()) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs level through limit-1; the caller's chunk loop supplies both
         * bounds.
         */
        private void evbelix_stride_actor1(int level, int limit) {
            S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            S1_L2__S1_S1__S2__S2_Test test;
            LLL_Result result;
            for (int c = level; c < limit; c += 1) {
                test = tests[c];
                result = results[c];
                int x = result.evbelix_trap;
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            // Releases the shared arrays once the thread is done, so they stay reachable only
            // through the runner's own references.
            tests = null;
            results = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor 1, but it consumes quarter 1 and binds to affinity entry
         * 1.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int checkpointStep = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < stride; c += checkpointStep) {
                    evbelix_stride_actor2(c, c + checkpointStep);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, results, null, stride, 1);
                    return result;
                }

                evbelix_consume_reinit(result, tests, results, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only tests is indexed, because actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int level, int limit) {
            S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            S1_L2__S1_S1__S2__S2_Test test;
            for (int c = level; c < limit; c += 1) {
                test = tests[c];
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

    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor 1, but it consumes quarter 2 and binds to affinity entry
         * 2.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int checkpointStep = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < stride; c += checkpointStep) {
                    evbelix_stride_actor3(c, c + checkpointStep);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, results, null, stride, 2);
                    return result;
                }

                evbelix_consume_reinit(result, tests, results, null, stride, 2);
                if (sync.tryStartUpdate()) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each pair in the chunk, without passing the result.
         */
        private void evbelix_stride_actor3(int level, int limit) {
            S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            S1_L2__S1_S1__S2__S2_Test test;
            for (int c = level; c < limit; c += 1) {
                test = tests[c];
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

    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

        S1_L2__S1_S1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L2__S1_S1__S2__S2_Test[] tests, LLL_Result[] results, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor 1, but it consumes the last quarter, index 3, which ends
         * exactly at stride.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int checkpointStep = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < stride; c += checkpointStep) {
                    evbelix_stride_actor4(c, c + checkpointStep);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, results, null, stride, 3);
                    return result;
                }

                evbelix_consume_reinit(result, tests, results, null, stride, 3);
                if (sync.tryStartUpdate()) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each pair in the chunk, without passing the result.
         */
        private void evbelix_stride_actor4(int level, int limit) {
            S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            S1_L2__S1_S1__S2__S2_Test test;
            for (int c = level; c < limit; c += 1) {
                test = tests[c];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
}
