/*
 * Runs the synchronized three-actor state L1_S2_S3__L3_S2__S1_Test under a harness: each actor
 * gets its own thread, which walks shared arrays of test instances and results stride by stride,
 * passing checkpoints on a shared WorkerSync, then arbitrates and counts its third of the slots.
 * Before the real run, sanityCheck runs the actors once to surface exceptions, then hands the
 * config an estimator that measures allocation and time for trial groups. internalRun builds the
 * arrays, starts the three threads, sleeps for the configured time and raises the stop flag;
 * between passes the threads swap in fresh WorkerSync objects until the one they hold reports
 * stopping.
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
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2_S3__L3_S2__S1_Test_jcstress extends Runner<IIIII_Result> {

    public L1_S2_S3__L3_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by test code surfaces before any of the
     * estimator's trial runs.
     */
    @Override public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Wraps a single call of actor1 on instance s for the API check; purge nulls the references
     * once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, IIIII_Result r) {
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
     * Same as the actor1 wrapper, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, IIIII_Result r) {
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
     * actor3 takes no result, so internalRun never passes r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L3_S2__S1_Test t;
        L1_S2_S3__L3_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_S2__S1_Test t, L1_S2_S3__L3_S2__S1_Test s, IIIII_Result r) {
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
     * All three threads share one instance and one result, the shape of a single slot of a real
     * run, and the arbiter reads it only after the joins.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        L1_S2_S3__L3_S2__S1_Test s = new L1_S2_S3__L3_S2__S1_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = (VoidThread) new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = (VoidThread) new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = (VoidThread) new EvbelixThread_APICheck_actor3(null, s, r);
        // All three are started before any join so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();

        // Joins in order and rethrows the first recorded throwable; a throw here skips the later
        // joins, so a failure in t2 is only seen once t1 has joined cleanly.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // With the actors joined, the arbiter fills r3 to r5 and this one outcome is counted with
        // weight 1.
        s.arbiter(r);
        cnt.record(r,1);
    }

    /**
     * Runs actor1 over the first size slots and returns the bytes allocated during that loop,
     * taken as the difference of two getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            return (bytes2 - bytes1);
        }

        private void evbelix_check_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 variant, calling actor2 per slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            return (bytes2 - bytes1);
        }

        private void evbelix_check_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement again; actor3 needs no result, so its loop reads only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            return (bytes2 - bytes1);
        }

        private void evbelix_check_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try a group of a given size: it fills fresh arrays, runs the
     * three resource-check threads over them, arbitrates and records every slot into the shared
     * counter, and adds its measurements to the estimate array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> cnt;

        public TestResourceEstimator(Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * estimate[0] gains the three threads' byte deltas plus the delta around the whole call,
         * and estimate[1] gains the elapsed nanoseconds. For size 0 the arrays are empty, every
         * loop is skipped and only the outer deltas are added.
         */
        @Override
        public void runWith(int size, long[] estimate) {
            long before = System.nanoTime();
            long bytes1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The setup allocations fall inside the outer byte and time window, so they count
            // toward the estimate.
            L1_S2_S3__L3_S2__S1_Test[] ss = new L1_S2_S3__L3_S2__S1_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_S3__L3_S2__S1_Test s = new L1_S2_S3__L3_S2__S1_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread flowThr1 = (LongThread) new EvbelixThread_ResourceCheck_actor1(ss,rs,size);
            LongThread flowThr2 = (LongThread) new EvbelixThread_ResourceCheck_actor2(ss,rs,size);
            LongThread flowThr3 = (LongThread) new EvbelixThread_ResourceCheck_actor3(ss,rs,size);
            flowThr1.start();
            flowThr2.start();
            flowThr3.start();

            // An interrupted join skips that thread's bytes and its purge; the next join is still
            // attempted.
            try {
                flowThr1.join();
                estimate[0] += flowThr1.result();
                flowThr1.purge();
            } catch (InterruptedException e) {}
            try {
                flowThr2.join();
                estimate[0] += flowThr2.result();
                flowThr2.purge();
            } catch (InterruptedException e) {}
            try {
                flowThr3.join();
                estimate[0] += flowThr3.result();
                flowThr3.purge();
            } catch (InterruptedException e) {}

            // Arbitration starts only after the three join attempts, and recording follows in a
            // separate pass over the slots.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
            long after = System.nanoTime();
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            estimate[0] += (bytes2 - bytes1);
            estimate[1] += (after - before);
        }
    }

    /**
     * The estimator shares cnt, so any outcome recorded by runWith lands in the same counter as
     * the API check's.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Returns as soon as the stop flag is raised, without joining, so the threads may still be
     * completing a pass when the list comes back.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every actor walks the whole group: strideSize 5 and strideCount 4 give 20 slots, covered
        // as 4 strides of 5 with checkpoint values 3, 6, 9 and 12.
        int groupSize = this.config.strideSize * this.config.strideCount;

        // Prepare groupSize test instances:
        L1_S2_S3__L3_S2__S1_Test[] ss = new L1_S2_S3__L3_S2__S1_Test[groupSize];
        IIIII_Result[] rs = new IIIII_Result[groupSize];
        for (int c = 0; c < groupSize; c++) {
            ss[c] = new L1_S2_S3__L3_S2__S1_Test();
            rs[c] = new IIIII_Result();
        }

        // Published before the threads start, since each thread reads workerSync at the top of
        // every pass; this first one is built with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared here, before any thread can build a replacement WorkerSync from it.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are ignored, so the run proceeds unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIIII_Result>> flowThreads = new ArrayList<CounterThread<IIIII_Result>>(3);
        flowThreads.add(new EvbelixThread_actor1(ss, rs, null));
        flowThreads.add(new EvbelixThread_actor2(ss, rs, null));
        flowThreads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : flowThreads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing.
            }
        }

        // Threads read this only when a replacement WorkerSync is built from it, so they stop at
        // the end of a later pass, never mid-stride.
        control.stopping = true;

        return flowThreads;
    }

    /**
     * Shared by the three actor threads; volatile so a replacement published by one thread is seen
     * by the others when they reread it at the start of a pass.
     */
    volatile WorkerSync workerSync;

    /**
     * Final consumer: arbitrates and records this thread's third of the slots without resetting
     * them, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S2__S1_Test lastState, int groupSize, int tid) {
        // Integer division makes the three ranges touch and cover every slot even when groupSize
        // is not a multiple of 3; for 10 slots, tid 0, 1 and 2 get [0,3), [3,6) and [6,10).
        final int threadStart = tid * groupSize / 3;
        final int threadEnd = (tid + 1) * groupSize / 3;

        for (int c = threadStart; c < threadEnd; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Between passes each thread arbitrates, records and resets its own third of the slots, so
     * together the three threads prepare the whole group for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S2__S1_Test lastState, int groupSize, int tid) {
        final int threadStart = tid * groupSize / 3;
        final int threadEnd = (tid + 1) * groupSize / 3;

        for (int c = threadStart; c < threadEnd; c++) {
            IIIII_Result r = rs[c];
            L1_S2_S3__L3_S2__S1_Test s = ss[c];
            s.arbiter(r);
            // The fields go back to 0, the values a new instance starts with, so each pass begins
            // from the initial state the outcomes assume.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            cnt.record(r, 1);
            // The result is zeroed only after cnt.record has been called with it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test lastState;

        public EvbelixThread_actor1(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S2__S1_Test lastState) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.lastState = lastState;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 over the whole group stride by stride, then consumes slot third 0,
         * and either returns the counter or starts another pass.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int groupSize = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            // Matches the 3 passed to every WorkerSync constructor; after stride k the value
            // handed over is 3k.
            int checkpointStep = 3;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass into a local, so this pass keeps using the same WorkerSync
                // even after a replacement is published.
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int step = 0; step < groupSize; step += stepSize) {
                    evbelix_stride_actor1(step, step + stepSize);
                    checkpoint += checkpointStep;
                    s.awaitCheckpoint(checkpoint);
                }
                // Leaves the loop once this pass's WorkerSync reports stopping; the final consume
                // leaves the slots unreset.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, lastState, groupSize, 0);
                    return cnt;
                }
                // Each thread resets only its own third before the update step.
                evbelix_consume_reinit(cnt, ss, rs, lastState, groupSize, 0);
                // Only the thread for which tryStartUpdate returns true publishes a new
                // WorkerSync, which takes control.stopping as it is at that moment.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called on the old WorkerSync s by every thread, whether or not it published the
                // replacement.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots start through end minus one, each with its own result holder.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int checkpoint = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastState = null;
        }
    }
    /**
     * Same loop as the actor1 worker, calling actor2, binding to localAffinityMap[1] and consuming
     * slot third 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test lastState;

        public EvbelixThread_actor2(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S2__S1_Test lastState) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.lastState = lastState;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int groupSize = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            int checkpointStep = 3;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int step = 0; step < groupSize; step += stepSize) {
                    evbelix_stride_actor2(step, step + stepSize);
                    checkpoint += checkpointStep;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, lastState, groupSize, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, lastState, groupSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_S3__L3_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int checkpoint = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastState = null;
        }
    }
    /**
     * Same loop as the actor1 worker, calling actor3, binding to localAffinityMap[2] and consuming
     * slot third 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L3_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S2__S1_Test lastState;

        public EvbelixThread_actor3(L1_S2_S3__L3_S2__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S2__S1_Test lastState) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.lastState = lastState;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int groupSize = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            int checkpointStep = 3;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int step = 0; step < groupSize; step += stepSize) {
                    evbelix_stride_actor3(step, step + stepSize);
                    checkpoint += checkpointStep;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, lastState, groupSize, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, lastState, groupSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so this stride indexes only ss.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2_S3__L3_S2__S1_Test[] ss = this.ss;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastState = null;
        }
    }
}
