/*
 * Runs four actor methods concurrently on many shared test/result pairs and tallies what arbiter
 * reports for each pair. sanityCheck first runs every actor once on a single pair and then lets
 * the config size strides through a resource estimator. internalRun then allocates strideSize *
 * strideCount pairs and starts four CounterThread workers that share a volatile WorkerSync. Each
 * worker walks all strides with checkpoints in between, then arbitrates, records and resets its
 * own quarter of the pairs; one worker publishes the next WorkerSync, which carries
 * control.stopping. After a pass run on a stopping sync, each worker records its quarter without
 * reset and returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Gets stride sizes, timing, affinity settings and the stop flag through the inherited config and
 * control fields used below.
 */
public final class L1_L1__L1_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Read by each worker at the start of a pass and replaced between passes by whichever worker
     * wins tryStartUpdate; volatile so that read sees the latest published instance. Each instance
     * is created for four parties, one per actor thread.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-pair API check runs before the resource check, so an actor that throws fails the
     * run before any stride sizing; both checks record into the same counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt) throws Throwable
 {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 once on the shared test with the shared result; the other API-check classes
     * below differ only in which actor they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test unused;
        L1_L1__L1_L2__S1__S2_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_L2__S1__S2_Test unused, L1_L1__L1_L2__S1__S2_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Drops the references once the thread has been joined, so the finished thread object no
         * longer keeps the test and result reachable.
         */
        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 check, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test unused;
        L1_L1__L1_L2__S1__S2_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_L2__S1__S2_Test unused, L1_L1__L1_L2__S1__S2_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * actor3 takes no argument, so the stored result is only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test unused;
        L1_L1__L1_L2__S1__S2_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_L2__S1__S2_Test unused, L1_L1__L1_L2__S1__S2_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Calls actor4, which like actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test unused;
        L1_L1__L1_L2__S1__S2_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_L2__S1__S2_Test unused, L1_L1__L1_L2__S1__S2_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * All four actors run at once on one fresh test and result. Threads are joined in order 1 to
     * 4, and the first stored throwable in that order is rethrown at once, leaving later threads
     * unjoined and unpurged. Only when every actor finished without error does arbiter read the
     * result, and that single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt) throws Throwable 
 {
        L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
        IIIIII_Result result = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // Placed after all four joins: each join orders that actor's writes before this read.
        test.arbiter(result);
        cnt.record(result, 1L);
    }

    /**
     * Runs actor1 over the first items entries and returns the allocation delta around that loop,
     * which the estimator adds into its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        int items;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.items = items;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, items);
            long b = AllocProfileSupport.getAllocatedBytes();
            // A difference of two readings, e.g. 1000 before and 1480 after gives 480.
            return (b - a);
        }

        /**
         * Indexes tests and results in step, so both arrays need at least items entries.
         */
        private void evbelix_check_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                IIIIII_Result result = results[t];
                test.actor1(result);
            }
        }

        /**
         * items is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same loop as actor1's resource thread, calling actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        int items;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.items = items;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, items);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                IIIIII_Result result = results[t];
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * actor3 takes no result, so this loop indexes only tests; the results array is held but not
     * read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        int items;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.items = items;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, items);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Like actor3's resource thread, it walks tests alone because actor4 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        int items;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.items = items;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, items);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, int items) {
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Sizes a trial run for config.adjustStrideCount: runWith builds items fresh pairs, runs the
     * four actors over them, arbitrates and records each outcome into cnt, and reports costs
     * through the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt) {
            this.cnt = cnt;
        }
        /**
         * Adds, never overwrites: results[0] grows by each joined thread's allocation delta plus
         * the delta around the whole call, and results[1] by elapsed nanoseconds, so repeated
         * calls on one array accumulate. With items 0 the arrays are empty, each thread loops zero
         * times and only overhead is reported.
         */
        @Override
        public void runWith(int items, long[] results) {
            long t1 = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L1_L2__S1__S2_Test[] tests = new L1_L1__L1_L2__S1__S2_Test[items];
            IIIIII_Result[] results1 = new IIIIII_Result[items];
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
                IIIIII_Result result = new IIIIII_Result();
                results1[t] = result;
                tests[t] = test;
            }
            // All four threads share the same two arrays, so entry t is touched by every actor.
            LongThread t1_local = new EvbelixThread_ResourceCheck_actor1(tests, results1, items);
            LongThread t2_local = new EvbelixThread_ResourceCheck_actor2(tests, results1, items);
            LongThread t3_local = new EvbelixThread_ResourceCheck_actor3(tests, results1, items);
            LongThread t4_local = new EvbelixThread_ResourceCheck_actor4(tests, results1, items);
            t1_local.start();
            t2_local.start();
            t3_local.start();
            t4_local.start();
            // An interrupted join skips that thread's result and purge; its bytes are then missing
            // from the total, and the next thread is still joined.
            try {
                t1_local.join();
                results[0] += t1_local.result();
                t1_local.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2_local.join();
                results[0] += t2_local.result();
                t2_local.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3_local.join();
                results[0] += t3_local.result();
                t3_local.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4_local.join();
                results[0] += t4_local.result();
                t4_local.purge();
            } catch (InterruptedException e) {
                // Ignore
            }

            // Runs after the joins so that, for each join that returned normally, that actor's
            // writes are visible to arbiter.
            for (int t = 0; t < items; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                IIIIII_Result result = results1[t];
                test.arbiter(result);
            }

            // Recording is a separate pass after all arbitration; each entry is recorded once with
            // count 1.
            for (int t = 0; t < items; t++) {
                cnt.record(results1[t], 1L);
            }
            // Both end readings are taken after recording, so the time and byte totals include
            // arbitration and counting as well as the actor threads.
            long t2 = System.nanoTime();
            long b = AllocProfileSupport.getAllocatedBytes();
            results[0] += (b - a);
            results[1] += (t2 - t1);
        }
    }

    /**
     * Hands the estimator to config, which decides from its reports how to adjust the stride
     * count; outcomes recorded during those trials land in cnt.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt) throws Throwable 
 {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds strideSize * strideCount pairs shared by all four workers, starts them, sleeps for
     * config.time milliseconds, then raises control.stopping and returns the still-running threads
     * for the caller to collect. For example, stride size 50 and stride count 4 give 200 pairs,
     * which each worker walks as four strides of 50.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        int items = config.strideSize * config.strideCount;
        L1_L1__L1_L2__S1__S2_Test[] tests = new L1_L1__L1_L2__S1__S2_Test[items];
        IIIIII_Result[] results = new IIIIII_Result[items];
        for (int t = 0; t < items; t++) {
            L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
            IIIIII_Result result = new IIIIII_Result();
            tests[t] = test;
            results[t] = result;
        }
        // The first sync is for four parties with stopping false; it must exist before any worker
        // starts, since each worker reads it at the start of its first pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; its value is copied into each replacement WorkerSync,
        // so a true value here would end the run after the second pass.
        control.stopping = false;
        // A failed bind attempt here is ignored and the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        // List order matches parts 0 to 3 and affinity slots 0 to 3 used by the workers.
        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        list.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<IIIIII_Result> t : list) {
            t.start();
        }
        // With time 0 or below there is no sleep and the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers never read this flag directly: it reaches them only through the next WorkerSync
        // built after tryStartUpdate, so each worker runs at least one more full pass before it
        // sees stopping and returns.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the quarter owned by part without resetting anything, for the final
     * pass. Bounds are part*items/4 up to (part+1)*items/4; with items 10 the parts get [0,2),
     * [2,5), [5,7) and [7,10), so the quarters meet exactly and cover every entry even when items
     * is not a multiple of 4. The products are formed before dividing, so 4*items must fit in an
     * int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt, L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test, int items, int part) {
        int start = part * items / 4;
        int end = (part + 1) * items / 4;
        for (int t = start; t < end; t++) {
            IIIIII_Result result = results[t];
            L1_L1__L1_L2__S1__S2_Test ttest = tests[t];
            ttest.arbiter(result);
            cnt.record(result, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but after arbitrating and recording each entry it
     * zeroes x1 and x2 on the test and r1 to r6 on the result so the pair can be reused next pass.
     * arbiter is called before the test is zeroed and record before the result is zeroed, so both
     * see this pass's values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt, L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test, int items, int part) {
        int start = part * items / 4;
        int end = (part + 1) * items / 4;
        for (int t = start; t < end; t++) {
            IIIIII_Result result = results[t];
            L1_L1__L1_L2__S1__S2_Test ttest = tests[t];
            ttest.arbiter(result);
            ttest.x1 = 0;
            ttest.x2 = 0;
            cnt.record(result, 1L);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
            result.r6 = 0;
        }
    }

    /**
     * Worker for actor1, owning part 0 and affinity slot 0; as an inner class it reads the
     * enclosing runner's config, control and workerSync. The other three workers differ only in
     * actor, part and slot.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over all strides until a pass runs on a stopping sync. Within a pass it
         * runs actor1 on one stride, then calls awaitCheckpoint with a running count. After each
         * non-final pass it arbitrates, records and resets its own quarter, offers to publish the
         * next sync, and calls postUpdate before reading workerSync again.
         */
        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor1() 
 {
            // Recomputed from config, so it matches the array length only while config still holds
            // the values internalRun used to size the arrays.
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every stride and the stopping check in this pass use the
                // same instance even after another worker publishes a new one.
                WorkerSync sync = workerSync;
                // index steps by strideSize while work rises by 4 per stride; with 200 items and
                // stride 50 the strides start at 0, 50, 100 and 150, and the checkpoint values are
                // 4, 8, 12 and 16.
                for (int index = 0, work = 0; index < totalItems; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);
                    work += 4;
                    sync.awaitCheckpoint(work);
                }
                // On the final pass the quarter is recorded without reset and this worker's
                // counter is returned; the other workers do the same for their quarters.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, tests, results, null, totalItems, 0);
                    return cnt;
                }
                // The reset comes before the sync update, so this worker's quarter is zeroed
                // before it can start the next pass.
                evbelix_consume_reinit(cnt, tests, results, null, totalItems, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // carrying the current control.stopping value; the others go straight to
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on entries from inclusive to exclusive; to is index + strideSize, which
         * stays inside the arrays because totalItems is a whole number of strides.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            for (int t = from; t < to; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                IIIIII_Result result = results[t];
                int evbelix_trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2: part 1 and affinity slot 1, otherwise the same loop as actor1's worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1's iteration, with part 1 in both consume calls.
         */
        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor2() 
 {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int index = 0, work = 0; index < totalItems; index += strideSize) {
                    evbelix_stride_actor2(index, index + strideSize);
                    work += 4;
                    sync.awaitCheckpoint(work);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, tests, results, null, totalItems, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, tests, results, null, totalItems, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            for (int t = from; t < to; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                IIIIII_Result result = results[t];
                int evbelix_trap = result.evbelix_trap;
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3: part 2 and affinity slot 2; its stride loop reads only tests, since
     * actor3 takes no result, but it still arbitrates, records and resets results in its quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor3() 
 {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int index = 0, work = 0; index < totalItems; index += strideSize) {
                    evbelix_stride_actor3(index, index + strideSize);
                    work += 4;
                    sync.awaitCheckpoint(work);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, tests, results, null, totalItems, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, tests, results, null, totalItems, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Walks tests alone, from inclusive to exclusive.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            for (int t = from; t < to; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4: part 3 and affinity slot 3, with a stride loop over tests alone like
     * actor3's worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        IIIIII_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, IIIIII_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Its consume calls use part 3, the last quarter, which also takes any remainder, e.g.
         * [7,10) when items is 10.
         */
        private org.openjdk.evbelix.util.Counter<IIIIII_Result> evbelix_iteration_actor4() 
 {
            int totalItems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            IIIIII_Result[] results = this.results;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int index = 0, work = 0; index < totalItems; index += strideSize) {
                    evbelix_stride_actor4(index, index + strideSize);
                    work += 4;
                    sync.awaitCheckpoint(work);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, tests, results, null, totalItems, 3);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, tests, results, null, totalItems, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            for (int t = from; t < to; t++) {
                L1_L1__L1_L2__S1__S2_Test test = tests[t];
                test.actor4();
            }
        }

        /**
         * Drops the array references so this thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

}
