/*
 * Drives the three-actor test through a harness. A sanity phase first runs each actor once on its
 * own thread, then runs timed batches that record elapsed time and allocated bytes through a
 * resource estimator. The main run allocates strideSize * strideCount test and result instances
 * and starts three worker threads that sweep them stride by stride, meeting at WorkerSync
 * checkpoints. Each worker then judges and resets its third of the instances, and one worker
 * replaces the shared WorkerSync for the next round. Setting control.stopping after the configured
 * time makes the next WorkerSync report stopping, so each worker runs one last round, tallies its
 * third without resetting, and returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_S2_S3__L3_S2__S1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Read fresh at the top of every worker round. It is replaced by whichever worker wins
     * tryStartUpdate, and being volatile lets the other workers see the new instance on their next
     * round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L3_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor surfaces as a thrown Throwable before the
     * resource estimate is made.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> totals) throws Throwable {
        evbelix_sanityCheck_API(totals);
        evbelix_sanityCheck_Resource(totals);
    }

    /**
     * Runs actor1 once on s with result r. Failures are kept by VoidThread and re-thrown by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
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
         * Drops the references so the finished thread object no longer keeps the test instance and
         * result reachable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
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
    /**
     * All three threads share one test instance and one result object, matching a single trial of
     * the main run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> totals) throws Throwable {
        L1_S2_S3__L3_S2__S1_Test sThis = new L1_S2_S3__L3_S2__S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, sThis, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, sThis, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, sThis, r);
        // All three threads start before any join, so the actors can overlap. The joins then check
        // each thread's throwable in the order actor1, actor2, actor3 and re-throw the first one
        // found.
        t_actor1.start();t_actor2.start();t_actor3.start();
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        // Runs only after all three joins, so the arbiter sees every actor's stores; the single
        // outcome goes into totals.
        sThis.arbiter(r);
        totals.record(r, 1);
    }

    /**
     * Runs actor1 over a whole batch and returns the bytes allocated on this thread during the
     * loop: the allocation counter after the loop minus the counter before it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long curr = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long check = AllocProfileSupport.getAllocatedBytes();
            return check - curr;
        }

        private void evbelix_check_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int a = 0; a < size; a++) {
                ss[a].actor1(rs[a]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long curr = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long check = AllocProfileSupport.getAllocatedBytes();
            return check - curr;
        }

        private void evbelix_check_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int a = 0; a < size; a++) {
                ss[a].actor2(rs[a]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long curr = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long check = AllocProfileSupport.getAllocatedBytes();
            return check - curr;
        }

        private void evbelix_check_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int a = 0; a < size; a++) {
                ss[a].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }
    /**
     * Lets the stride configuration measure a batch. Every outcome it produces is still recorded
     * into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into costs[0] the allocated bytes and into costs[1] the elapsed nanoseconds.
         * The byte figure has two parts: the per-thread values returned by the three actor
         * threads, plus this thread's own delta, which covers the array setup and judging.
         */
        @Override
        public void runWith(int batchSize, long[] costs) {
            long time = System.nanoTime();
            long curr = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L3_S2__S1_Test[] ss = new L1_S2_S3__L3_S2__S1_Test[batchSize];
            LLLLL_Result[] rs = new LLLLL_Result[batchSize];
            // All instances are built before any actor thread starts, so the measured actor loops
            // do no setup of their own.
            for (int a = 0; a < batchSize; a++) {
                L1_S2_S3__L3_S2__S1_Test sThis = new L1_S2_S3__L3_S2__S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[a] = sThis;
                rs[a] = r;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped.
            try {
                t_actor1.join();
                costs[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
            }
            ;
            try {
                t_actor2.join();
                costs[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
            }
            ;
            try {
                t_actor3.join();
                costs[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
            }
            ;
            // Judging starts only after every join, so each arbiter call reads final values; the
            // outcomes are recorded in a separate pass.
            for (int a = 0; a < batchSize; a++) {
                ss[a].arbiter(rs[a]);
            }
            for (int a = 0; a < batchSize; a++) {
                counter.record(rs[a], 1);
            }
            long timeEstimate = System.nanoTime();
            long currEstimate = AllocProfileSupport.getAllocatedBytes();
            costs[0] += (currEstimate - curr);
            costs[1] += (timeEstimate - time);
        }

    }
    /**
     * Passes an estimator bound to totals to config.adjustStrideCount, so any batches the config
     * runs also add to the sanity totals.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> totals) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(totals));
    }

    /**
     * Starts the workers and returns them still running; the caller collects their counters. Each
     * worker uses the same ss and rs arrays, indexed identically, so index a is one trial shared
     * by all three actors.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int threadCount = 3;
        // For example, strideSize 100 and strideCount 5 give 500 instances, which each worker
        // sweeps in 5 strides of 100.
        int size = config.strideSize * config.strideCount;
        L1_S2_S3__L3_S2__S1_Test[] ss = new L1_S2_S3__L3_S2__S1_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int a = 0; a < size; a++) {
            ss[a] = new L1_S2_S3__L3_S2__S1_Test();
            rs[a] = new LLLLL_Result();
        }

        // Created before the threads start so every worker's first read finds it. It begins with
        // stopping false, so at least one full round runs before any worker can see stopping.
        workerSync = new WorkerSync(false, threadCount, config.spinLoopStyle);
        control.stopping = false;

        // If binding this thread fails, the exception is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
            ;
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(threadCount);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLLL_Result> t : threads) t.start();
        // If time is zero or negative, the workers are not given extra time: stopping is set right
        // after they start, so the WorkerSync made at the end of the first round already reports
        // stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync they
        // create, so the round already running still ends with consume_reinit, and only the
        // following round takes the final path.
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records this worker's share without resetting fields, since no later round reuses
     * them. The share is [size*index/3, size*(index+1)/3). With size 10 this gives [0,3), [3,6)
     * and [6,10), so the three shares cover every index once even when size is not a multiple of
     * 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> totals, L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, L1_S2_S3__L3_S2__S1_Test s, int size, int index) {
        int threadCount = 3;
        int range0 = (size * index) / threadCount;
        int range1 = (size * (index + 1)) / threadCount;
        for (int a = range0; a < range1; a++) {
            LLLLL_Result r = rs[a];
            ss[a].arbiter(r);
            totals.record(r, 1);
        }
    }

    /**
     * Uses the same index split as evbelix_ni_consume_final, but after judging each trial it
     * restores the fields to the null state a new instance has.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> totals, L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, L1_S2_S3__L3_S2__S1_Test s, int size, int index) {
        int threadCount = 3;
        int range0 = (size * index) / threadCount;
        int range1 = (size * (index + 1)) / threadCount;
        for (int a = range0; a < range1; a++) {
            LLLLL_Result r = rs[a];
            L1_S2_S3__L3_S2__S1_Test sThis = ss[a];
            sThis.arbiter(r);
            // The test fields are cleared only after arbiter has read them. The result fields are
            // cleared only after record, so the recorded outcome holds the values read.
            sThis.x1 = null;
            sThis.x2 = null;
            sThis.x3 = null;
            totals.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner. It owns
     * index 0 of the affinity map and the first third of the consume ranges.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, L1_S2_S3__L3_S2__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds. Each round sweeps all strides and then either ends (stopping) or resets
         * this worker's third and moves all workers to a new WorkerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            // Pins this worker to slot 0 of the affinity map; the other two workers use slots 1
            // and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement made by another worker
                // mid-round does not affect this round's checkpoints.
                WorkerSync l_workerSync = L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync;

                int ctr = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    // The count rises by 3, the thread count, per stride, so all three workers
                    // pass the same value at the same stride: 3 after the first stride, 6 after
                    // the second, and so on.
                    ctr += 3;
                    l_workerSync.awaitCheckpoint(ctr);
                }

                // The stopping value was fixed when this WorkerSync was created, so all three
                // workers take the same branch in the same round.
                if (l_workerSync.stopping) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                }

                // Every worker resets only its own third, so the next round starts with every
                // trial back at null fields.
                L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                // Only one worker's tryStartUpdate succeeds and publishes the new WorkerSync;
                // postUpdate on the old instance is then called by every worker.
                if (l_workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                l_workerSync.postUpdate();
            }
        }
        /**
         * Runs actor1 on trials c1 up to c2 - 1. The loop in evbelix_iteration_actor1 advances c
         * by stride, so strides never overlap.
         */
        private void evbelix_stride_actor1(int c1, int c2) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int a = c1; a < c2; a++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[a];
                LLLLL_Result r = rs[a];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor2, binds to affinity slot 1
     * and consumes the middle third (index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, L1_S2_S3__L3_S2__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync l_workerSync = L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync;

                int ctr = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    ctr += 3;
                    l_workerSync.awaitCheckpoint(ctr);
                }

                if (l_workerSync.stopping) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                }

                L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                if (l_workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                l_workerSync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int c1, int c2) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int a = c1; a < c2; a++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[a];
                LLLLL_Result r = rs[a];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor3, binds to affinity slot 2
     * and consumes the last third (index 2), which takes any remainder.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_S2_S3__L3_S2__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, L1_S2_S3__L3_S2__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync l_workerSync = L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync;

                int ctr = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    ctr += 3;
                    l_workerSync.awaitCheckpoint(ctr);
                }

                if (l_workerSync.stopping) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                }

                L1_S2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                if (l_workerSync.tryStartUpdate()) {
                    L1_S2_S3__L3_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                l_workerSync.postUpdate();
            }
        }
        /**
         * actor3 takes no result object, so only the test instances are touched here.
         */
        private void evbelix_stride_actor3(int c1, int c2) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int a = c1; a < c2; a++) {
                ss[a].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
