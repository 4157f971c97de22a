/*
 * Runs the four actor methods of L1_S2__S1__S1__S2_S2_Test concurrently over many test objects and
 * counts the III_Result outcomes the arbiter produces. sanityCheck first runs each actor once on a
 * single shared object in four short-lived threads, then times a trial run through
 * TestResourceEstimator, which config.adjustStrideCount receives. internalRun then allocates
 * strideSize * strideCount object/result pairs and starts four CounterThread workers that share
 * the volatile workerSync. Each worker repeatedly sweeps all pairs stride by stride, meeting at
 * checkpoints. It then arbitrates and records its own quarter of the pairs and either resets them
 * for another round or returns its counter once a stopping sync is seen.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Runner specialised to III_Result; config and control used below come from the Runner base class.
 */
public final class L1_S2__S1__S1__S2_S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Current round's coordinator for the four workers; volatile so a replacement written by one
     * worker at the end of a round is read by the others at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must throw on any actor failure before the resource check runs, because
     * Throwable propagates out of this method.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; t is always passed null here and only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_S2_Test t;
        L1_S2__S1__S1__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops references so a finished thread object no longer keeps the test object and result
         * reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API-check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_S2_Test t;
        L1_S2__S1__S1__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * As above, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_S2_Test t;
        L1_S2__S1__S1__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * As above, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_S2_Test t;
        L1_S2__S1__S1__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }


    /**
     * All four actors run on the same single test object and result, so this exercises each method
     * once under real concurrency rather than in sequence.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4; if t1 carries a throwable it is rethrown immediately
        // and t2 to t4 are neither joined nor purged by this method.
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
        // arbiter runs only after all four joins, so it sees every actor's effects before its
        // result is recorded once.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Timing/allocation probe thread: runs actor1 over every object in the arrays and returns the
     * bytes allocated by this thread during the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The before/after readings are allocated-byte counts despite the variable names; the
         * difference is this thread's allocation while running the actor loop.
         */
        @Override
        public long internalRun() {
            long startedTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endedTime = AllocProfileSupport.getAllocatedBytes();
            return endedTime - startedTime;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same probe as the actor1 version, calling actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endedTime = AllocProfileSupport.getAllocatedBytes();
            return endedTime - startedTime;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same probe, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endedTime = AllocProfileSupport.getAllocatedBytes();
            return endedTime - startedTime;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same probe, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endedTime = AllocProfileSupport.getAllocatedBytes();
            return endedTime - startedTime;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds one trial batch of the given size and reports its allocation and wall time, letting
     * the config size strides from measured cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * ds[0] accumulates allocated bytes and ds[1] elapsed nanoseconds; both are added to, not
         * overwritten, so repeated calls sum.
         */
        @Override
        public void runWith(int size, long[] ds) {
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();
            // Allocation of these arrays and objects happens on the calling thread and is included
            // in the final endBytes - bytes delta.
            L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }
            // All four probes share the same arrays, so each index sees all four actors, just as
            // in a real run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's result is not added to ds[0] and it is not
            // purged; the next join still proceeds.
            try {
                t1.join();
                ds[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                ds[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                ds[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                ds[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // arbiter over every pair happens only after all four joins, then recording follows in
            // a separate pass.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            // The totals cover creation, the actor threads, arbitration and recording; worker
            // allocations are in ds[0] twice only if AllocProfileSupport counts them on this
            // thread as well.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            ds[0] += endBytes - bytes;
            ds[1] += endTime - time;
        }
    }

    /**
     * Delegates to the config, passing an estimator that records into the same counter as the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers, sleeps for the run time and raises the stop flag, returning the threads
     * still running; each ends after reaching a WorkerSync built with stopping true.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One pair per slot across all strides, e.g. strideSize 50 and strideCount 4 give 200
        // pairs that every worker sweeps each round.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S2__S1__S1__S2_S2_Test();
            rs[i] = new III_Result();
        }
        // The first sync is built with stopping false and a party count of 4, so the first round
        // always completes and resets; with config.time 0 the stop flag is already true when round
        // two's sync is built, so at least two rounds run.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts, so a sync created at the end of round one reads only
        // this run's flag.
        control.stopping = false;

        // Binding failures are ignored, so the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // Index order here is the actor order 0 to 3 used for affinity slots and consumption
        // quarters.
        ArrayList<CounterThread<III_Result>> testThreads = new ArrayList<>(4);

        testThreads.add(new EvbelixThread_actor1(ss, rs, null));
        testThreads.add(new EvbelixThread_actor2(ss, rs, null));
        testThreads.add(new EvbelixThread_actor3(ss, rs, null));
        testThreads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : testThreads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers read this only when building the next WorkerSync, not mid-round.
        control.stopping = true;

        return testThreads;
    }


    /**
     * Final pass for worker t (0 to 3): arbitrates and records its quarter of the pairs without
     * resetting them, since no further round uses them.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t0, int size, int t) {
        // Integer division splits size into four contiguous, non-overlapping ranges that together
        // cover 0..size-1; for size 10 the ranges are [0,2), [2,5), [5,7) and [7,10).
        int begin = t * size / 4;
        int end = (t + 1) * size / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round pass for worker t over the same quarter as the final pass; arbitrates, records,
     * then clears the state so the objects can be reused next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t0, int size, int t) {
        int begin = t * size / 4;
        int end = (t + 1) * size / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            L1_S2__S1__S1__S2_S2_Test s = ss[i];
            s.arbiter(r);
            // Test fields x1 and x2 are cleared only after arbiter has read them into r.
            s.x1 = s.x2 = 0;
            counter.record(r, 1);
            // r is cleared only after record has been called with it, so the recorded value is the
            // one arbiter produced.
            r.r1 = r.r2 = r.r3 = 0;
        }
    }

    /**
     * Worker for actor1; inner class so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps every pair stride by stride, waits at a checkpoint after each stride,
         * then consumes quarter 0 and either returns or loops.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Every worker walks all totalSize pairs, not only its quarter; quarters apply only to
            // consumption.
            int totalSize = config.strideSize * config.strideCount;
            int mySize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            // Binds this worker to slot 0 of the affinity map when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so all checkpoints in this round go to the same sync, even
                // if another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int ct = 0;
                // The checkpoint value grows by 4 after each stride, the same 4 given as the
                // worker count when the WorkerSync is built; with 200 pairs and stride 50 the
                // values are 4, 8, 12 and 16.
                for (int c = 0; c < totalSize; c += mySize) {
                    evbelix_stride_actor1(c, c + mySize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                // Checked after the last checkpoint of the round, so every stride of this round
                // has been run by all workers before any quarter is consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    return counter;
                }

                // Consumption is split by quarter so the four workers arbitrate disjoint index
                // ranges in parallel without touching each other's pairs.
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // and it copies control.stopping at that moment. A stop request is therefore seen
                // one round late: the round that runs under the new sync does its strides and then
                // exits through evbelix_ni_consume_final.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs c0 to cN-1, passing each pair's own result object.
         */
        private void evbelix_stride_actor1(int c0, int cN) {
            L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = c0; c < cN; c++) {
                L1_S2__S1__S1__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears array references after the run so the thread no longer holds the test data.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor2; same round structure as actor1, using affinity slot 1 and consumption
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to actor1's apart from the stride method, the affinity slot and the
         * quarter index 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int mySize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalSize; c += mySize) {
                    evbelix_stride_actor2(c, c + mySize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);

                // Whichever worker wins tryStartUpdate, the new sync copies control.stopping at
                // that moment, so the winner does not matter for when the run stops.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so rs is loaded but not passed.
         */
        private void evbelix_stride_actor2(int c0, int cN) {
            L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = c0; c < cN; c++) {
                L1_S2__S1__S1__S2_S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor3; same round structure, using affinity slot 2 and consumption quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Identical loop to actor1's apart from the stride method, the affinity slot and the
         * quarter index 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int mySize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalSize; c += mySize) {
                    evbelix_stride_actor3(c, c + mySize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int c0, int cN) {
            L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = c0; c < cN; c++) {
                L1_S2__S1__S1__S2_S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor4; same round structure, using affinity slot 3 and consumption quarter 3,
     * the last quarter, ending at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Identical loop to actor1's apart from the stride method, the affinity slot and the
         * quarter index 3.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int mySize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalSize; c += mySize) {
                    evbelix_stride_actor4(c, c + mySize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on pairs c0 to cN-1; like actor2 and actor3 it writes no result directly,
         * leaving the result values to actor1 and the arbiter.
         */
        private void evbelix_stride_actor4(int c0, int cN) {
            L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = c0; c < cN; c++) {
                L1_S2__S1__S1__S2_S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
