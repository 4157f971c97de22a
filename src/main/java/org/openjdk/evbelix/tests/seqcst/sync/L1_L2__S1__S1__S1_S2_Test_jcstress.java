/*
 * Drives a four-actor concurrency test in which each of four threads repeatedly calls one actor
 * method on shared arrays of test objects and result holders, after which arbiter fills each
 * result and a Counter tallies the outcomes. sanityCheck first runs every actor once on a single
 * instance, then hands a resource estimator to the config so it can size strides. internalRun
 * allocates strideSize * strideCount slots, starts the four CounterThreads, sleeps for config.time
 * milliseconds and raises control.stopping. Workers share the volatile workerSync, one of them
 * republishes it after each pass, and the stopping flag it copies from control.stopping tells
 * every worker when to finish.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * The worker threads are inner classes that read config, control and workerSync from this runner,
 * while the check threads are static and get everything through their constructor arguments.
 */
public final class L1_L2__S1__S1__S1_S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced after every pass by a worker whose tryStartUpdate call succeeds; it is volatile so
     * that the new instance written by one worker is visible to the others when they read it at
     * the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s with the shared result r; the caller reads throwable() after joining
     * to find out whether the call failed.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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
            // Drops the references so that the thread object, still held by the caller, no longer
            // keeps the test instance and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2, actor3 and actor4 are called without the result holder; only actor1 and
            // arbiter receive it.
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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
     * Uses one fresh test object and one result for all four threads, so each actor method is
     * exercised once against the same shared state before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S1_S2_Test t = new L1_L2__S1__S1__S1_S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread evbelix_thread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads are started before any join so that the actors may overlap.
        evbelix_thread_actor1.start();
        evbelix_thread_actor2.start();
        evbelix_thread_actor3.start();
        evbelix_thread_actor4.start();

        // Joins
        evbelix_thread_actor1.join();
        // Threads are joined in order; the first failure found is rethrown at once, and the
        // threads after it are then neither joined nor purged.
        if (evbelix_thread_actor1.throwable() != null) {
            throw evbelix_thread_actor1.throwable();
        }
        evbelix_thread_actor1.purge();
        evbelix_thread_actor2.join();
        if (evbelix_thread_actor2.throwable() != null) {
            throw evbelix_thread_actor2.throwable();
        }
        evbelix_thread_actor2.purge();
        evbelix_thread_actor3.join();
        if (evbelix_thread_actor3.throwable() != null) {
            throw evbelix_thread_actor3.throwable();
        }
        evbelix_thread_actor3.purge();
        evbelix_thread_actor4.join();
        if (evbelix_thread_actor4.throwable() != null) {
            throw evbelix_thread_actor4.throwable();
        }
        evbelix_thread_actor4.purge();

        // arbiter runs only after all four joins have returned, so it sees every actor's writes;
        // the single outcome is recorded with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first sz slots in one go and returns the change in getAllocatedBytes
     * measured around that loop, which runWith adds into res[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // sz holds no reference, so only the arrays are cleared.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, but each slot's actor2 is called without its
     * result holder.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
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
     * Same shape as the actor1 resource thread, calling actor3 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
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
     * Same shape as the actor1 resource thread, calling actor4 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith with an iteration count; runWith
     * builds that many fresh objects, runs the four actors over all of them in parallel,
     * arbitrates and records, and reports the cost into res.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] res) {
            // a1 and a2 are taken before the arrays and objects are allocated, so that setup is
            // part of the measured time and bytes.
            long a1 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];
            for (int c = 0; c < iters; c++) {
                L1_L2__S1__S1__S1_S2_Test s = new L1_L2__S1__S1__S1_S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }


            // All four threads get the same arrays and the same length, so every slot is touched
            // by all four actors.
            LongThread evbelix_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread evbelix_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread evbelix_ResourceCheck_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread evbelix_ResourceCheck_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            evbelix_ResourceCheck_actor1.start();
            evbelix_ResourceCheck_actor2.start();
            evbelix_ResourceCheck_actor3.start();
            evbelix_ResourceCheck_actor4.start();
            // An interrupted join skips that thread's allocation figure and its purge, and the
            // next thread is still joined.
            try {
                evbelix_ResourceCheck_actor1.join();
                res[0] += evbelix_ResourceCheck_actor1.result();
                evbelix_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix_ResourceCheck_actor2.join();
                res[0] += evbelix_ResourceCheck_actor2.result();
                evbelix_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix_ResourceCheck_actor3.join();
                res[0] += evbelix_ResourceCheck_actor3.result();
                evbelix_ResourceCheck_actor3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix_ResourceCheck_actor4.join();
                res[0] += evbelix_ResourceCheck_actor4.result();
                evbelix_ResourceCheck_actor4.purge();
            } catch (InterruptedException e) {
                // ignore
            }


            // Arbitration runs only after every join, and then each result is recorded once, so
            // the counter receives iters outcomes per call, for example three entries when iters
            // is 3.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            // res[0] also gets this thread's own delta from a2 to b2 on top of the worker figures,
            // and res[1] gets the elapsed wall time in nanoseconds; both use += so the caller can
            // accumulate over several calls.
            long b1 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            res[0] += (b2 - a2);
            res[1] += (b1 - a1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check, so its outcomes are
        // tallied as well.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slot count, for example strideSize 100 and strideCount 5 give 500 test objects and
        // 500 results, all shared by the four workers.
        int stride = config.strideSize * config.strideCount;

        L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L2__S1__S1__S1_S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync is built with stopping false, so every worker completes at least
        // one pass ending in consume_reinit before it can see a stop; the 4 equals the number of
        // worker threads and the checkpoint step.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that any WorkerSync published during this run copies
        // false until the sleep below ends.
        control.stopping = false;

        // Bind to CPU if local affinity is requested
        if (config.localAffinity) {
            // Binding failures are ignored and the run continues without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // The position of each worker in this list matches the thread number 0 to 3 that it passes
        // to the consume methods and uses for its affinity slot.
        ArrayList<CounterThread<IIII_Result>> evbelix_threads = new ArrayList<>(4);
        evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor3(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : evbelix_threads) {
            t.start();
        }

        // With a time of 0 or less the stop flag is raised right away; an interrupted sleep also
        // ends the window early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers do not read this flag directly; it reaches them only when a worker copies it
        // into the next WorkerSync, so they run at least one more pass after this point.
        control.stopping = true;

        // Returns without joining; the caller collects each thread's Counter.
        return evbelix_threads;
    }

    /**
     * Final drain for one thread's share: results in its quarter are arbitrated and recorded but
     * not reset, because no later pass reuses them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> c, L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s, int stride, int thread) {
        // Integer division splits the slots into four contiguous, non-overlapping ranges; with
        // stride 10, thread 0 gets 0..1, thread 1 gets 2..4, thread 2 gets 5..6 and thread 3 gets
        // 7..9.
        int from = stride * thread / 4;
        int to = stride * (thread + 1) / 4;
        for (int off = from; off < to; off++) {
            IIII_Result r = rs[off];
            L1_L2__S1__S1__S1_S2_Test t = ss[off];
            t.arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but after recording each slot it zeroes the test
     * object's x1 and x2 and the result's r1 through r4, so the next pass starts every reused slot
     * from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> c, L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s, int stride, int thread) {

        int from = stride * thread / 4;
        int to = stride * (thread + 1) / 4;
        for (int off = from; off < to; off++) {
            IIII_Result r = rs[off];
            L1_L2__S1__S1__S1_S2_Test t = ss[off];
            // arbiter runs before the reset so it sees the values from the pass just finished, and
            // record comes before the result is zeroed so the counted outcome is the arbitrated
            // one.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }


    /**
     * Worker for actor1, bound to localAffinityMap[0] and consuming quarter 0; the other three
     * workers differ only in the actor they call and their index.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Each pass covers all stride slots in chunks of strideSize; with strideCount 3 there
            // are three chunks and three awaitCheckpoint calls per pass.
            int stride = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Arrive to the iteration start
                WorkerSync s = workerSync;
                // Read once per pass so that the whole pass, including the stopping test and the
                // update handshake, uses one WorkerSync instance even if another worker publishes
                // a new one meanwhile.
                int evbelix_checkpoint_actor1 = 0;

                // Run the actor1s...
                for (int off = 0; off < stride; off += threadStride) {
                    int to = off + threadStride;
                    evbelix_stride_actor1(off, to);

                    // Check under the checkpoint
                    evbelix_checkpoint_actor1 += 4;
                    // The argument grows by 4 per chunk, the same count given to the WorkerSync
                    // constructor; for three chunks the values are 4, 8 and 12.
                    s.awaitCheckpoint(evbelix_checkpoint_actor1);
                }

                // Stopping due to emergency?
                if (s.stopping) {
                    // Do the final update and escape
                    evbelix_ni_consume_final(c, ss, rs, test, stride, 0);
                    // Returns the counter holding every outcome this worker consumed across all of
                    // its passes.
                    return c;
                }
                // Do the expensive updates in non-interference mode
                evbelix_consume_reinit(c, ss, rs, test, stride, 0);

                // Ready to restart the iteration, use this thread
                // to publish the new WorkerSync.
                if (s.tryStartUpdate()) {
                    // This changes the "sync", allowing other actor1 to pick up this read.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, publisher or not, after its own consume step.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on the slots from __from up to but not including __to, passing each slot its
         * own result holder.
         */
        private void evbelix_stride_actor1(int __from, int __to) {
            L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int off = __from; off < __to; off++) {
                L1_L2__S1__S1__S1_S2_Test s = ss[off];
                IIII_Result r = rs[off];

                int evbelix_trap_actor1 = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2 with thread index 1; actor2 takes no result holder, so rs is read only by
     * the consume calls.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity slot 1, matching this worker's position in the list built by
                // internalRun.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Arrive to the iteration start
                WorkerSync s = workerSync;
                int evbelix_checkpoint_actor1 = 0;

                // Run the actor2s...
                for (int off = 0; off < stride; off += threadStride) {
                    int to = off + threadStride;
                    evbelix_stride_actor2(off, to);

                    // Check under the checkpoint
                    evbelix_checkpoint_actor1 += 4;
                    s.awaitCheckpoint(evbelix_checkpoint_actor1);
                }

                // Stopping due to emergency?
                if (s.stopping) {
                    // Do the final update and escape
                    evbelix_ni_consume_final(c, ss, rs, test, stride, 1);
                    return c;
                }
                // Do the expensive updates in non-interference mode
                evbelix_consume_reinit(c, ss, rs, test, stride, 1);

                // Ready to restart the iteration, use this thread
                // to publish the new WorkerSync.
                if (s.tryStartUpdate()) {
                    // This changes the "sync", allowing other actor2 to pick up this read.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int __from, int __to) {
            L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int off = __from; off < __to; off++) {
                L1_L2__S1__S1__S1_S2_Test s = ss[off];

                // Only the test object is needed here, since actor2 is called without a result.
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3 with thread index 2, built the same way as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity slot 2, matching this worker's position in the list built by
                // internalRun.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Arrive to the iteration start
                WorkerSync s = workerSync;
                int evbelix_checkpoint_actor1 = 0;

                // Run the actor3s...
                for (int off = 0; off < stride; off += threadStride) {
                    int to = off + threadStride;
                    evbelix_stride_actor3(off, to);

                    // Check under the checkpoint
                    evbelix_checkpoint_actor1 += 4;
                    s.awaitCheckpoint(evbelix_checkpoint_actor1);
                }

                // Stopping due to emergency?
                if (s.stopping) {
                    // Do the final update and escape
                    evbelix_ni_consume_final(c, ss, rs, test, stride, 2);
                    return c;
                }
                // Do the expensive updates in non-interference mode
                evbelix_consume_reinit(c, ss, rs, test, stride, 2);

                // Ready to restart the iteration, use this thread
                // to publish the new WorkerSync.
                if (s.tryStartUpdate()) {
                    // This changes the "sync", allowing other actor3 to pick up this read.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int __from, int __to) {
            L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int off = __from; off < __to; off++) {
                L1_L2__S1__S1__S1_S2_Test s = ss[off];

                // actor3 is called without a result holder, like actor2 and actor4.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor4 with thread index 3, the last entry in the list built by internalRun.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity slot 3, so localAffinityMap needs at least four entries when local
                // affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Arrive to the iteration start
                WorkerSync s = workerSync;
                int evbelix_checkpoint_actor1 = 0;

                // Run the actor4s...
                for (int off = 0; off < stride; off += threadStride) {
                    int to = off + threadStride;
                    evbelix_stride_actor4(off, to);

                    // Check under the checkpoint
                    evbelix_checkpoint_actor1 += 4;
                    s.awaitCheckpoint(evbelix_checkpoint_actor1);
                }

                // Stopping due to emergency?
                if (s.stopping) {
                    // Do the final update and escape
                    evbelix_ni_consume_final(c, ss, rs, test, stride, 3);
                    return c;
                }
                // Do the expensive updates in non-interference mode
                evbelix_consume_reinit(c, ss, rs, test, stride, 3);

                // Ready to restart the iteration, use this thread
                // to publish the new WorkerSync.
                if (s.tryStartUpdate()) {
                    // This changes the "sync", allowing other actor4 to pick up this read.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int __from, int __to) {
            L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int off = __from; off < __to; off++) {
                L1_L2__S1__S1__S1_S2_Test s = ss[off];

                // actor4 is called without a result holder; its writes reach the result only
                // through arbiter in the consume step.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
