/*
 * Runs a two-actor stress harness over arrays of ShortTest instances, each paired with an
 * SS_Result. sanityCheck first runs each actor once on its own thread, then hands a resource
 * estimator to the config to adjust the stride count. internalRun allocates strideSize*strideCount
 * pairs, starts one CounterThread per actor, and sets control.stopping after config.time
 * milliseconds. The actor threads walk the arrays stride by stride and meet at a shared WorkerSync
 * checkpoint after each stride. At the end of each pass, each thread records and resets its half
 * of the results, and one thread installs a fresh WorkerSync whose stopping flag ends the loop.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.volatiles;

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
     * Both actor threads read this at the start of each pass; it is volatile so that a replacement
     * installed by one thread after tryStartUpdate is seen by the other.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // The API check runs first on a single pair, so anything the actors throw surfaces before
        // the estimator runs them over whole arrays.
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

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops references so the instance and result can be collected after the thread
            // finishes.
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

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor1 and actor2 concurrently once on a fresh pair and records the single outcome.
     * Threads are joined in order, so a throwable from actor1 is rethrown before actor2 is joined
     * or checked, and purge is reached only when a thread finished without one.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();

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

        // Records into the caller's counter, not into any counter returned by internalRun.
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

        @Override
        public long internalRun() {
            // The allocation delta across the loop becomes this thread's result, which runWith
            // adds into trackers[0].
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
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

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ShortTest s = ss[c];
                SS_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;
        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Allocates size fresh pairs, runs both actors once over every index on two threads, and
         * records each result. trackers[0] accumulates bytes: each actor's delta plus the delta
         * measured on the calling thread across the whole call. trackers[1] accumulates elapsed
         * nanoseconds.
         */
        @Override
        public void runWith(int size, long[] trackers) {
            // Initialize test instance
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];

            for (int i = 0; i < size; i++) {
                final ShortTest s = new ShortTest();
                final SS_Result r = new SS_Result();

                ss[i] = s;
                rs[i] = r;
            }

            // Prepare threads
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            // Start threads

            t_actor1.start();
            t_actor2.start();

            // Finish threads
            try {
                // If a join is interrupted, this actor's allocation is not added and it is not
                // purged, but the run still goes on to record every result.
                t_actor1.join();
                trackers[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                t_actor2.join();
                trackers[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Sanity check and cleanup
            for (int c = 0; c < size; c++) {
                SS_Result r = rs[c];
                counter.record(r, 1);
            }

            // End values are taken after recording, so the elapsed time covers allocation, both
            // actors and the recording loop.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // Finish local estimate
            trackers[0] += endBytes - startBytes;
            trackers[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);

        // Every runWith call made through adjustStrideCount records into the same counter passed
        // to sanityCheck.
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // One pair per index: with strideSize 4 and strideCount 3 there are 12 pairs, walked in
        // three strides of four.
        int size = config.strideSize * config.strideCount;

        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new ShortTest();
            rs[c] = new SS_Result();
        }

        // Two parties, one per actor. The sync is built before the threads start so their first
        // pass finds it, and its stopping flag is false so at least one full pass runs.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run proceeds without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not care
            }
        }

        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<CounterThread<SS_Result>>(2);

        // The s argument is null; each thread takes its instances from ss.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Start actor threads
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }

        // Sleeps on the calling thread while the actors run; with time 0 or less, stopping is set
        // at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Actor threads never read this directly. It is copied into the next WorkerSync built
        // after a pass, so each thread finishes its current pass and one more full pass before
        // stopping.
        control.stopping = true;

        // The threads are returned still running; each yields its own Counter from internalRun.
        return threads;
    }

    /**
     * Records the results in thread tid's half without resetting them, for the last pass. The
     * halves run from tid*size/2 up to (tid+1)*size/2: with size 7, tid 0 takes 0..2 and tid 1
     * takes 3..6, so every index is recorded exactly once even for odd sizes.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int tid) {
        int start = (tid * size / 2);
        int stop = ((tid + 1) * size / 2);
        for (int c = start; c < stop; c++) {
            SS_Result r = rs[c];
            ShortTest t = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Records each result in thread tid's half before zeroing r1 and r2, and swaps in a new
     * ShortTest, so the next pass starts from fresh state at every index. Each thread writes only
     * its own half, so the two never touch the same slot here.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int tid) {
        int start = (tid * size / 2);
        int stop = ((tid + 1) * size / 2);
        for (int c = start; c < stop; c++) {
            SS_Result r = rs[c];
            ShortTest t = ss[c];
            ss[c] = new ShortTest();
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * An inner class rather than a static one, so it can read config, control and the runner's
     * shared workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest s;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds one private Counter across all passes and returns it once a pass has run under a
         * WorkerSync whose stopping flag is set.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();

            if (config.localAffinity) {
                // Slot 0 of the affinity map is used by actor1 and slot 1 by actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement installed by the other thread is not used
                // until the next pass.
                WorkerSync sync = workerSync;
                int c = 0;

                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Both actors pass the same checkpoint numbers after each stride, 2, 4, 6 and
                    // so on, keeping them on matching strides; with three strides the last
                    // checkpoint is 6.
                    sync.awaitCheckpoint(c += 2);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the thread that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping; both threads call postUpdate regardless.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on each instance in the half-open range from start to stop.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ShortTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    /**
     * Mirrors actor1, but calls actor2 with each slot's SS_Result, binds to affinity slot 1, and
     * consumes the upper half as tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest s;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<SS_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;

                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    sync.awaitCheckpoint(c += 2);
                }

                if (sync.stopping) {
                    // tid 1 selects the upper half while actor1 uses tid 0, so together the two
                    // halves cover the whole array.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Passes the result paired with each index into actor2, so each slot's outcome lands in
         * its own SS_Result.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ShortTest s = ss[c];
                SS_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
