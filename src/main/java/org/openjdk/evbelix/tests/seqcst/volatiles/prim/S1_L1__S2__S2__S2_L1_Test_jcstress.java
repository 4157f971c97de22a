/*
 * Runs the S1_L1__S2__S2__S2_L1_Test case with four concurrent actor threads and tallies the
 * IIII_Result that each instance produces. sanityCheck first runs every actor once on one instance
 * and rethrows any actor failure, then lets config.adjustStrideCount try out batches through
 * TestResourceEstimator. internalRun fills parallel arrays of instances and results and starts
 * four workers that sweep the arrays stride by stride, pacing one another through the shared
 * volatile workerSync, then sleeps and sets control.stopping. After each full sweep, each worker
 * judges its own quarter of the slots with arbiter and records them in its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Test: org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L1__S2__S2__S2_L1_Test
 */
public final class S1_L1__S2__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * The current barrier shared by the four workers. It is volatile, so a replacement published
     * by one worker between sweeps is visible to the others when they read it at the top of their
     * next sweep.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so an actor that throws fails here
     * before any stride sizing or timed run begins.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once with the shared result. evbelix_sanityCheck_API always passes null for t,
     * and purge is the only other place that touches it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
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
            // Clears the references after the join, so this thread object no longer refers to the
            // test instance or the result.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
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
     * Calls actor3, which, like actor2, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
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
     * Calls actor4 with the shared result. Here actor1 and actor4 are the two actors that receive
     * the same IIII_Result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all four actors once, at the same time, on one fresh instance and one result. It then
     * judges that single outcome and records it with a count of one.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        S1_L1__S2__S2__S2_L1_Test test = new S1_L1__S2__S2__S2_L1_Test();
        IIII_Result r0 = new IIII_Result();
        VoidThread t0, t1, t2, t3;
        t0 = new EvbelixThread_APICheck_actor1(null, test, r0);
        t1 = new EvbelixThread_APICheck_actor2(null, test, r0);
        t2 = new EvbelixThread_APICheck_actor3(null, test, r0);
        t3 = new EvbelixThread_APICheck_actor4(null, test, r0);
        // All four threads start before any join, so the actors can overlap as they do in the
        // timed run.
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Joins go in actor order. If several actors threw, the first in this order is rethrown,
        // and the threads after it are neither joined nor purged.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // arbiter runs only after all four joins have returned without a throwable, so it sees
        // every actor's effects.
        test.arbiter(r0);
        result.record(r0, 1L);
    }

    /**
     * Resource-check worker: runs actor1 over every instance of a trial batch and reports how much
     * the allocation counter grew across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            // Reading the counter just before and after the loop leaves thread setup out of the
            // figure. For example, readings of 1000 and 1480 return 480.
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            // Index c pairs each instance with the result at the same position, so both arrays
            // must hold at least size entries.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2, which takes no result, across the
     * batch.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, but it calls actor3 across the batch.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it passes each slot's result to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures the cost of a trial batch for config.adjustStrideCount. Each runWith call builds a
     * batch, runs it on four threads, records the results into the sanity-check counter, and adds
     * bytes and nanoseconds into measurements.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] measurements) {
            // The start readings are taken before the batch arrays are built, so the totals
            // include the cost of building them.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Each slot gets one fresh instance and one fresh result, and stride is the batch size
            // being tried.
            S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            for (int c = 0; c < stride; c++) {
                S1_L1__S2__S2__S2_L1_Test s = new S1_L1__S2__S2__S2_L1_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }
            LongThread t0, t1, t2, t3;
            t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // Each join has its own try block. An interrupted join skips only that thread's
            // allocation figure and purge, and the remaining threads are still joined.
            try {
                t0.join();
                // Index 0 accumulates bytes and index 1 accumulates nanoseconds. Each worker's own
                // allocation delta is added here.
                measurements[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                /* Microbenchmark thread shouldn't be interrupted, swallow */
            }
            try {
                t1.join();
                measurements[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                /* Microbenchmark thread shouldn't be interrupted, swallow */
            }
            try {
                t2.join();
                measurements[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                /* Microbenchmark thread shouldn't be interrupted, swallow */
            }
            try {
                t3.join();
                measurements[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                /* Microbenchmark thread shouldn't be interrupted, swallow */
            }
            // Every actor thread has been joined, unless a join was interrupted, before any
            // arbiter runs. arbiter covers the whole batch before any recording starts.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Each outcome is counted once in the counter handed down from sanityCheck, so trial
            // batches add to the sanity results.
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1L);
            }
            // The whole-call totals are taken after recording. The overall allocation delta is
            // added to index 0 on top of the per-thread deltas added above.
            long timeSpent = System.nanoTime() - startTime;
            long allocSpent = AllocProfileSupport.getAllocatedBytes() - startAlloc;
            measurements[0] += allocSpent;
            measurements[1] += timeSpent;

        }
    }

    /**
     * Passes the estimator to config so its trial runs can adjust the stride count. internalRun
     * reads config.strideCount afterwards.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Starts the timed run and returns the four worker threads; each thread yields its Counter as
     * its result.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The arrays hold strideCount strides of strideSize slots each. For example, a strideSize
        // of 100 and a strideCount of 3 give 300 slots, swept in 3 strides.
        int size = config.strideSize * config.strideCount;
        S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L1__S2__S2__S2_L1_Test();
            rs[c] = new IIII_Result();
        }

            // The first barrier takes false as its first argument and 4 as its party count. Later
            // barriers are built inside the worker loops from control.stopping.
            workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, because each replacement WorkerSync is built from this
        // flag.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are ignored, and the run continues unbound.
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (Exception e) {};
        }

        // The sm argument is null for all four workers.
        ArrayList<CounterThread<IIII_Result>> molds = new ArrayList<CounterThread<IIII_Result>>(4);
        molds.add(new EvbelixThread_actor1(ss, rs, null));
        molds.add(new EvbelixThread_actor2(ss, rs, null));
        molds.add(new EvbelixThread_actor3(ss, rs, null));
        molds.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> mold : molds) {
            mold.start();
        }

        // With a time of zero or less there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Go ask for results right away
            }
        }
        // Workers see this only through a WorkerSync that one of them later builds from
        // control.stopping, so each finishes the sweep already in progress.
        control.stopping = true;

        // The threads are returned while still running.
        return molds;
    }

    /**
     * Final consumption for one worker: judges and records its quarter of the slots and does not
     * reset them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> collector, S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s, int size, int index) {
        // Both bounds use floor division, so consecutive quarters meet exactly and together cover
        // 0 to size with no overlap. For example, size 10 gives 0-2, 2-5, 5-7 and 7-10. size times
        // 4 must fit in an int.
        int low = (size * index) / 4;
        int high = (size * (index+1)) / 4;
        for (int c = low; c < high; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            collector.record(r, 1L);
        }
    }

    /**
     * Between sweeps: judges and records each slot in this worker's quarter, then zeroes the
     * instance fields x1 and x2 and the result fields r1 to r4 so the next sweep starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> collector, S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test sm, int size, int index) {
        int low = (size * index) / 4;
        int high = (size * (index+1)) / 4;
        for (int c = low; c < high; c++) {
            IIII_Result r = rs[c];
            S1_L1__S2__S2__S2_L1_Test s = ss[c];
            // arbiter and record run before the zeroing, so the recorded values are the ones from
            // the finished sweep.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            collector.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Timed worker for actor1. It is an inner class because it reads the runner's config, control
     * and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test sm;

        public EvbelixThread_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test sm) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sm = sm;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass sweeps every slot stride by stride, waits at a checkpoint after each stride,
         * then handles quarter 0 of the slots. Passes repeat until the WorkerSync of a pass
         * reports stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            // sizeMask holds strideSize and is used as the step. Because size is a multiple of it,
            // the last stride ends exactly at size.
            int sizeMask = config.strideSize;
            Counter<IIII_Result> collector = new Counter<IIII_Result>();

            // Worker i binds to localAffinityMap[i], which is index 0 here.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint and the stopping test of that pass use
                // the same WorkerSync even if another worker publishes a new one.
                WorkerSync sync = workerSync;
                int lastSync = 0;
                for (int c = 0; c < size; c += sizeMask) {
                    int nextSync = c + sizeMask;
                    evbelix_stride_actor1(c, nextSync);
                    // The checkpoint target grows by four per stride, the party count given to
                    // WorkerSync. For example, three strides wait at 4, 8 and 12.
                    lastSync += 4;
                    sync.awaitCheckpoint(lastSync);
                }
                // stopping is read from this pass's own WorkerSync, not from control.
                if (sync.stopping) {
                    evbelix_ni_consume_final(collector, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(collector, ss, rs, null, size, 0);
                    // Only a worker for which tryStartUpdate returns true builds the replacement,
                    // using control.stopping as it stands now. Every worker calls postUpdate
                    // either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            // Holds every outcome from quarter 0 across all passes.
            return collector;
        }

        /**
         * Runs actor1 on slots lo through hi-1 of the shared arrays. The locals copy the fields
         * once for the whole loop.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = lo; c < hi; c++) {
                S1_L1__S2__S2__S2_L1_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result object before the actor runs
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sm = null;
        }
    }

    /**
     * Timed worker for actor2. It uses the same pass loop as actor1's worker, consumes quarter 1
     * and binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test sm;

        public EvbelixThread_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test sm) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sm = sm;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int sizeMask = config.strideSize;
            Counter<IIII_Result> collector = new Counter<IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSync = 0;
                for (int c = 0; c < size; c += sizeMask) {
                    int nextSync = c + sizeMask;
                    evbelix_stride_actor2(c, nextSync);
                    lastSync += 4;
                    sync.awaitCheckpoint(lastSync);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(collector, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(collector, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return collector;
        }

        /**
         * actor2 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = lo; c < hi; c++) {
                S1_L1__S2__S2__S2_L1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sm = null;
        }
    }

    /**
     * Timed worker for actor3. It uses the same pass loop, consumes quarter 2 and binds to
     * localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test sm;

        public EvbelixThread_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test sm) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sm = sm;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int sizeMask = config.strideSize;
            Counter<IIII_Result> collector = new Counter<IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSync = 0;
                for (int c = 0; c < size; c += sizeMask) {
                    int nextSync = c + sizeMask;
                    evbelix_stride_actor3(c, nextSync);
                    lastSync += 4;
                    sync.awaitCheckpoint(lastSync);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(collector, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(collector, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return collector;
        }

        /**
         * actor3 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = lo; c < hi; c++) {
                S1_L1__S2__S2__S2_L1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sm = null;
        }
    }

    /**
     * Timed worker for actor4. It uses the same pass loop, consumes quarter 3 and binds to
     * localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test sm;

        public EvbelixThread_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test sm) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sm = sm;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int sizeMask = config.strideSize;
            Counter<IIII_Result> collector = new Counter<IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSync = 0;
                for (int c = 0; c < size; c += sizeMask) {
                    int nextSync = c + sizeMask;
                    evbelix_stride_actor4(c, nextSync);
                    lastSync += 4;
                    sync.awaitCheckpoint(lastSync);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(collector, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(collector, ss, rs, null, size, 3);
                    // As in the other workers, a new WorkerSync is built here only when
                    // tryStartUpdate returns true.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return collector;
        }

        /**
         * Like actor1's stride loop, it passes the result at the same slot to actor4.
         */
        private void evbelix_stride_actor4(int lo, int hi) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = lo; c < hi; c++) {
                S1_L1__S2__S2__S2_L1_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result object before the actor runs
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sm = null;
        }
    }

}
