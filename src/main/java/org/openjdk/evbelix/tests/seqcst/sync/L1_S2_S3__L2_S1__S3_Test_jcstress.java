/*
 * Drives L1_S2_S3__L2_S1__S3_Test for the harness. A sanity check first runs the three actors once
 * on one instance, then sizes the strides through a resource estimator. internalRun then allocates
 * strideSize*strideCount test/result pairs and starts one CounterThread per actor. Each worker
 * walks all pairs stride by stride, meeting the others at a checkpoint after each stride, then
 * runs the arbiter on its own third of the pairs and records them. The shared workerSync field is
 * swapped for a fresh one between passes; a pass whose sync carries stopping=true is the last, and
 * each worker returns its own Counter of outcomes.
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
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2_S3__L2_S1__S3_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced between passes by whichever worker wins tryStartUpdate; it is volatile so a worker
     * that re-reads it at the top of a pass sees the newly published instance.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a shared instance for the API check; testRef is kept only so purge can
     * drop it, and the caller here passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L2_S1__S3_Test testRef;
        L1_S2_S3__L2_S1__S3_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L2_S1__S3_Test testRef, L1_S2_S3__L2_S1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Called after join so the finished thread object no longer holds the test or result.
         */
        public void purge() {
            testRef = null;
            test = null;
            this.result = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L2_S1__S3_Test testRef;
        L1_S2_S3__L2_S1__S3_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L2_S1__S3_Test testRef, L1_S2_S3__L2_S1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor2(result);
        }

        public void purge() {
            testRef = null;
            test = null;
            this.result = null;
        }
    }

    /**
     * Calls actor3, which takes no result, so the stored result is never used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L2_S1__S3_Test testRef;
        L1_S2_S3__L2_S1__S3_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L2_S1__S3_Test testRef, L1_S2_S3__L2_S1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.testRef = testRef;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor3();
        }

        public void purge() {
            testRef = null;
            test = null;
            this.result = null;
        }
    }

    /**
     * All three actors share one test and one result, so the arbiter sees their combined effect.
     * Joins go in actor order and each throwable is rethrown right after its join, so an actor1
     * failure is reported even if actor2 also failed, and the later threads are then left
     * unjoined.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_S2_S3__L2_S1__S3_Test test = new L1_S2_S3__L2_S1__S3_Test();
        IIIII_Result result = new IIIII_Result();
        VoidThread actorThread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actorThread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actorThread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        actorThread1.start();
        actorThread2.start();
        actorThread3.start();
        actorThread1.join();
        if (actorThread1.throwable() != null) throw actorThread1.throwable();
        actorThread1.purge();
        actorThread2.join();
        if (actorThread2.throwable() != null) throw actorThread2.throwable();
        actorThread2.purge();
        actorThread3.join();
        if (actorThread3.throwable() != null) throw actorThread3.throwable();
        actorThread3.purge();
        // The arbiter runs only after all three joins, so it reads the final state of x1, x2 and
        // x3.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size pairs for the estimator and returns, as its long result, the
     * change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, int size) {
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

        private void evbelix_check_actor1(L1_S2_S3__L2_S1__S3_Test[] tests,
                                    IIIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                final L1_S2_S3__L2_S1__S3_Test t = tests[i];
                final IIIII_Result r = results[i];
                t.actor1(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, calling actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, int size) {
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

        private void evbelix_check_actor2(L1_S2_S3__L2_S1__S3_Test[] tests,
                                    IIIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                final L1_S2_S3__L2_S1__S3_Test t = tests[i];
                final IIIII_Result r = results[i];
                t.actor2(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Calls actor3, which ignores the result array, so results is held only to be cleared by
     * purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, int size) {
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

        private void evbelix_check_actor3(L1_S2_S3__L2_S1__S3_Test[] tests,
                                    IIIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                final L1_S2_S3__L2_S1__S3_Test t = tests[i];
                t.actor3();
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Probe passed to config.adjustStrideCount. Each runWith call builds size fresh pairs, runs
     * all three actors over them in parallel, then arbitrates and records them into the shared
     * counter, so these outcomes count toward the results too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res rather than overwriting it: res[0] collects allocated bytes (the three
         * thread deltas plus the whole-call delta) and res[1] the elapsed nanoseconds of the call.
         * For example, thread deltas 100, 200 and 300 with a whole-call delta of 5000 grow res[0]
         * by 5600.
         */
        public void runWith(int size, long[] res) {
            long startVsize = System.nanoTime();
            long gcBytesApr = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L2_S1__S3_Test[] tests = new L1_S2_S3__L2_S1__S3_Test[size];
            IIIII_Result[] results = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2_S3__L2_S1__S3_Test test = new L1_S2_S3__L2_S1__S3_Test();
                IIIII_Result r = new IIIII_Result();
                results[i] = r;
                tests[i] = test;
            }
            LongThread actorThread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actorThread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread actorThread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            actorThread1.start();
            actorThread2.start();
            actorThread3.start();
            // An interrupted join is swallowed; that thread's byte count is then neither added nor
            // purged, and the remaining threads are still joined.
            try {
                actorThread1.join();
                res[0] += actorThread1.result();
                actorThread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actorThread2.join();
                res[0] += actorThread2.result();
                actorThread2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actorThread3.join();
                res[0] += actorThread3.result();
                actorThread3.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until every actor thread has been joined, then each result is
            // recorded once.
            for (int i = 0; i < size; i++) {
                final L1_S2_S3__L2_S1__S3_Test t = tests[i];
                final IIIII_Result r = results[i];
                t.arbiter(r);
            }
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1L);
            }
            long endVsize = System.nanoTime();
            long gcBytesPost = AllocProfileSupport.getAllocatedBytes();
            res[0] += gcBytesPost - gcBytesApr;
            res[1] += endVsize - startVsize;
        }
    }

    /**
     * The sizes passed to runWith are chosen by config.adjustStrideCount, not here.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One pair per run: strideSize 50 with strideCount 8 gives 400 test/result pairs,
        // allocated once and reused on every pass.
        int totalRuns = config.strideSize * config.strideCount;
        L1_S2_S3__L2_S1__S3_Test[] tests = new L1_S2_S3__L2_S1__S3_Test[totalRuns];
        IIIII_Result[] results = new IIIII_Result[totalRuns];
        for (int i = 0; i < totalRuns; i++) {
            L1_S2_S3__L2_S1__S3_Test test = new L1_S2_S3__L2_S1__S3_Test();
            IIIII_Result r = new IIIII_Result();
            tests[i] = test;
            results[i] = r;
        }
        // Created with stopping=false and a count of 3 matching the three workers, before any
        // worker starts, so each worker's first pass reads a non-null sync.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the threads start; replacement syncs copy control.stopping when they are
        // built, so they carry false until the sleep below ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding failures are ignored
            }
        }
        // Each list holds the single thread for one actor; the combined threads list keeps actor
        // order 1, 2, 3.
        ArrayList<EvbelixThread_actor1> actorThread1List = new ArrayList<>(3);
        actorThread1List.add(new EvbelixThread_actor1(tests, results, null));
        ArrayList<EvbelixThread_actor2> actorThread2List = new ArrayList<>(3);
        actorThread2List.add(new EvbelixThread_actor2(tests, results, null));
        ArrayList<EvbelixThread_actor3> actorThread3List = new ArrayList<>(3);
        actorThread3List.add(new EvbelixThread_actor3(tests, results, null));
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.addAll(actorThread1List);
        threads.addAll(actorThread2List);
        threads.addAll(actorThread3List);
        for (final CounterThread<IIIII_Result> tt : threads) {
            tt.start();
        }
        // Workers run for config.time milliseconds. With a time of 0 or less, stopping is set at
        // once, so the first replacement sync already marks the final pass. An interrupted sleep
        // just cuts the run short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (final InterruptedException ex) {
            }
        }
        control.stopping = true;
        // Returns without joining; the workers finish on their own once they reach a pass whose
        // sync has stopping set.
        return threads;
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and the shared workerSync of
     * the enclosing runner, and since it is built with test null it works only through the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        L1_S2_S3__L2_S1__S3_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, L1_S2_S3__L2_S1__S3_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 on every pair one stride at a time, and after each stride waits
         * for checkpoint 3, 6, 9 and so on; with strideCount 4 the last wait is for 12. After the
         * last checkpoint this worker consumes only its own third of the pairs, so together the
         * three workers arbitrate each pair once per pass.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int totalRuns = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter();
            if (config.localAffinity) {
                // Binds this thread to entry 0 of localAffinityMap; the actor2 and actor3 workers
                // use entries 1 and 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Re-read each pass to pick up a sync published by the previous pass; the local
                // copy keeps the whole pass on one sync even if the field changes meanwhile.
                WorkerSync workerSync = L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRuns; c+= strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Advances by 3 per stride, the worker count given to WorkerSync.
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when a sync is built, so the final pass is the first one run
                // on a sync created after control.stopping became true.
                if (workerSync.stopping) {
                    // This was the final run, consume and exit
                    evbelix_ni_consume_final(counter, tests, results, null, totalRuns, 0);
                    break;
                } else {
                    // Not the final run, consume and recycle
                    evbelix_consume_reinit(counter, tests, results, null, totalRuns, 0);
                    // Only the worker whose tryStartUpdate succeeds builds the next sync, copying
                    // the current control.stopping; all three then call postUpdate on the old sync
                    // before looping back to read the field.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on pairs s through e-1; e never exceeds totalRuns because each stride starts
         * at a multiple of strideSize below strideSize*strideCount.
         */
        private void evbelix_stride_actor1(int s, int e) {
            final L1_S2_S3__L2_S1__S3_Test[] tests = this.tests;
            final IIIII_Result[] results = this.results;
            for (int c = s; c < e; c++) {
                L1_S2_S3__L2_S1__S3_Test t = tests[c];
                IIIII_Result r = results[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker for actor2, matching the actor1 worker apart from the actor it calls, its affinity
     * entry (1) and its consume share (me = 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        L1_S2_S3__L2_S1__S3_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, L1_S2_S3__L2_S1__S3_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and sync-replacement steps as the actor1 worker's iteration.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int totalRuns = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRuns; c+= strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // This was the final run, consume and exit
                    evbelix_ni_consume_final(counter, tests, results, null, totalRuns, 1);
                    break;
                } else {
                    // Not the final run, consume and recycle
                    evbelix_consume_reinit(counter, tests, results, null, totalRuns, 1);
                    if (workerSync.tryStartUpdate()) {
                        L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor2 on pairs s through e-1, writing r2 into each pair's result.
         */
        private void evbelix_stride_actor2(int s, int e) {
            final L1_S2_S3__L2_S1__S3_Test[] tests = this.tests;
            final IIIII_Result[] results = this.results;
            for (int c = s; c < e; c++) {
                L1_S2_S3__L2_S1__S3_Test t = tests[c];
                IIIII_Result r = results[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker for actor3, using affinity entry 2 and the last third of the pairs when consuming.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S1__S3_Test[] tests;
        IIIII_Result[] results;
        L1_S2_S3__L2_S1__S3_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, L1_S2_S3__L2_S1__S3_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int totalRuns = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRuns; c+= strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // This was the final run, consume and exit
                    evbelix_ni_consume_final(counter, tests, results, null, totalRuns, 2);
                    break;
                } else {
                    // Not the final run, consume and recycle
                    evbelix_consume_reinit(counter, tests, results, null, totalRuns, 2);
                    if (workerSync.tryStartUpdate()) {
                        L1_S2_S3__L2_S1__S3_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor3 writes only x3 and takes no result, so the results array is not read in this
         * loop.
         */
        private void evbelix_stride_actor3(int s, int e) {
            final L1_S2_S3__L2_S1__S3_Test[] tests = this.tests;
            final IIIII_Result[] results = this.results;
            for (int c = s; c < e; c++) {
                L1_S2_S3__L2_S1__S3_Test t = tests[c];
                t.actor3();
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Splits the pairs into three contiguous ranges by worker index me, arbitrating and recording
     * each pair in its range once. With totalRuns 400, me 0 covers 0..132, me 1 covers 133..265
     * and me 2 covers 266..399; the integer division leaves no gap or overlap. Nothing is reset,
     * since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, L1_S2_S3__L2_S1__S3_Test test, int totalRuns, int me) {
        int START_AT = (totalRuns * me) / 3;
        int FINISH_AT = (totalRuns * (me + 1)) / 3;
        for (int idx = START_AT; idx < FINISH_AT; idx++) {
            IIIII_Result r = results[idx];
            L1_S2_S3__L2_S1__S3_Test t = tests[idx];
            t.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final. After the arbiter reads an index, it
     * zeroes the test fields and the result fields, so the next pass starts each index from the
     * same state as a freshly constructed pair.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2_S3__L2_S1__S3_Test[] tests, IIIII_Result[] results, L1_S2_S3__L2_S1__S3_Test test, int totalRuns, int me) {
        int START_AT = (totalRuns * me) / 3;
        int FINISH_AT = (totalRuns * (me + 1)) / 3;
        for (int idx = START_AT; idx < FINISH_AT; idx++) {
            IIIII_Result r = results[idx];
            L1_S2_S3__L2_S1__S3_Test t = tests[idx];
            t.arbiter(r);
            // The test fields are cleared only after the arbiter has read them, and record runs
            // before the result fields are zeroed, so it still sees this pass's values.
            t.x1 = 0;
            t.x2 = 0;
            t.x3 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
}
