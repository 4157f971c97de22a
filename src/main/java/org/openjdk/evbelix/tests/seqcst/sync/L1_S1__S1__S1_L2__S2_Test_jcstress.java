/*
 * Drives a four-thread concurrency test over L1_S1__S1__S1_L2__S2_Test, whose actor1 to actor4
 * methods run against shared instances and whose arbiter completes each IIII_Result before it is
 * counted. sanityCheck first runs every actor once on a single instance, then hands a resource
 * estimator to the config. internalRun allocates strideSize * strideCount test/result pairs,
 * starts one counter thread per actor and raises control.stopping after config.time milliseconds.
 * Each worker walks the whole array stride by stride, calling awaitCheckpoint on a WorkerSync,
 * then arbitrates, records and resets its own quarter of the slots before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The actor threads are non-static inner classes because they read config, control and workerSync
 * from this instance; the check threads get everything through constructor arguments and are
 * static.
 */
public final class L1_S1__S1__S1_L2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current pass, built in internalRun for four parties. Each worker reads it
     * once per pass into a local, and the one worker whose tryStartUpdate succeeds replaces it;
     * volatile so the other workers see the replacement at the start of their next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws ends sanityCheck before any stride
        // count is adjusted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        final L1_S1__S1__S1_L2__S2_Test t = new L1_S1__S1__S1_L2__S2_Test();
        final IIII_Result r = new IIII_Result();
        // The constructor order is (t, s, r), so null fills t and the single test instance becomes
        // s, which is the object each check thread's internalRun calls.
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four start before any join, so the actors can overlap on the one instance; this
        // single pass yields one result.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins go in actor order; the first stored throwable found is rethrown, and any later
        // threads are then left unjoined and unpurged.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // arbiter runs only after all four joins, so every actor has finished with r; the result
        // is recorded once.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Measures one batch of granularity instances. results[0] gathers allocation figures and
     * results[1] elapsed nanoseconds, both added to whatever the caller passed in, so repeated
     * calls on the same array accumulate.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int granularity, long[] results) {
            // Timing and the allocation reading start before the arrays are built, so the setup
            // below is part of both measurements.
            long t0 = System.nanoTime();
            long a0 = AllocProfileSupport.getAllocatedBytes();
            // Slot i pairs t[i] with r[i]; all four check threads share both arrays and walk them
            // in the same index order.
            L1_S1__S1__S1_L2__S2_Test[] t = new L1_S1__S1__S1_L2__S2_Test[granularity];
            IIII_Result[] r = new IIII_Result[granularity];
            for (int i = 0; i < granularity; i++) {
                L1_S1__S1__S1_L2__S2_Test tLocal = new L1_S1__S1__S1_L2__S2_Test();
                IIII_Result rLocal = new IIII_Result();
                r[i] = rLocal;
                t[i] = tLocal;
            }
            // Each check thread runs its actor over all granularity instances and returns the
            // difference in getAllocatedBytes taken around that loop.
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(t, r, granularity);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(t, r, granularity);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(t, r, granularity);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(t, r, granularity);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // An interrupted join is swallowed: that thread's figure is not added, it is not
            // purged, and the next join goes ahead.
            try {
                a1.join();
            results[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a2.join();
            results[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a3.join();
            results[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a4.join();
            results[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration starts only after the four joins, and recording only after every slot
            // has been arbitrated.
            for (int i = 0; i < granularity; i++) {
                t[i].arbiter(r[i]);
            }
            for (int i = 0; i < granularity; i++) {
                counter.record(r[i], 1L);
            }
            // The closing readings span setup, the threads, arbitration and recording; this
            // whole-batch allocation difference is added to results[0] on top of the per-thread
            // figures already there.
            long t1 = System.nanoTime();
            long a1b = AllocProfileSupport.getAllocatedBytes();
            results[0] += a1b - a0;
            results[1] += t1 - t0;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
            // config.adjustStrideCount receives the estimator; what stride count results is
            // decided there.
            config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // One test/result pair per slot across all strides; e.g. strideSize 100 and strideCount 3
        // gives 300 pairs, shared by all four workers.
        int len = config.strideSize * config.strideCount;
        L1_S1__S1__S1_L2__S2_Test[] t = new L1_S1__S1__S1_L2__S2_Test[len];
        IIII_Result[] r = new IIII_Result[len];
        for (int c = 0; c < len; c++) {
            t[c] = new L1_S1__S1__S1_L2__S2_Test();
            r[c] = new IIII_Result();
        }
        // The first barrier, for four workers and not stopping, is published before any worker
        // starts, so each worker's first read of workerSync sees it.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; barriers built later by a worker copy this flag, which
        // is how the stop request reaches the pass loop.
        control.stopping = false;
        // Binding the calling thread is attempted and any Exception is ignored; each worker binds
        // itself separately from localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        // List position i holds the worker for actor i+1, which also consumes quarter id i of the
        // slots.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(t, r, null));
        threads.add(new EvbelixThread_actor2(t, r, null));
        threads.add(new EvbelixThread_actor3(t, r, null));
        threads.add(new EvbelixThread_actor4(t, r, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With time zero or less there is no sleep and stopping is set straight away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The threads are still running when returned; each ends on its own after a pass whose
        // barrier reports stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Worker for actor1; it passes each slot's own result object to the actor and consumes quarter
     * 0 of the slots.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        L1_S1__S1__S1_L2__S2_Test s;

        /**
         * internalRun passes null for s; t and r are the arrays shared with the other three
         * workers.
         */
        public EvbelixThread_actor1(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One pass runs actor1 over all iters slots in strides of syncStep, calling
         * awaitCheckpoint after each with a count rising by 4, the party count given to
         * WorkerSync. E.g. strideSize 100 and strideCount 3 gives strides [0,100), [100,200),
         * [200,300) and checkpoints 4, 8, 12.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            // iters and syncStep are read from config once when the method starts, not per pass;
            // since iters is strideSize * strideCount, the last stride ends exactly at iters.
            final int iters = config.strideSize * config.strideCount;
            final int syncStep = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int syncMax = 0;
            // This worker binds to entry 0 of localAffinityMap; the other workers use entries 1 to
            // 3.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // The barrier is read once per pass, so a replacement published during a pass
                // takes effect only from the next one.
                org.openjdk.evbelix.infra.runners.WorkerSync poll = workerSync;
                // The checkpoint count restarts at zero on every pass because each pass may use a
                // new barrier.
                syncMax = 0;
                for (int c = 0; c < iters; c += syncStep) {
                    evbelix_stride_actor1(c, c + syncStep);
                    syncMax += 4;
                    poll.awaitCheckpoint(syncMax);
                }
                // After a stopping pass the quarter is arbitrated and counted but not reset, and
                // the loop ends without touching workerSync again.
                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, t, r, null, iters, 0);
                    break;
                }
                // Otherwise the quarter is arbitrated, counted and zeroed, because the next pass
                // reuses the same arrays.
                evbelix_consume_reinit(cnt, t, r, null, iters, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next barrier, copying
                // the current control.stopping; every worker still calls postUpdate on the old
                // barrier.
                if (poll.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on slots start through stop - 1, each with the result object at the same
         * index.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            for (int c = start; c < stop; c++) {
                L1_S1__S1__S1_L2__S2_Test s_ = t[c];
                IIII_Result r_ = r[c];
                int evbelix_trap = r_.evbelix_trap;
                s_.actor1(r_);
            }
        }

        /**
         * Drops the array references once the thread is done, so this thread object no longer
         * keeps them reachable.
         */
        @Override
        public void purge() {
            t = null;
            r = null;
            s = null;
        }
    }

    /**
     * Same pass loop as actor1, with affinity entry 1 and consumption quarter id 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        L1_S1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor2(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            final int iters = config.strideSize * config.strideCount;
            final int syncStep = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int syncMax = 0;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync poll = workerSync;
                syncMax = 0;
                for (int c = 0; c < iters; c += syncStep) {
                    evbelix_stride_actor2(c, c + syncStep);
                    syncMax += 4;
                    poll.awaitCheckpoint(syncMax);
                }
                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, t, r, null, iters, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, t, r, null, iters, 1);
                if (poll.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
            return cnt;
        }

        /**
         * actor2 takes no result argument, so only the test array is read here.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            for (int c = start; c < stop; c++) {
                t[c].actor2();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            s = null;
        }
    }

    /**
     * Same pass loop as actor1, with affinity entry 2 and consumption quarter id 2; actor3 also
     * receives the slot's result object.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        L1_S1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor3(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            final int iters = config.strideSize * config.strideCount;
            final int syncStep = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int syncMax = 0;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync poll = workerSync;
                syncMax = 0;
                for (int c = 0; c < iters; c += syncStep) {
                    evbelix_stride_actor3(c, c + syncStep);
                    syncMax += 4;
                    poll.awaitCheckpoint(syncMax);
                }
                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, t, r, null, iters, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, t, r, null, iters, 2);
                if (poll.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int start, int stop) {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            for (int c = start; c < stop; c++) {
                L1_S1__S1__S1_L2__S2_Test s_ = t[c];
                IIII_Result r_ = r[c];
                int evbelix_trap = r_.evbelix_trap;
                s_.actor3(r_);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            s = null;
        }
    }

    /**
     * Same pass loop as actor1, with affinity entry 3 and consumption quarter id 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        L1_S1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor4(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, L1_S1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            IIII_Result[] r = this.r;
            final int iters = config.strideSize * config.strideCount;
            final int syncStep = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int syncMax = 0;
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync poll = workerSync;
                syncMax = 0;
                for (int c = 0; c < iters; c += syncStep) {
                    evbelix_stride_actor4(c, c + syncStep);
                    syncMax += 4;
                    poll.awaitCheckpoint(syncMax);
                }
                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, t, r, null, iters, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, t, r, null, iters, 3);
                if (poll.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
            return cnt;
        }

        /**
         * actor4 takes no result argument, so only the test array is read here.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_S1__S1__S1_L2__S2_Test[] t = this.t;
            for (int c = start; c < stop; c++) {
                t[c].actor4();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            s = null;
        }
    }

    /**
     * Runs actor1 once against the single instance and result used by the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor1 over all granularity instances and returns the change in getAllocatedBytes
     * across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        int granularity;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.t = t;
            this.r = r;
            this.granularity = granularity;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(t, r, granularity);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor1(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            for (int i = 0; i < granularity; i++) {
                t[i].actor1(r[i]);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the API check's single instance; no result is passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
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
     * Runs actor2 over every instance of the batch and returns the allocation difference around
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        int granularity;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.t = t;
            this.r = r;
            this.granularity = granularity;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(t, r, granularity);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            for (int i = 0; i < granularity; i++) {
                t[i].actor2();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Runs actor3 once on the API check's single instance, writing into its result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor3 over every instance of the batch with its matching result and returns the
     * allocation difference.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        int granularity;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.t = t;
            this.r = r;
            this.granularity = granularity;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(t, r, granularity);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor3(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            for (int i = 0; i < granularity; i++) {
                t[i].actor3(r[i]);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Runs actor4 once on the API check's single instance; no result is passed.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, IIII_Result r) {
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
     * Runs actor4 over every instance of the batch and returns the allocation difference around
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_L2__S2_Test[] t;
        IIII_Result[] r;
        int granularity;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.t = t;
            this.r = r;
            this.granularity = granularity;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(t, r, granularity);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor4(L1_S1__S1__S1_L2__S2_Test[] t, IIII_Result[] r, int granularity) {
            for (int i = 0; i < granularity; i++) {
                t[i].actor4();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Splits iters into four contiguous quarters by id and, for each slot in its quarter, calls
     * arbiter and records the result once. With iters 10 the bounds are id 0: [0,2), id 1: [2,5),
     * id 2: [5,7), id 3: [7,10), so every slot belongs to exactly one id. iters * 4 must fit in an
     * int for these bounds to hold.
     */
    public static void evbelix_ni_consume_final(
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt,
            L1_S1__S1__S1_L2__S2_Test[] t,
            IIII_Result[] r,
            L1_S1__S1__S1_L2__S2_Test s,
            int iters,
            int id) {
        int start = iters * id / 4;
        int end = iters * (id + 1) / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r_ = r[c];
            L1_S1__S1__S1_L2__S2_Test t_ = t[c];
            t_.arbiter(r_);
            cnt.record(r_, 1);
        }
    }

    /**
     * Uses the same quarter bounds as evbelix_ni_consume_final; after arbitration and recording it
     * zeroes the test's x1 and x2 and the result's r1 to r4, so the next pass starts each slot
     * from zeros.
     */
    public static void evbelix_consume_reinit(
            org.openjdk.evbelix.util.Counter<IIII_Result> cnt,
            L1_S1__S1__S1_L2__S2_Test[] t,
            IIII_Result[] r,
            L1_S1__S1__S1_L2__S2_Test s,
            int iters,
            int id) {
        int start = iters * id / 4;
        int end = iters * (id + 1) / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r_ = r[c];
            L1_S1__S1__S1_L2__S2_Test t_ = t[c];
            t_.arbiter(r_);
            // Clearing x1 and x2 lets the same test object serve the next pass without being
            // reallocated.
            t_.x1 = 0;
            t_.x2 = 0;
            cnt.record(r_, 1);
            // The result fields are cleared only after record, so recording always happens with
            // the values this pass produced.
            r_.r1 = 0;
            r_.r2 = 0;
            r_.r3 = 0;
            r_.r4 = 0;
        }
    }

}
