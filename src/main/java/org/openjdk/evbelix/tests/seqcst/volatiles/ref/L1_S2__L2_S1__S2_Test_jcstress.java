/*
 * Drives L1_S2__L2_S1__S2_Test on three threads, one per actor, and counts the outcomes.
 * sanityCheck first runs every actor once on a single instance, then hands a resource estimator to
 * the config. internalRun builds strideSize times strideCount test and result pairs, starts three
 * worker threads that share one WorkerSync, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker runs its actor over every instance stride by stride, then runs the
 * arbiter on its own third of the instances and records those outcomes, and one worker per round
 * installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2__L2_S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by the three workers: each reads it once per round into a local, and the worker whose
     * tryStartUpdate succeeds replaces it for the next round; being volatile, the replacement is
     * visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs before the resource check, and any throwable from an actor
     * thread propagates out of here.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 exactly once on the shared instance; evbelix_sanityCheck_API reads the thread's
     * throwable after joining it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2_Test holder;
        L1_S2__L2_S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S2_Test holder, L1_S2__L2_S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.holder = holder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {

            L1_S2__L2_S1__S2_Test test = this.test;
            LLLL_Result result = this.result;
            test.actor1(result);

        }

        /**
         * Drops the references after the join so the thread object no longer keeps the test and
         * result reachable.
         */
        @Override
        public void purge() {
            holder = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2_Test holder;
        L1_S2__L2_S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S2_Test holder, L1_S2__L2_S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.holder = holder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {

            L1_S2__L2_S1__S2_Test test = this.test;
            LLLL_Result result = this.result;
            test.actor2(result);

        }

        @Override
        public void purge() {
            holder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Receives a result like the other two check threads, though actor3 takes none and internalRun
     * never passes it on.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2_Test holder;
        L1_S2__L2_S1__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S2_Test holder, L1_S2__L2_S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.holder = holder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {

            L1_S2__L2_S1__S2_Test test = this.test;
            LLLL_Result result = this.result;
            test.actor3();

        }

        @Override
        public void purge() {
            holder = null;
            test = null;
            result = null;
        }
    }

    /**
     * All three threads share one test and one result, so their loads and stores race as they do
     * in a real run. Joins go in thread order, and the first non-null throwable found is rethrown,
     * which skips the remaining joins. The arbiter runs only after all three joins, so it sees the
     * final field values, and the outcome is recorded once into the caller's counter.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> results) throws Throwable {
        L1_S2__L2_S1__S2_Test evbelix_test = new L1_S2__L2_S1__S2_Test();
        LLLL_Result evbelix_result = new LLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, evbelix_test, evbelix_result);


        t0.start();
        t1.start();
        t2.start();
        t0.join();
        if (t0.throwable() != null) throw t0.throwable();
        t0.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();


        evbelix_test.arbiter(evbelix_result);
        results.record(evbelix_result, 1L);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference between the allocation
     * readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;

        }

        private void evbelix_check_actor1(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2_Test test = tests[i];
                LLLL_Result result = results[i];
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same allocation measurement as the actor1 check, applied to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;

        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2_Test test = tests[i];
                LLLL_Result result = results[i];
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;

        }

        /**
         * actor3 takes no result, so the results array is never read here.
         */
        private void evbelix_check_actor3(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for(int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2_Test test = tests[i];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Measures one batch of size instances for config.adjustStrideCount. delta[0] accumulates
     * allocated bytes and delta[1] accumulates elapsed nanoseconds, both added on top of what the
     * caller passed in. Outcomes from these runs go into the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> results;

        public TestResourceEstimator(Counter<LLLL_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int size, long[] delta) {
            // The start readings are taken before the arrays are allocated, so the arrays and the
            // new objects count toward delta[0].
            long startTime = System.nanoTime();

            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S1__S2_Test[] tests = new L1_S2__L2_S1__S2_Test[size];
            LLLL_Result[] results = new LLLL_Result[size];
            for(int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2_Test test = new L1_S2__L2_S1__S2_Test();
                LLLL_Result result = new LLLL_Result();
                tests[i] = test;
                results[i] = result;
            }

            // All three threads walk the same arrays, so every instance is acted on by all three
            // actors.
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            t0.start();
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged, and the estimator moves on to the next thread.
            try {
                t0.join();
                delta[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t1.join();
                delta[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t2.join();
                delta[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* do nothing */ }


            // The arbiter runs only after every actor thread has been joined, or its join
            // interrupted, and each outcome is then recorded with weight 1.
            for(int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2_Test test = tests[i];
                LLLL_Result result = results[i];
                test.arbiter(result);
            }
            for(int i = 0; i < size; i++) {
                LLLL_Result result = results[i];
                this.results.record(result, 1L);
            }

            long stopTime = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();

            // delta[0] therefore receives both the per-thread readings added above and this
            // whole-batch difference.
            delta[0] += (stopMem - startMem);
            delta[1] += (stopTime - startTime);
        }
    }

    /**
     * How often runWith is called, and with which sizes, is decided inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instances, which each worker
        // processes as four strides of 100.
        int size = config.strideSize * config.strideCount;
        L1_S2__L2_S1__S2_Test[] tests = new L1_S2__L2_S1__S2_Test[size];
        LLLL_Result[] results = new LLLL_Result[size];
        for(int i = 0; i < size; i++) {
            tests[i] = new L1_S2__L2_S1__S2_Test();
            results[i] = new LLLL_Result();
        }

        // Three parties, one per actor thread; the first round always starts with stopping set to
        // false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        final L1_S2__L2_S1__S2_Test evbelix_holder = null;
        control.stopping = false;
        // Binding failures are swallowed, so the run continues unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception ex) {/* better no exception */}
        }
        ArrayList<CounterThread<LLLL_Result>> evbelix_threads = new ArrayList<CounterThread<LLLL_Result>>(3);
        evbelix_threads.add(new EvbelixThread_actor1(tests, results, evbelix_holder));
        evbelix_threads.add(new EvbelixThread_actor2(tests, results, evbelix_holder));
        evbelix_threads.add(new EvbelixThread_actor3(tests, results, evbelix_holder));
        for (CounterThread<LLLL_Result> t : evbelix_threads) {
            t.start();
        }
        // If config.time is zero or less there is no sleep and stopping is raised right after the
        // threads start; the first round still completes, because its WorkerSync was built with
        // stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* do nothing */ }
        }
        // Workers pick this up only when a new WorkerSync is built from control.stopping. The
        // threads are returned while still running, for the caller to join.
        control.stopping = true;
        return evbelix_threads;
    }

    /**
     * Final pass for one worker: runs the arbiter and records the outcome for its third of the
     * instances, without resetting them. The bounds use integer division; for example, size 10
     * gives slices [0,3), [3,6) and [6,10) for evbelix_idx 0, 1 and 2, so the three slices
     * together cover every index exactly once. (evbelix_idx + 1) * size is computed before
     * dividing, so size times 3 must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> results, L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] evbelix_results, L1_S2__L2_S1__S2_Test evbelix_test, int size, int evbelix_idx) {
        int evbelix_start = evbelix_idx * size / 3;
        int evbelix_end = (evbelix_idx + 1) * size / 3;
        for (int evbelix_cnt = evbelix_start; evbelix_cnt < evbelix_end; evbelix_cnt++) {
            LLLL_Result result = evbelix_results[evbelix_cnt];
            tests[evbelix_cnt].arbiter(result);
            results.record(result, 1L);
        }
    }

    /**
     * Works like evbelix_ni_consume_final, but also readies the slice for the next round. The
     * arbiter reads x1 and x2 before they are cleared, and the outcome is recorded before r1 to r4
     * are cleared; swapping either order would record nulls. Clearing to null restores the state
     * of a freshly constructed test and result.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> results, L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] evbelix_results, L1_S2__L2_S1__S2_Test evbelix_test, int size, int evbelix_idx) {
        int evbelix_start = evbelix_idx * size / 3;
        int evbelix_end = (evbelix_idx + 1) * size / 3;
        for (int evbelix_cnt = evbelix_start; evbelix_cnt < evbelix_end; evbelix_cnt++) {
            LLLL_Result result = evbelix_results[evbelix_cnt];
            L1_S2__L2_S1__S2_Test test = tests[evbelix_cnt];
            test.arbiter(result);
            test.x1 = null;
            test.x2 = null;
            results.record(result, 1L);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
        }
    }

    /**
     * An inner class, so it can read the runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L2_S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L2_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings({"UnusedDeclaration"})
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; actor2 and actor3 use slots 1 and
                // 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a replacement installed by another worker does not
                // change the sync this round waits on.
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                // size is a whole multiple of the stride, so the last stride ends exactly at size.
                for (int evbelix_current = 0; evbelix_current < size; evbelix_current += evbelix_stride) {
                    evbelix_stride_actor1(evbelix_current, evbelix_current + evbelix_stride);
                    evbelix_checkpoint += 3;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }

                // On the stopping round the slice is consumed without a reset, and the counter is
                // returned to the caller.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, size, 0);

                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, using
                // control.stopping as it stands now; every worker calls postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2_Test[] evbelix_tests = this.tests;
            LLLL_Result[] evbelix_results = this.results;
            // Visits only this stride's indices; the other workers walk the same indices, so each
            // instance is acted on by all three actors.
            for (int evbelix_cnt = evbelix_start; evbelix_cnt < evbelix_end; evbelix_cnt++) {
                L1_S2__L2_S1__S2_Test test = evbelix_tests[evbelix_cnt];
                LLLL_Result result = evbelix_results[evbelix_cnt];
                int r = result.evbelix_trap;
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L2_S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L2_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings({"UnusedDeclaration"})
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int evbelix_current = 0; evbelix_current < size; evbelix_current += evbelix_stride) {
                    evbelix_stride_actor2(evbelix_current, evbelix_current + evbelix_stride);
                    evbelix_checkpoint += 3;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2_Test[] evbelix_tests = this.tests;
            LLLL_Result[] evbelix_results = this.results;
            for (int evbelix_cnt = evbelix_start; evbelix_cnt < evbelix_end; evbelix_cnt++) {
                L1_S2__L2_S1__S2_Test test = evbelix_tests[evbelix_cnt];
                LLLL_Result result = evbelix_results[evbelix_cnt];
                int r = result.evbelix_trap;
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S2_Test[] tests;
        LLLL_Result[] results;
        L1_S2__L2_S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2__L2_S1__S2_Test[] tests, LLLL_Result[] results, L1_S2__L2_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings({"UnusedDeclaration"})
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int evbelix_current = 0; evbelix_current < size; evbelix_current += evbelix_stride) {
                    evbelix_stride_actor3(evbelix_current, evbelix_current + evbelix_stride);
                    evbelix_checkpoint += 3;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 only stores to x2, so the results array is not read here.
         */
        private void evbelix_stride_actor3(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2_Test[] evbelix_tests = this.tests;
            LLLL_Result[] evbelix_results = this.results;
            for (int evbelix_cnt = evbelix_start; evbelix_cnt < evbelix_end; evbelix_cnt++) {
                L1_S2__L2_S1__S2_Test test = evbelix_tests[evbelix_cnt];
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
}
