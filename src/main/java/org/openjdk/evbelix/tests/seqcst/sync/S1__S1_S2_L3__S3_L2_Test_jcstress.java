/*
 * Drives S1__S1_S2_L3__S3_L2_Test under concurrent stress and counts the result tuples it
 * produces. sanityCheck first runs each actor once on a single instance, then lets
 * config.adjustStrideCount size the run using TestResourceEstimator. internalRun allocates
 * strideSize * strideCount instance/result pairs and starts three worker threads, one per actor,
 * that sweep all pairs stride by stride and meet at checkpoints of the shared WorkerSync. After
 * each full sweep, every worker applies the arbiter to its third of the pairs and records them. It
 * then either resets them for another sweep or, once the WorkerSync reports stopping, finishes and
 * returns its Counter.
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

public final class S1__S1_S2_L3__S3_L2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Each worker reads this once at the start of a sweep, and the worker that wins tryStartUpdate
     * replaces it between sweeps; volatile so a replacement published by one worker is seen by the
     * other two.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L3__S3_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor is rethrown before the resource
     * estimate spends time on many instances.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s for the API check; t is stored and purged, but the API check passes
     * null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_L3__S3_L2_Test t;
        S1__S1_S2_L3__S3_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L3__S3_L2_Test t, S1__S1_S2_L3__S3_L2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the references after join so the thread object no longer keeps the test instance
         * and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_L3__S3_L2_Test t;
        S1__S1_S2_L3__S3_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L3__S3_L2_Test t, S1__S1_S2_L3__S3_L2_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_L3__S3_L2_Test t;
        S1__S1_S2_L3__S3_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L3__S3_L2_Test t, S1__S1_S2_L3__S3_L2_Test s, IIIII_Result r) {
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
     * Starts all three actors concurrently on one shared instance and result, then joins them in
     * the order actor1, actor2, actor3. Each thread's throwable is rethrown right after its join,
     * so a failure in actor1 is reported before the later threads are joined. Only when all three
     * succeed does the arbiter read the final state into r, which is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1__S1_S2_L3__S3_L2_Test t = new S1__S1_S2_L3__S3_L2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread f1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread f2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread f3 = new EvbelixThread_APICheck_actor3(null, t, r);
        f1.start();
        f2.start();
        f3.start();
        f1.join();
        if (f1.throwable() != null) {
            throw f1.throwable();
        }
        f1.purge();
        f2.join();
        if (f2.throwable() != null) {
            throw f2.throwable();
        }
        f2.purge();
        f3.join();
        if (f3.throwable() != null) {
            throw f3.throwable();
        }
        f3.purge();
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation while running actor1 over the first size instances; internalRun returns
     * the getAllocatedBytes difference taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        /**
         * rs is not indexed here because actor1 writes no result.
         */
        private void evbelix_check_actor1(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Same measurement as the actor1 variant, but actor2 receives rs[c], the result paired with
     * ss[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor2(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor3(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds t fresh pairs per call and runs the three ResourceCheck threads over them. It then
     * arbitrates and records every pair, so counter also receives real results from the estimation
     * runs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to br rather than overwriting it. br[0] gains each thread's allocation delta plus
         * the getAllocatedBytes difference measured across the whole call, and br[1] gains the
         * elapsed nanoseconds. For example, thread deltas of 100, 200 and 300 bytes and an outer
         * difference of 1000 add 1600 to br[0].
         */
        @Override
        public void runWith(int t, long[] br) {
            long time = System.nanoTime();
            long pre = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S2_L3__S3_L2_Test[] ss = new S1__S1_S2_L3__S3_L2_Test[t];
            IIIII_Result[] rs = new IIIII_Result[t];
            for (int c = 0; c < t; c++) {
                S1__S1_S2_L3__S3_L2_Test s = new S1__S1_S2_L3__S3_L2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }
            LongThread f1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, t);
            LongThread f2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, t);
            LongThread f3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, t);
            f1.start();
            f2.start();
            f3.start();
            // An interrupted join skips that thread's byte count and purge but still goes on to
            // join the others.
            try {
                f1.join();
                br[0] += f1.result();
                f1.purge();
            } catch (InterruptedException e) {
                // Whatever, fall through
            }
            try {
                f2.join();
                br[0] += f2.result();
                f2.purge();
            } catch (InterruptedException e) {
                // Whatever, fall through
            }
            try {
                f3.join();
                br[0] += f3.result();
                f3.purge();
            } catch (InterruptedException e) {
                // Whatever, fall through
            }
            // Arbiters run only after all the join attempts, and recording follows in a separate
            // pass once every pair has been arbitrated.
            for (int c = 0; c < t; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < t; c++) {
                counter.record(rs[c], 1);
            }
            long post = System.nanoTime();
            long postPre = AllocProfileSupport.getAllocatedBytes();
            br[0] += postPre - pre;
            br[1] += post - time;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; any results its runWith calls produce are
     * added to the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pairs across all strides: strideSize 100 and strideCount 50 give 5000 instances
        // and 5000 results, all allocated before any worker starts.
        int ss = config.strideSize * config.strideCount;
        S1__S1_S2_L3__S3_L2_Test[] ss_ = new S1__S1_S2_L3__S3_L2_Test[ss];
        IIIII_Result[] rs_ = new IIIII_Result[ss];
        for (int s = 0; s < ss; s++) {
            ss_[s] = new S1__S1_S2_L3__S3_L2_Test();
            rs_[s] = new IIIII_Result();
        }
        // The party count 3 matches the three worker threads added below, and this first
        // WorkerSync is built with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies
        // control.stopping when it is built.
        control.stopping = false;
        // A failed attempt to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        // All three workers share the same arrays and split the arbitration by tid; sample is
        // passed as null.
        threads.add(new EvbelixThread_actor1(ss_, rs_, null));
        threads.add(new EvbelixThread_actor2(ss_, rs_, null));
        threads.add(new EvbelixThread_actor3(ss_, rs_, null));
        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }
        // With config.time at 0 or below, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Whatever.
            }
        }
        // Workers see this flag only through the next WorkerSync one of them creates, so the
        // returned threads may still be running a sweep.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits [0, ss_size) into three contiguous ranges by tid with no gap or overlap. For ss_size
     * 10 the bounds are 0, 3, 6 and 10, so tid 0 takes 0..2, tid 1 takes 3..5 and tid 2 takes
     * 6..9. Used on the last sweep, so pairs are arbitrated and recorded but not reset.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, S1__S1_S2_L3__S3_L2_Test sample, int ss_size, int tid) {
        int from = tid * ss_size / 3;
        int to = (tid + 1) * ss_size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split by tid as the final variant, but between sweeps. The arbiter reads the
     * state, the result is recorded, and only then are the test fields and result fields zeroed,
     * so the next sweep starts from the same zero state as a fresh instance. Zeroing r before
     * record would count zeroed tuples instead of real ones.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, S1__S1_S2_L3__S3_L2_Test sample, int ss_size, int tid) {
        int from = tid * ss_size / 3;
        int to = (tid + 1) * ss_size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            S1__S1_S2_L3__S3_L2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner (non-static) class, so it reads config, control and the shared workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        S1__S1_S2_L3__S3_L2_Test sample;

        public EvbelixThread_actor1(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, S1__S1_S2_L3__S3_L2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One pass of the outer loop is one sweep over all pairs. time grows by 3 per stride, so
         * with strideCount 4 the checkpoints passed are 3, 6, 9 and 12, the same sequence on all
         * three workers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int ss_size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 of the affinity map matches tid 0, which this worker uses for its
                // arbitration share.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is captured once per sweep, so a replacement published mid-sweep
                // does not affect this sweep's checkpoints or stopping check.
                WorkerSync sync = workerSync;
                int time = 0;
                for (int strideSt = 0; strideSt < ss_size; strideSt += stride_size) {
                    int strideEnd = strideSt + stride_size;
                    evbelix_stride_actor1(strideSt, strideEnd);
                    time += 3;
                    sync.awaitCheckpoint(time);
                }
                // The stopping flag read here belongs to this sweep's own WorkerSync; the final
                // branch skips the reset and ends the loop.
                if (sync.stopping) {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, ss_size, 0);
                    break;
                } else {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, ss_size, 0);
                }
                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying the current control.stopping; every worker then calls
                // postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the arrays into locals before the loop and runs actor1 on ss[from] up to ss[to -
         * 1].
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_S2_L3__S3_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same sweep, checkpoint and update protocol as the actor1 worker, with tid 1 and affinity
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        S1__S1_S2_L3__S3_L2_Test sample;

        public EvbelixThread_actor2(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, S1__S1_S2_L3__S3_L2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int ss_size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int time = 0;
                for (int strideSt = 0; strideSt < ss_size; strideSt += stride_size) {
                    int strideEnd = strideSt + stride_size;
                    evbelix_stride_actor2(strideSt, strideEnd);
                    time += 3;
                    sync.awaitCheckpoint(time);
                }
                if (sync.stopping) {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, ss_size, 1);
                    break;
                } else {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, ss_size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Unlike the actor1 stride, this one passes rs[c] so actor2 can store its read of x3 into
         * r1 of the paired result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_S2_L3__S3_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_S2_L3__S3_L2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int dummy = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same protocol again with tid 2 and affinity index 2; its stride stores actor3's read of x2
     * into r2 of each result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1__S1_S2_L3__S3_L2_Test[] ss;
        IIIII_Result[] rs;
        S1__S1_S2_L3__S3_L2_Test sample;

        public EvbelixThread_actor3(S1__S1_S2_L3__S3_L2_Test[] ss, IIIII_Result[] rs, S1__S1_S2_L3__S3_L2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int ss_size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int time = 0;
                for (int strideSt = 0; strideSt < ss_size; strideSt += stride_size) {
                    int strideEnd = strideSt + stride_size;
                    evbelix_stride_actor3(strideSt, strideEnd);
                    time += 3;
                    sync.awaitCheckpoint(time);
                }
                if (sync.stopping) {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, ss_size, 2);
                    break;
                } else {
                    S1__S1_S2_L3__S3_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, ss_size, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_S2_L3__S3_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_S2_L3__S3_L2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int dummy = r.evbelix_trap;
                s.actor3(r);
            }
        }

        /**
         * Drops the shared arrays so a finished worker no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
}
