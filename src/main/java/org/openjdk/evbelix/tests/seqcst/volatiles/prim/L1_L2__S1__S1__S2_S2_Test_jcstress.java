/*
 * Runs four actor methods of L1_L2__S1__S1__S2_S2_Test at the same time over large arrays of
 * samples and tallies each sample's IIII_Result into counters. sanityCheck first runs the actors
 * once on a single sample, then hands a resource estimator to the config. internalRun builds
 * strideSize * strideCount samples, starts four worker threads that share those arrays, sleeps for
 * config.time milliseconds and then raises control.stopping. Workers sweep the arrays one stride
 * at a time and meet at checkpoints of a shared WorkerSync. After each pass every worker
 * arbitrates, records and resets its own quarter, and on the final pass returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner subclass parameterised on IIII_Result; the four worker classes below are inner
 * (non-static) classes because they read config, control and workerSync from this instance.
 */
public final class L1_L2__S1__S1__S2_S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read by all four workers at the start of each pass and replaced by whichever worker wins
     * tryStartUpdate; volatile makes the replacement visible to the other three on their next
     * pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must come first: it surfaces an exception from any actor or from arbiter
     * before the costlier resource sizing runs.
     */
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Plain one-shot thread for the API check; actor1 is the only actor method that is handed the
     * result object, while actor2 to actor4 take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        L1_L2__S1__S1__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S2_Test t, L1_L2__S1__S1__S2_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once on one shared sample and result, with the four threads racing,
     * so the recorded outcome is one possible interleaving rather than a fixed order.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S2_S2_Test sample = new L1_L2__S1__S1__S2_S2_Test();

        IIII_Result r = new IIII_Result();


        // The first constructor argument is passed as null; only the sample and the result are
        // used by internalRun.
        VoidThread t1 = new  EvbelixThread_APICheck_actor1(null, sample, r);
        VoidThread t2 = new  EvbelixThread_APICheck_actor2(null, sample, r);
        VoidThread t3 = new  EvbelixThread_APICheck_actor3(null, sample, r);
        VoidThread t4 = new  EvbelixThread_APICheck_actor4(null, sample, r);

        // All four threads start before any join, so the actors can overlap on the same sample.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in order 1 to 4, and the first thread found with a stored throwable is
        // rethrown, so the later threads are neither checked nor purged in that case.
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

        // arbiter runs only after all four joins, so it sees every actor's effects on the sample
        // before the result is recorded once.
        sample.arbiter(r);

        counter.record(r, 1);

    }

    /**
     * Runs actor1 over count samples and returns the bytes allocated during that loop, measured as
     * the difference of two readings taken around it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;

        }

        /**
         * The two allocation readings bracket only the actor loop, so building the thread and its
         * arrays is not counted in the returned delta.
         */
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;

        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;

        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;

        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }



    /**
     * Measures one run of all four actors over count fresh samples and reports the totals back
     * through the results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] gathers allocated bytes: each worker's own delta plus the delta read on the
         * calling thread around the whole run. results[1] gathers elapsed nanoseconds. Both use
         * +=, so repeated calls add up into the same array.
         */
        public void runWith(int count, long[] results) {
            long start = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();

            // Each slot gets its own sample and result, so thread k works on index c of both
            // arrays, and the threads race only within the same index.
            L1_L2__S1__S1__S2_S2_Test[] samples = new L1_L2__S1__S1__S2_S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L2__S1__S1__S2_S2_Test sample = new L1_L2__S1__S1__S2_S2_Test();
                rs[c] = new IIII_Result();
                samples[c] = sample;
            }


            // Every thread gets the same two arrays and the same count, and walks the indices 0 to
            // count-1 in the same order.
            LongThread t1 = new  EvbelixThread_ResourceCheck_actor1(samples, rs, count);
            LongThread t2 = new  EvbelixThread_ResourceCheck_actor2(samples, rs, count);
            LongThread t3 = new  EvbelixThread_ResourceCheck_actor3(samples, rs, count);
            LongThread t4 = new  EvbelixThread_ResourceCheck_actor4(samples, rs, count);


            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join comes before the matching result() read, so the allocation delta is read
            // only after that thread has finished.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // skip
            }

            // Arbitration waits until all four threads have been joined, so every sample holds the
            // effects of all four actors.
            for (int c = 0; c < count; c++) {
                samples[c].arbiter(rs[c]);
            }

            // One record per sample, so the counter grows by exactly count observations per call.
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            // The end readings are taken after arbitration and recording, so their cost is
            // included in both totals.
            results[0] += (memEnd - memStart);
            results[1] += (end - start);
        }
    }

    /**
     * The estimator records into the real counter, so outcomes seen while sizing are counted
     * alongside those of the main run.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns while the workers may still be finishing their last pass; the returned threads carry
     * the Counters they produce.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total sample count, for example strideSize 256 and strideCount 40 give 10240; because it
        // is a whole number of strides, the stride loops never run past the array end.
        int size = config.strideSize * config.strideCount;

        L1_L2__S1__S1__S2_S2_Test[] ss = new L1_L2__S1__S1__S2_S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__S1__S1__S2_S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first sync is built with stopping false, so no worker can finish on its first pass
        // and each worker completes at least two full passes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that a stop flag from an earlier run cannot end this
        // one at the first sync update.
        control.stopping = false;
        // A failure to bind affinity is swallowed here and the run goes on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Cannot acquire the affinity, it is either a configuration error
                // or lack of infrastructure. Try to go ahead and do the thing.
            }
        }

        // Workers are created in actor order 1 to 4; the last constructor argument, sample, is
        // left null.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Threads start only after the arrays and workerSync are fully set up, so every worker
        // sees initialised samples from its first stride.
        for (CounterThread<IIII_Result> t : threads) t.start();

        // With a time of zero or less, no sleep happens and stopping is raised at once; the run
        // still lasts the two passes set up above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // may safely continue
            }
        }

        // Workers see this flag only indirectly, when the next WorkerSync is built from it after a
        // pass.
        control.stopping = true;

        // The list holds the threads in actor order, with the same index each thread passes to the
        // consume methods.
        return threads;
    }

    /**
     * Final pass: arbitrates and records this worker's slice without clearing the sample or result
     * fields, because no later pass will reuse them.
     */
    static public void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample, int size, int index) {
        // Splits size into four slices without gaps or overlaps; for size 10 the slices are 0 to
        // 2, 2 to 5, 5 to 7 and 7 to 10, so the slices can differ in size by one. This holds only
        // while size * 4 fits in an int.
        int start = size * index / 4;
        int end = size * (index + 1) / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }

    }

    /**
     * This method aligns the consumption:
     * a) in time, so that threads can do it simultaneously just before they transit to another iteration
     * b) in workload, so that each threads reset approximately the same part of the samples
     */
    static public void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample, int size, int index) {
        // Same slicing as the final pass, so across the four indices each sample is consumed
        // exactly once per pass.
        int start = size * index / 4;
        int end = size * (index + 1) / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L2__S1__S1__S2_S2_Test s = ss[c];
            // arbiter and record must read the sample and result before they are zeroed; clearing
            // them first would record zeros instead of the observed values.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are zeroed after the record, so the next pass starts from the same
            // initial values as freshly built objects.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }

    }

    /**
     * Worker for actor1. It keeps running passes over all samples until a pass ends under a
     * WorkerSync built with stopping set, then returns its Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test sample;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        /**
         * The returned Counter holds only this worker's quarter of each pass's outcomes.
         */
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each thread has its own Counter, so recording needs no locking between the four workers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {

            // Read once, before the loop, so every pass uses the same size and stride.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            // Index 0 of localAffinityMap is this actor's slot; the other workers use indices 1 to
            // 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each loop turn is one full pass over all samples, followed by either the final
            // consume or a reset and a sync update.
            while (true)  {
                // Copied into a local so the whole pass, including the stopping check and
                // postUpdate, uses one sync object even if another worker publishes a new one.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                // For size 10240 and stride 256 this calls the stride method 40 times, with ranges
                // 0 to 256, 256 to 512, and so on.
                for (int c = 0; c < size; c+=stride) {
                    evbelix_stride_actor1(c, c+stride);
                    // The checkpoint value grows by 4, the number of workers, after every stride;
                    // with 40 strides the values run 4, 8, up to 160.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // stopping comes from the control flag read when this sync was built, so a stop
                // raised during the pass is acted on only after the next update.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 0);

                    return counter;
                }

                // Only this worker's slice, index 0, is reset; the other three workers reset
                // theirs in the same phase.
                evbelix_consume_reinit(counter, ss, rs, sample, size, 0);

                // Only the winner of tryStartUpdate publishes a new sync, which takes the current
                // control.stopping; the other workers keep their local s.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, so that all of them leave this pass
                // through the same sync object.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on each sample in the half-open range from start to end, passing the result
         * that shares the sample's index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;          // trap
                s.actor1(r); // actor
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
    /**
     * Worker for actor2. It has the same pass structure as the actor1 worker, but uses affinity
     * slot 1 and consume slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test sample;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true)  {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=stride) {
                    evbelix_stride_actor2(c, c+stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 1);

                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 takes no arguments, so only the sample array is indexed here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor2(); // actor
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
    /**
     * Worker for actor3. It has the same pass structure, with affinity slot 2 and consume slice 2;
     * its stride loop calls actor3 with no arguments.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test sample;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true)  {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=stride) {
                    evbelix_stride_actor3(c, c+stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 2);

                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor3(); // actor
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
    /**
     * Worker for actor4. It has the same pass structure, with affinity slot 3 and the last consume
     * slice, which runs up to size itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S2_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S2_Test sample;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true)  {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c+=stride) {
                    evbelix_stride_actor4(c, c+stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 3);

                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S2_Test s = ss[c];
                s.actor4(); // actor
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
}
