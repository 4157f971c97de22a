/*
 * Runs a two-thread test over arrays of ShortTest instances: one thread calls actor1 on each
 * instance, and the other calls actor2 with the SS_Result at the same index. Outcomes are tallied
 * in a Counter. sanityCheck first runs one pair once, then hands a resource estimator to the
 * config so it can time and measure allocation for candidate array sizes. In the timed run, both
 * workers walk the shared arrays stride by stride and wait at WorkerSync checkpoints. After each
 * full pass, each worker records and resets its own half of the results, and a fresh WorkerSync is
 * installed. The main thread sets control.stopping after the configured time, and the pass that
 * sees it ends with a final record instead of a reset.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * Both workers read this at the start of every pass, and either may replace it. Volatile makes
     * a replacement written by one worker visible to the other.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from actor1 or actor2 surfaces before any sizing
     * work is done.
     */
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the test object and result can be collected once the check is
         * over.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor1 and actor2 once each, from two threads, on a single fresh ShortTest, then
     * records its one result. A throwable from t1 is rethrown right after t1's join, before t2 is
     * joined.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest test = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the bytes allocated while actor1 runs over every instance; TestResourceEstimator
         * adds this figure into totalMetrics[0].
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Same measurement as actor1's thread, but each call also receives the result at the same
         * index.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount to try one array size at a time. totalMetrics[0] gathers
     * allocated bytes and totalMetrics[1] gathers elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Example: with size 4 it builds 4 test/result pairs, runs both actors over all 4, and
         * records 4 results with count 1 each. totalMetrics[0] gets both workers' allocations plus
         * this thread's allocation across the whole call.
         */
        public void runWith(int size, long[] totalMetrics) {
            long time = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];

            for (int c = 0; c < size; c++) {
                ShortTest test = new ShortTest();
                rs[c] = new SS_Result();
                ss[c] = test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();

            // If the join is interrupted, that thread's allocation figure is not added and its
            // purge is skipped.
            try {
                t1.join();
                totalMetrics[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                totalMetrics[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            SS_Result _r;
            // Every result goes into the counter that was passed to sanityCheck, so the sizing
            // runs also contribute outcomes.
            for (int c = 0; c < size; c++) {
                _r = rs[c];
                counter.record(_r, 1);
            }

            long timeAfter = System.nanoTime();
            long afterAfter = AllocProfileSupport.getAllocatedBytes();

            totalMetrics[0] += afterAfter - before;
            totalMetrics[1] += timeAfter - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        this.config.adjustStrideCount(est);
    }


    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 5 give 50 instances, and each pass covers them in
        // 5 strides of 10.
        int size = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new ShortTest();
            rs[c] = new SS_Result();
        }
        // A sync for the two workers, created with stopping false, so at least one full pass runs
        // before any stop is seen.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Start the test.
        control.stopping = false;

        // A failed bind is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // sleep alloted time:
        if (config.time > 0) {
            try {
                // An interrupt only ends the wait early; stopping is set just the same.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Stop all threads:
        control.stopping = true;
        // The threads are returned while still running. Each exits after finishing a pass on a
        // WorkerSync that was built after control.stopping became true.
        return threads;
    }

    // ----------------------------------------------------------------------------------------

    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int size, int aff) {
        // Worker aff takes [aff*size/2, (aff+1)*size/2). With size 51 that is 0..25 and 25..51:
        // integer division leaves no gap or overlap. The results are recorded here but not reset.
        int begin = aff * size / 2;
        int end = (aff + 1) * size / 2;
        for (int c = begin; c < end; c++) {
            SS_Result _r = rs[c];
            ShortTest _s = ss[c];

            counter.record(_r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int size, int aff) {
        // Uses the same half-split as evbelix_ni_consume_final, so the two workers never touch the
        // same index.
        int begin = aff * size / 2;
        int end = (aff + 1) * size / 2;
        for (int c = begin; c < end; c++) {
            SS_Result _r = rs[c];
            ShortTest _s = ss[c];

            // Each instance is replaced so that the next pass starts from new object state.
            ss[c] = new ShortTest();
            counter.record(_r, 1L);
            // The result objects are reused across passes, so their fields are zeroed after
            // recording.
            _r.r1 = 0;
            _r.r2 = 0;
        }
    }

    // ----------------------------------------------------------------------------------------

    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            // size must match the array length built in internalRun, since both loops index up to
            // it.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the whole pass uses one sync even if the other worker
                // installs a new one in the meantime.
                WorkerSync sync = workerSync;
                // ctr grows by 2 per stride, giving checkpoints 2, 4, 6, … in the same order as in
                // the other worker. With 5 strides the last checkpoint is 10.
                for (int iter = 0, ctr = 2; iter < size; iter+=stride, ctr+=2) {
                    evbelix_stride_actor1(iter, iter+stride);
                    sync.awaitCheckpoint(ctr);
                }
                // On the stopping round, results are left for evbelix_ni_consume_final instead of
                // being recorded and reset here.
                if (sync.stopping) break;
                // aff 0 handles the first half of the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // The new sync carries the current control.stopping value, so the pass after the
                // flag is set is the one that breaks out.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the last pass's first-half results without resetting them.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int begin, int end) {
            ShortTest but;
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;

            for (int t = begin; t < end; t++) {
                // actor1 takes no result, so only the test array is touched here.
                but = ss[t];
                but.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            if (config.localAffinity) {
                // Uses slot 1 of the affinity map, unlike actor1, which uses slot 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int iter = 0, ctr = 2; iter < size; iter+=stride, ctr+=2) {
                    evbelix_stride_actor2(iter, iter+stride);
                    sync.awaitCheckpoint(ctr);
                }
                // As in actor1, the stopping pass skips the reset and goes to the final record.
                if (sync.stopping) break;
                // aff 1 handles the second half, from size/2 to size.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    // Built the same way as in actor1; whichever worker wins tryStartUpdate
                    // installs it.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the last pass's second-half results.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int begin, int end) {
            ShortTest but;
            SS_Result rut;
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;

            for (int t = begin; t < end; t++) {
                but = ss[t];
                // Instance t is always paired with result t, which is the pairing that
                // evbelix_consume_reinit later records and resets.
                rut = rs[t];
                int trap = rut.evbelix_trap;
                but.actor2(rut);
            }
        }

        /**
         * Drops the references to the shared arrays so they can be collected after the run.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
