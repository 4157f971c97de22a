/*
 * Drives L1_S2_S3__L3_L2__S1_Test as a Runner. sanityCheck first runs the three actors once on
 * separate threads and arbitrates, then hands a resource estimator to config to tune the stride
 * count. internalRun builds strideSize * strideCount test/result pairs, starts one CounterThread
 * per actor, sleeps for config.time milliseconds and then sets control.stopping. All three workers
 * walk every slot in stride-sized chunks and meet at WorkerSync checkpoints after each stride.
 * After a round, each worker arbitrates and counts its own third of the slots and resets them for
 * reuse, unless the round's WorkerSync says stop, in which case it returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class L1_S2_S3__L3_L2__S1_Test_jcstress extends Runner<LLLLLL_Result> {
    /**
     * Barrier shared by the three workers. Each worker rereads it at the start of every round, and
     * the worker that wins tryStartUpdate replaces it for the next round.
     */
    volatile WorkerSync workerSync;
    public L1_S2_S3__L3_L2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API run comes first, then the resource run that lets config adjust the stride count.
     * Both record their outcomes into the same counter.
     */
    public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. purge drops the references after the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test placeholder;
        L1_S2_S3__L3_L2__S1_Test test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_L2__S1_Test placeholder, L1_S2_S3__L3_L2__S1_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor1(result);
        }

        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same as the actor1 API thread, but runs actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test placeholder;
        L1_S2_S3__L3_L2__S1_Test test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_L2__S1_Test placeholder, L1_S2_S3__L3_L2__S1_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor2(result);
        }

        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape, but actor3 takes no result, so the result field is held only until purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L3_L2__S1_Test placeholder;
        L1_S2_S3__L3_L2__S1_Test test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_L2__S1_Test placeholder, L1_S2_S3__L3_L2__S1_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor3();
        }

        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs all three actors at once on a single test instance and a single result. It rethrows a
     * failure in join order t1, t2, t3, then applies the arbiter and records exactly one sample
     * with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        L1_S2_S3__L3_L2__S1_Test placeholder = new L1_S2_S3__L3_L2__S1_Test();
        LLLLLL_Result result = new LLLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, placeholder, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, placeholder, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, placeholder, result);
        t1.start();
        t2.start();
        t3.start();
        // Each throwable is read only after its join, so a failing actor stops the check before
        // the arbiter runs.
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
        // Reached only after all three joins, so the arbiter sees every write the actors made to
        // x1, x2 and x3.
        placeholder.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first count slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int i = 0; i < count; i++) {
                tests[i].actor1(results[i]);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Same as the actor1 resource thread, but runs actor2 over the slots.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int i = 0; i < count; i++) {
                tests[i].actor2(results[i]);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Same again for actor3, which writes x1 and leaves results untouched.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, count);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int i = 0; i < count; i++) {
                tests[i].actor3();
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Resource probe given to config.adjustStrideCount. runWith builds count fresh test/result
     * pairs, runs the three actors over all of them at once, then arbitrates and records every
     * result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to ret rather than overwriting it. ret[0] gains the three thread deltas plus the
         * whole run's allocation delta, and ret[1] gains the elapsed nanoTime. For example, thread
         * deltas of 100, 200 and 0 with an overall delta of 5000 add 5300 to ret[0].
         */
        public void runWith(int count, long[] ret) {
            long GC_Before = System.nanoTime();
            long Alloc_Before = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L3_L2__S1_Test[] tests = new L1_S2_S3__L3_L2__S1_Test[count];
            LLLLLL_Result[] results = new LLLLLL_Result[count];
            for (int c = 0; c < count; c++) {
                L1_S2_S3__L3_L2__S1_Test test = new L1_S2_S3__L3_L2__S1_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                results[c] = r;
                tests[c]= test;
            }
            // All three threads share the same arrays, so each slot i is touched by every actor,
            // as in the main run.
            LongThread L1_S2_S3__L3_L2__S1_Test_Thread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, count);
            LongThread L1_S2_S3__L3_L2__S1_Test_Thread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, count);
            LongThread L1_S2_S3__L3_L2__S1_Test_Thread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, count);
            L1_S2_S3__L3_L2__S1_Test_Thread1.start();
            L1_S2_S3__L3_L2__S1_Test_Thread2.start();
            L1_S2_S3__L3_L2__S1_Test_Thread3.start();
            try {
                L1_S2_S3__L3_L2__S1_Test_Thread1.join();
                ret[0] += L1_S2_S3__L3_L2__S1_Test_Thread1.result();
                L1_S2_S3__L3_L2__S1_Test_Thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                L1_S2_S3__L3_L2__S1_Test_Thread2.join();
                ret[0] += L1_S2_S3__L3_L2__S1_Test_Thread2.result();
                L1_S2_S3__L3_L2__S1_Test_Thread2.purge();
            } catch (InterruptedException e) {
            }
            try {
                L1_S2_S3__L3_L2__S1_Test_Thread3.join();
                ret[0] += L1_S2_S3__L3_L2__S1_Test_Thread3.result();
                L1_S2_S3__L3_L2__S1_Test_Thread3.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration and recording follow the join blocks and run as two separate passes, so
            // each slot is counted once with weight 1.
            for (int c = 0; c < count; c++) {
                tests[c].arbiter(results[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(results[c], 1L);
            }
            long GC_After = System.nanoTime();
            long Alloc_After = AllocProfileSupport.getAllocatedBytes();
            ret[0] += Alloc_After - Alloc_Before;
            ret[1] += GC_After - GC_Before;
        }
    }

    /**
     * Every outcome produced inside runWith goes into this counter, so the estimation runs are
     * counted too.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates one test and one result per slot, with totalCount = strideSize * strideCount; for
     * example, a stride size of 256 and a stride count of 40 give 10240 slots, shared by all three
     * workers. It returns the already started threads once the time budget has passed.
     */
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        int totalCount = config.strideSize * config.strideCount;
        L1_S2_S3__L3_L2__S1_Test[] tests = new L1_S2_S3__L3_L2__S1_Test[totalCount];
        LLLLLL_Result[] results = new LLLLLL_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            tests[c] = new L1_S2_S3__L3_L2__S1_Test();
            results[c] = new LLLLLL_Result();
        }

        // Three workers meet at this barrier. Its first argument is false here, while each round's
        // replacement passes control.stopping in that position.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e2) {

            }
        }
        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        for (CounterThread<LLLLLL_Result> thread: threads) {
            thread.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers see the stop only through a WorkerSync built after this flag turns true, so the
        // round that uses that barrier still runs every stride before the final pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: it arbitrates and records its third of the slots without clearing
     * them. Worker w covers the slots from w*totalCount/3 up to (w+1)*totalCount/3; with
     * totalCount 10 the workers get 0..2, 3..5 and 6..9, so together they cover each slot once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, L1_S2_S3__L3_L2__S1_Test test,
            int totalCount, int myWorkerId) {
        int actor_strideStart = myWorkerId * totalCount / 3;
        int actor_strideEnd   = (myWorkerId + 1) * totalCount / 3;
        for (int i= actor_strideStart; i < actor_strideEnd; i++) {
            LLLLLL_Result r = results[i];
            tests[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same split as the final pass. After recording a slot, it also nulls the three test
     * fields and all six result fields, so the slot starts the next round in the same all-null
     * state as a freshly built one.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, L1_S2_S3__L3_L2__S1_Test test,
            int totalCount, int myWorkerId) {
        int actor_strideStart = myWorkerId * totalCount / 3;
        int actor_strideEnd   = (myWorkerId + 1) * totalCount / 3;
        for (int i= actor_strideStart; i < actor_strideEnd; i++) {
            LLLLLL_Result r = results[i];
            L1_S2_S3__L3_L2__S1_Test L1_S2_S3__L3_L2__S1_Test = tests[i];
            L1_S2_S3__L3_L2__S1_Test.arbiter(r);
            // The fields are cleared only after the arbiter has read them; clearing them first
            // would make r4, r5 and r6 read null.
            L1_S2_S3__L3_L2__S1_Test.x1 = null;
            L1_S2_S3__L3_L2__S1_Test.x2 = null;
            L1_S2_S3__L3_L2__S1_Test.x3 = null;
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }
    /**
     * Worker for actor1. As an inner class it reads config, control and the shared workerSync of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every stride and meets the other workers at a checkpoint
         * after each stride. localCheckpoint grows by 3 per stride, matching the 3 parties of
         * WorkerSync, so 40 strides end at checkpoint 120.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            if (L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;
                int localCheckpoint = 0;
                for (int strideStart = 0; strideStart < totalCount; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    localCheckpoint += 3;
                    workerSync.awaitCheckpoint(localCheckpoint);
                }
                // The stop flag comes from the WorkerSync this round started with, not from
                // control.stopping directly.
                if (workerSync.stopping) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, totalCount, 0);
                    return counter;
                }
                // Worker id 0 consumes the first third of the slots and resets it; the ranges of
                // ids 0, 1 and 2 do not overlap.
                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, totalCount, 0);
                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                // carrying the current control.stopping. Every worker then calls postUpdate on the
                // old barrier.
                if (workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Covers slots strideStart through strideEnd - 1; for a stride size of 256, the stride
         * starting at 512 covers slots 512 to 767.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S2_S3__L3_L2__S1_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int i= strideStart; i < strideEnd; i++) {
                L1_S2_S3__L3_L2__S1_Test test = tests[i];
                LLLLLL_Result r = results[i];
                int trap = r.evbelix_trap;
                test.actor1(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but with worker id 1, affinity entry
     * localAffinityMap[1] and actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            if (L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;
                int localCheckpoint = 0;
                for (int strideStart = 0; strideStart < totalCount; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    localCheckpoint += 3;
                    workerSync.awaitCheckpoint(localCheckpoint);
                }
                if (workerSync.stopping) {
                    // Worker id 1 owns the middle third, from totalCount/3 up to 2*totalCount/3.
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, totalCount, 1);
                    return counter;
                }
                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, totalCount, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S2_S3__L3_L2__S1_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int i= strideStart; i < strideEnd; i++) {
                L1_S2_S3__L3_L2__S1_Test test = tests[i];
                LLLLLL_Result r = results[i];
                int trap = r.evbelix_trap;
                test.actor2(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same round structure, but with worker id 2, affinity entry localAffinityMap[2] and actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_S2_S3__L3_L2__S1_Test[] tests;
        LLLLLL_Result[] results;
        L1_S2_S3__L3_L2__S1_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L3_L2__S1_Test[] tests, LLLLLL_Result[] results, L1_S2_S3__L3_L2__S1_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            if (L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync;
                int localCheckpoint = 0;
                for (int strideStart = 0; strideStart < totalCount; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    localCheckpoint += 3;
                    workerSync.awaitCheckpoint(localCheckpoint);
                }
                if (workerSync.stopping) {
                    // Worker id 2 owns the last third, ending at totalCount, so any remainder of
                    // the division falls in this range.
                    L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, totalCount, 2);
                    return counter;
                }
                L1_S2_S3__L3_L2__S1_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, totalCount, 2);
                if (workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_L2__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_S3__L3_L2__S1_Test_jcstress.this.control.stopping, 3, L1_S2_S3__L3_L2__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so this stride loop reads only the tests array.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S2_S3__L3_L2__S1_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int i= strideStart; i < strideEnd; i++) {
                L1_S2_S3__L3_L2__S1_Test test = tests[i];
                test.actor3();
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

}
