/*
 * Runs a four-actor concurrency test against L1_S2__L1_S2__S1__S2_Test instances and tallies the
 * LLLL_Result outcomes in Counters. sanityCheck first runs one instance on four fresh threads so
 * that any exception surfaces. It then gives a resource estimator to the config, which uses it to
 * size the stride count. internalRun allocates the test/result pairs, starts four CounterThreads
 * that each drive one actor across every pair, sleeps for the configured time and then raises
 * control.stopping. The workers share the volatile workerSync, meet at a checkpoint after every
 * stride, and after each full pass each one judges and records its own quarter of the pairs.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_S2__L1_S2__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate. It is volatile so the other
     * workers see the new instance when they reread it at the top of their next pass. Each worker
     * copies it into a local at the start of a pass, so a whole pass uses one instance even if the
     * field changes meanwhile.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor or the arbiter is thrown before
        // any stride sizing is attempted. Both checks record outcomes into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 of a single test instance once. owner is held only so purge can clear it, and
     * the API check passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test owner;
        L1_S2__L1_S2__S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S2_Test owner, L1_S2__L1_S2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test owner;
        L1_S2__L1_S2__S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S2_Test owner, L1_S2__L1_S2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * actor3 and actor4 take no result argument, so the result stored in these two threads is kept
     * only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test owner;
        L1_S2__L1_S2__S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S2_Test owner, L1_S2__L1_S2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L1_S2__S1__S2_Test owner;
        L1_S2__L1_S2__S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S2_Test owner, L1_S2__L1_S2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // All four actors share one test and one result, as in a real run. Every thread is started
        // before any join, so the actors may overlap.
        L1_S2__L1_S2__S1__S2_Test test = new L1_S2__L1_S2__S1__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order, and the first stored throwable found is rethrown. That leaves
        // any later threads unjoined and unpurged.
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
        // arbiter runs only after all four joins, so it sees every actor's effects; this single
        // outcome is recorded with a count of one.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over all size pairs with no checkpoints between items. It returns the bytes
     * allocated around the loop, as measured by AllocProfileSupport from this thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes()-start);
        }

        private void evbelix_check_actor1(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor1(results[c]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes()-start);
        }

        private void evbelix_check_actor2(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 variant, except that actor3 takes no result, so results is carried only
     * for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes()-start);
        }

        private void evbelix_check_actor3(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes()-start);
        }

        private void evbelix_check_actor4(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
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
     * Measures one trial run of a given stride for config.adjustStrideCount. res[0] accumulates
     * allocated bytes and res[1] accumulates elapsed nanoseconds. Every outcome of the trial is
     * also recorded into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] res) {
            long startAlloc, endAlloc;
            long startTime, endTime;

            startTime = System.nanoTime();
            startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S2__L1_S2__S1__S2_Test[] tests = new L1_S2__L1_S2__S1__S2_Test[stride];
            LLLL_Result[] results = new LLLL_Result[stride];
            // Every pair is built before any thread starts, so the threads never reach an empty
            // slot.
            for (int k = 0; k < stride; k++) {
                L1_S2__L1_S2__S1__S2_Test t = new L1_S2__L1_S2__S1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                tests[k] = t;
                results[k] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, stride);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's allocation count and its purge are both
            // skipped, and the estimate carries on with the remaining threads.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration waits until all four joins are done. Recording happens in a second loop,
            // after every arbiter call has finished.
            for (int k = 0; k < stride; k++) {
                tests[k].arbiter(results[k]);
            }
            for (int k = 0; k < stride; k++) {
                counter.record(results[k], 1);
            }

            endTime = System.nanoTime();
            endAlloc = AllocProfileSupport.getAllocatedBytes();

            // res[0] therefore sums each worker's own bytes plus the bytes measured on the calling
            // thread, from before the arrays were built until after recording. res[1] is the wall
            // time of the whole trial. Both use +=, so repeated calls add up in the caller's
            // array.
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // stride is the total number of pairs, made of strideCount groups of strideSize. For
        // example, strideSize 256 and strideCount 4 give 1024 pairs, which each worker walks as
        // four checkpointed strides.
        int stride = config.strideSize * config.strideCount;

        L1_S2__L1_S2__S1__S2_Test[] tests = new L1_S2__L1_S2__S1__S2_Test[stride];
        LLLL_Result[] results = new LLLL_Result[stride];

        for (int c = 0; c < stride; c++) {
            tests[c] = new L1_S2__L1_S2__S1__S2_Test();
            results[c] = new LLLL_Result();
        }
        // The first WorkerSync is built with stopping false, so no worker can stop after its first
        // pass. Each worker therefore reinitialises its quarter and a replacement sync is
        // installed, which means at least two passes always run. Each replacement copies
        // control.stopping at the moment it is built.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, because the workers copy this flag into every
        // replacement WorkerSync.
        control.stopping = false;

        // A binding failure on the launching thread is ignored. The worker threads bind themselves
        // later, from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);

        // Every worker is handed null as its sample.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // If time is zero or negative, the sleep is skipped and stopping is raised right after the
        // threads start. Either way, the returned threads are still running when this method
        // returns.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the v-th quarter of the pairs without clearing them; used on the final
     * pass. The bounds split the range by integer division. For stride 10, v values 0 to 3 get
     * [0,2), [2,5), [5,7) and [7,10), so the four quarters cover every index exactly once with no
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter,
            L1_S2__L1_S2__S1__S2_Test[] tests,
            LLLL_Result[] results,
            L1_S2__L1_S2__S1__S2_Test sample,
            int stride, int v) {
        final int lo = v * stride / 4;
        final int hi = (v + 1) * stride / 4;
        for (int c = lo; c < hi; c++) {
            LLLL_Result r = results[c];
            L1_S2__L1_S2__S1__S2_Test t = tests[c];

            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consumer. After recording, it nulls the test's x1
     * and x2 and the result's r1 to r4, so the next pass starts each pair from the same null
     * state. Each worker clears only its own quarter v, so the four threads touch disjoint slices.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter,
            L1_S2__L1_S2__S1__S2_Test[] tests,
            LLLL_Result[] results,
            L1_S2__L1_S2__S1__S2_Test sample,
            int stride, int v) {
        final int lo = v * stride / 4;
        final int hi = (v + 1) * stride / 4;
        for (int c = lo; c < hi; c++) {
            LLLL_Result r = results[c];
            L1_S2__L1_S2__S1__S2_Test t = tests[c];

            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker that runs actor1 across every pair in each pass. It is an inner class so it can read
     * config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L1_S2__S1__S2_Test sample;

        public EvbelixThread_actor1(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L1_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Binds to localAffinityMap[0] when affinity is on, then loops over passes. After each
         * stride, checks grows by 4, the party count given to WorkerSync. awaitCheckpoint receives
         * that running total, for example 4, 8 and 12 across three strides.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                // stopping is read from this pass's local sync, not from control. Every worker
                // holding the same sync therefore makes the same choice to stop after this pass.
                // This worker then consumes quarter 0 and leaves its loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 0);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, sample, stride, 0);
                // Only the worker that wins tryStartUpdate installs the next sync, built from the
                // current control.stopping. Every worker calls postUpdate either way before the
                // next pass reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Covers indices l up to h-1. On the last stride h equals stride, because stride is a
         * whole multiple of strideSize.
         */
        private void evbelix_stride_actor1(int l, int h) {
            L1_S2__L1_S2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = l; c < h; c++) {
                L1_S2__L1_S2__S1__S2_Test t = tests[c];
                LLLL_Result r = results[c];

                // touch the result first so a missing one traps before the actor runs
                int dummy = r.evbelix_trap;

                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L1_S2__S1__S2_Test sample;

        public EvbelixThread_actor2(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L1_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1, using affinity slot 1 and consuming quarter 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 1);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, sample, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int l, int h) {
            L1_S2__L1_S2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = l; c < h; c++) {
                L1_S2__L1_S2__S1__S2_Test t = tests[c];
                LLLL_Result r = results[c];

                // touch the result first so a missing one traps before the actor runs
                int dummy = r.evbelix_trap;

                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L1_S2__S1__S2_Test sample;

        public EvbelixThread_actor3(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L1_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as actor1, using affinity slot 2 and consuming quarter 2. Its strides
         * call actor3 without a result.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 2);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, sample, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int l, int h) {
            L1_S2__L1_S2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            // No result is read here, since actor3 takes none, so there is no trap read before the
            // call.
            for (int c = l; c < h; c++) {
                L1_S2__L1_S2__S1__S2_Test t = tests[c];

                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L1_S2__S1__S2_Test sample;

        public EvbelixThread_actor4(L1_S2__L1_S2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L1_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as actor1, using affinity slot 3 and consuming quarter 3.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 3);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, sample, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int l, int h) {
            L1_S2__L1_S2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = l; c < h; c++) {
                L1_S2__L1_S2__S1__S2_Test t = tests[c];

                t.actor4();
            }
        }

        /**
         * Drops the arrays and sample so they can be collected once this worker's counter has been
         * returned.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }
}
