/*
 * Runs four actor methods of one test type on four threads at once and tallies the III_Result
 * outcomes that the test's arbiter writes. sanityCheck first runs a single instance across four
 * threads, rethrowing any actor failure, and then lets config size the strides through an
 * estimator that measures allocated bytes and elapsed time. internalRun allocates strideSize *
 * strideCount test/result pairs, starts four CounterThreads, sleeps config.time milliseconds, then
 * sets control.stopping. Each worker walks every stride, waiting at checkpoints on the shared
 * volatile workerSync. After each full pass it arbitrates and records its quarter of the slots,
 * and one worker installs a fresh WorkerSync; a worker leaves its loop once a pass's sync reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner bound to III_Result, so every Counter in this class tallies III_Result values and each
 * slot pairs one test object with one result.
 */
public final class S1_L2__S1_S2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {
    /**
     * Each worker reads this once per pass and one worker replaces it at the end of every pass. It
     * is volatile so the other threads see the new instance on their next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_L2__S1_S2__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws java.lang.Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * One-shot thread for the API check that calls actor1 on the shared test object, passing the
     * shared result. The other three API-check classes differ only in which actor they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S2__S2__S2_Test t;
        S1_L2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor handed the result object; actors 2 to 4 take no arguments
            // here, and the same split appears in every stride loop below.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the join lets the test and result objects be collected
            // even while the thread object is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S2__S2__S2_Test t;
        S1_L2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S2__S2__S2_Test t;
        S1_L2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S2__S2__S2_Test t;
        S1_L2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, III_Result r) {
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
     * Runs one fresh test object through all four actors concurrently, then arbitrates and records
     * the single result. The first argument of each thread is null because these threads never
     * read it.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> result) throws java.lang.Throwable {
        S1_L2__S1_S2__S2__S2_Test test = new S1_L2__S1_S2__S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads are started before any join, so the actors can overlap in time instead
        // of running one after another.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        // Joins run in actor order, so when several actors fail, only the throwable of the
        // lowest-numbered one is rethrown. Threads not yet joined are left unpurged.
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // arbiter is called only after all four joins, so it sees every actor's effects on the
        // test and result objects.
        test.arbiter(r);
        // Each sanity-check outcome counts once in the caller's counter.
        result.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over all size slots and returns the difference
     * between the AllocProfileSupport readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken around the actor loop only, so thread construction and start-up
            // are excluded from the returned figure.
            long total = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            // size comes from the constructor and must not exceed the length of either array, or
            // the loop throws ArrayIndexOutOfBoundsException.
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
     * Same as the actor1 resource thread but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same pattern for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same pattern for actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - total;
        }

        private void evbelix_check_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator that config.adjustStrideCount drives with trial sizes. Each runWith adds allocated
     * bytes to results[0] and nanoseconds to results[1], so the values accumulate across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> result;

        public TestResourceEstimator(Counter<III_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Start time and allocation reading are taken before the arrays are built, so array
            // and object creation counts toward both totals.
            long start = java.lang.System.nanoTime();
            long allocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // A fresh test object and result per slot, so no slot carries state from an earlier
            // trial.
            S1_L2__S1_S2__S2__S2_Test[] ss = new S1_L2__S1_S2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L2__S1_S2__S2__S2_Test s = new S1_L2__S1_S2__S2__S2_Test();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All four threads share the same arrays and cover every slot, so each test object is
            // run by all four actors, as in a real pass.
            LongThread th0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread th1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread th3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            th0.start();
            th1.start();
            th2.start();
            th3.start();
            // An interrupted join skips that thread's result and purge, and the method carries on
            // with the next thread.
            try {
                th0.join();
                // Every thread's own allocation delta is added to results[0] on top of the
                // whole-method delta added at the end.
                results[0] += th0.result();
                th0.purge();
            } catch (InterruptedException ie) {
                // target of the interrupt?
            }
            try {
                th1.join();
                results[0] += th1.result();
                th1.purge();
            } catch (InterruptedException ie) {
                // target of the interrupt?
            }
            try {
                th2.join();
                results[0] += th2.result();
                th2.purge();
            } catch (InterruptedException ie) {
                // target of the interrupt?
            }
            try {
                th3.join();
                results[0] += th3.result();
                th3.purge();
            } catch (InterruptedException ie) {
                // target of the interrupt?
            }
            // arbiter runs for every slot only after all four threads have been joined or skipped.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Recording runs as a second loop, after all arbitration, into the counter given to
            // the estimator's constructor.
            for (int i = 0; i < size; i++) {
                result.record(rs[i], 1);
            }
            long end = java.lang.System.nanoTime();
            long alloce = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1,000 bytes at the start and 9,000 at the end add 8,000 to
            // results[0], on top of the per-thread figures already added.
            results[0] += (alloce - allocs);
            // Elapsed wall time covers setup, all four threads, arbitration and recording.
            results[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> result) throws java.lang.Throwable {
        // The estimator records into the same counter as the API check, so trial outcomes are
        // added to the sanity-check result.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> internalRun() {
        // One slot per stride position across all strides. For example, strideSize 3 and
        // strideCount 4 give 12 test/result pairs.
        S1_L2__S1_S2__S2__S2_Test[] ss = new S1_L2__S1_S2__S2__S2_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new S1_L2__S1_S2__S2__S2_Test();
            rs[c] = new III_Result();
        }
        // This null is passed to each worker; every consume call in the workers also passes null
        // for that argument.
        S1_L2__S1_S2__S2__S2_Test test = null;
        // The first sync is built with false, and four is the number of workers started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so the syncs the workers create in early passes copy
        // false.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues without that binding.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // Capacity four matches the four workers and the count given to WorkerSync.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));
        threads.add(new EvbelixThread_actor3(ss, rs, test));
        threads.add(new EvbelixThread_actor4(ss, rs, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        // With config.time zero or negative there is no sleep, so stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Setting this does not stop a pass in progress. It is copied into the next WorkerSync a
        // worker creates, and workers check sync.stopping only after a full pass.
        control.stopping = true;
        // The threads are returned still running and are not joined here.
        return threads;
    }

    /**
     * Final consume for worker tid: arbitrates and records its slice without resetting anything,
     * since no pass follows.
     */
    public static void evbelix_ni_consume_final(final org.openjdk.evbelix.util.Counter<III_Result> s, final S1_L2__S1_S2__S2__S2_Test[] ss, final III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t, int size, int tid) {
        // Splits size slots into four contiguous, non-overlapping slices. For size 10: tid 0 gets
        // [0,2), tid 1 [2,5), tid 2 [5,7), tid 3 [7,10), together covering every slot once.
        int from = (tid * size) / 4;
        int to = ((tid + 1) * size) / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            s.record(r, 1);
        }
    }

    /**
     * Consume for a pass that will be followed by another: arbitrates, records, then zeroes the
     * state so the next pass starts from zero.
     */
    public static void evbelix_consume_reinit(final org.openjdk.evbelix.util.Counter<III_Result> s, final S1_L2__S1_S2__S2__S2_Test[] ss, final III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t, int size, int tid) {
        int from = (tid * size) / 4;
        int to = ((tid + 1) * size) / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            S1_L2__S1_S2__S2__S2_Test test = ss[c];
            test.arbiter(r);
            // Zeroing happens after arbiter has read the test fields, so the recorded outcome is
            // unaffected.
            test.x1 = 0;
            test.x2 = 0;
            s.record(r, 1);
            // The result fields are cleared only after record, so the counter receives the values
            // arbiter produced for this pass.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner, not static, so it can read config, control and workerSync of the enclosing runner. It
     * runs actor1 and the slice with tid 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length allocated in internalRun.
            int size = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> s = new Counter<>();
            if (S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Worker 0 binds to entry 0 of the affinity map; the other workers use entries 1
                // to 3.
                AffinitySupport.bind(S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            do {
                // Captured once per pass, so every checkpoint and the stopping test in this pass
                // use the same instance even after another worker replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // For strideSize 3 and size 12 this runs strides [0,3), [3,6), [6,9), [9,12) and
                // waits at checkpoints 4, 8, 12 and 16.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target grows by four per stride, matching the worker count of four
                    // passed to the WorkerSync constructor.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Everyone has reached the end, do the consumption/reconciliation
                if (sync.stopping) {
                    // tid 0 handles only the first quarter of the slots; the other workers consume
                    // the rest with their own tid.
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(s, ss, rs, null, size, 0);
                    break;
                } else {
                    // Resetting is done only when another pass will follow, so the final pass
                    // keeps its values.
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(s, ss, rs, null, size, 0);
                }
                // Only the worker for which tryStartUpdate returns true builds the replacement. It
                // copies control.stopping into the new sync, so a stop set by internalRun shows up
                // as sync.stopping in a later pass.
                if (sync.tryStartUpdate()) {
                    // The worker preparing the new sync gets to create the new instance
                    S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_L2__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, including the one that built the
                // new instance.
                sync.postUpdate();
            } while(true);
            // Reached only through the break, after the final consume, so the counter holds every
            // pass's recorded outcomes for this worker's slices.
            return s;
        }

        private void evbelix_stride_actor1(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Each slot's result object is passed to actor1, the only actor that takes one.
            for (int c = from; c < to; c++) {
                S1_L2__S1_S2__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same loop as the actor1 worker, but runs actor2, binds to affinity entry 1 and consumes the
     * slice for tid 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> s = new Counter<>();
            if (S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            do {
                // Read once per pass for the same reason as in the actor1 worker.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Everyone has reached the end, do the consumption/reconciliation
                if (sync.stopping) {
                    // tid 1 handles the second quarter of the slots.
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(s, ss, rs, null, size, 1);
                    break;
                } else {
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(s, ss, rs, null, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    // The worker preparing the new sync gets to create the new instance
                    S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_L2__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
            return s;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // actor2 takes no result, so rs is not read in this loop.
            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
     * Same loop as the other workers, but runs actor3, binds to affinity entry 2 and consumes the
     * slice for tid 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> s = new Counter<>();
            if (S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            do {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Everyone has reached the end, do the consumption/reconciliation
                if (sync.stopping) {
                    // tid 2 handles the third quarter of the slots.
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(s, ss, rs, null, size, 2);
                    break;
                } else {
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(s, ss, rs, null, size, 2);
                }
                if (sync.tryStartUpdate()) {
                    // The worker preparing the new sync gets to create the new instance
                    S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_L2__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
            return s;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Same loop as the other workers, but runs actor4, binds to affinity entry 3 and consumes the
     * last slice, tid 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> s = new Counter<>();
            if (S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            do {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Everyone has reached the end, do the consumption/reconciliation
                if (sync.stopping) {
                    // tid 3 takes the upper slice, which ends at size itself, so the final slots
                    // are always covered.
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(s, ss, rs, null, size, 3);
                    break;
                } else {
                    S1_L2__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(s, ss, rs, null, size, 3);
                }
                if (sync.tryStartUpdate()) {
                    // The worker preparing the new sync gets to create the new instance
                    S1_L2__S1_S2__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_L2__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
            return s;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Walks only the given stride; checkpoints are awaited between strides, in the caller.
            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
