/*
 * Runs a four-thread concurrency test on S1__S1_L2__S2__S2_S2_Test objects. Each thread calls one
 * of actor1 to actor4 on shared instances, then arbiter fills an LLL_Result that is tallied in a
 * Counter. sanityCheck first runs every actor once on a single instance and rethrows any thread
 * failure, then hands the config a ResourceEstimator that runs the actors over a stride of fresh
 * instances and reports allocated bytes and elapsed nanoseconds. internalRun builds strideSize
 * times strideCount instance and result pairs, starts four CounterThread workers and raises
 * control.stopping after config.time milliseconds. The workers walk the same arrays stride by
 * stride and meet at WorkerSync checkpoints; each then scores and resets its own quarter before
 * the next round, and the shared workerSync, which carries the stop flag, is replaced between
 * rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class S1__S1_L2__S2__S2_S2_Test_jcstress extends Runner<LLL_Result> {

/**
 * Barrier shared by the four workers for the current round. It is volatile so that a sync
 * installed by one worker between rounds is seen by the others when they next read the field at
 * the top of a round. internalRun sets it before any worker starts.
 */
@SuppressWarnings("unused")
volatile WorkerSync workerSync;


    public S1__S1_L2__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);	
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor leaves sanityCheck before the
        // resource estimator is built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once on s. After join, the caller reads any failure
     * through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, LLL_Result r) {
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
         * Drops the references once the caller has joined and checked the thread.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, except that actor2 is the one actor that takes the
     * result object, so r must be the LLL_Result that arbiter later reads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, LLL_Result r) {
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
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, LLL_Result r) {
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
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, LLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so every actor runs exactly
        // once against the same state.
        S1__S1_L2__S2__S2_S2_Test t = new S1__S1_L2__S2__S2_S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread tc;
        VoidThread tc0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tc1 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tc2 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread tc3 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads are started before any join, so the actors can overlap.
        tc0.start();
        tc1.start();
        tc2.start();
        tc3.start();

        // Threads are joined in the order actor1 to actor4. The first failure in that order is
        // rethrown, and the threads after it are neither joined nor purged.
        tc = tc0;
        tc0.join();
        if (tc.throwable() != null) { throw tc.throwable(); }
        tc.purge();
        tc = tc1;
        tc1.join();
        if (tc.throwable() != null) { throw tc.throwable(); }
        tc.purge();
        tc = tc2;
        tc2.join();
        if (tc.throwable() != null) { throw tc.throwable(); }
        tc.purge();
        tc = tc3;
        tc3.join();
        if (tc.throwable() != null) { throw tc.throwable(); }
        tc.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes. Its result is
        // recorded once with weight 1.
        t.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first strideSize instances and returns the
     * change in AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor calls. For example, readings of 1000 and
            // then 1480 return 480.
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - allocs);
        }

        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int s = 0; s < strideSize; s++) {
                ss[s].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Like the actor1 check thread, except that each instance is paired with the result at the
     * same index, because actor2 writes into a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - allocs);
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int s = 0; s < strideSize; s++) {
                ss[s].actor2(rs[s]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - allocs);
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int s = 0; s < strideSize; s++) {
                ss[s].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - allocs);
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            for (int s = 0; s < strideSize; s++) {
                ss[s].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call builds strideSize fresh
     * instances, runs the four actors over them on separate threads, records the results in the
     * shared counter and adds the cost into the results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }
        /**
         * results[0] collects bytes and results[1] nanoseconds. Both are added to rather than
         * overwritten, so one array can sum several calls.
         */
        @Override
        public void runWith(int strideSize, long[] results) {
            long ts = System.nanoTime();
            long allocs = AllocProfileSupport.getAllocatedBytes();

            // The arrays are filled before any start() call, which makes every element visible to
            // each thread.
            S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[strideSize];
            LLL_Result[] rs = new LLL_Result[strideSize];
            for (int c = 0; c < strideSize; c++) {
                S1__S1_L2__S2__S2_S2_Test t = new S1__S1_L2__S2__S2_S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = t;
                rs[c] = r;
            }

            LongThread tc;
            LongThread tc0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread tc1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread tc2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread tc3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            tc0.start();
            tc1.start();
            tc2.start();
            tc3.start();

            // Each join adds that thread's own allocation delta to results[0]. If a join is
            // interrupted, that thread's delta is skipped and the thread is not purged, and the
            // method moves on to the next thread.
            tc = tc0;
            try {
                tc0.join();
                results[0] += tc.result();
                tc.purge();
            } catch (InterruptedException e) {}
            tc = tc1;
            try {
                tc1.join();
                results[0] += tc.result();
                tc.purge();
            } catch (InterruptedException e) {}
            tc = tc2;
            try {
                tc2.join();
                results[0] += tc.result();
                tc.purge();
            } catch (InterruptedException e) {}
            tc = tc3;
            try {
                tc3.join();
                results[0] += tc.result();
                tc.purge();
            } catch (InterruptedException e) {}

            // Scoring runs after all joins, so arbiter sees completed actors. Each result is then
            // recorded with weight 1, so the counter gains strideSize samples per call.
            for (int c = 0; c < strideSize; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < strideSize; c++) {
                counter.record(rs[c], 1);
            }

            long te = System.nanoTime();
            long alloce = AllocProfileSupport.getAllocatedBytes();

            // The allocation delta for the whole call, which spans the arrays, instances and
            // thread objects built above, is added to results[0] on top of the per-thread figures.
            // results[1] gets the wall time measured from the method's first line.
            results[0] += (alloce - allocs);
            results[1] += te - ts;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // adjustStrideCount decides how often and with which stride sizes the estimator runs; this
        // method only ties it to the counter.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 8 give 800 instance and result pairs, which
        // each worker covers in 8 strides per round. The product must fit in an int.
        int strides = (config.strideSize * config.strideCount);
        S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[strides];
        LLL_Result[] rs = new LLL_Result[strides];
        for (int c = 0; c < strides; c++) {
            ss[c] = new S1__S1_L2__S2__S2_S2_Test();
            rs[c] = new LLL_Result();
        }

        // Four parties, one per worker. The first sync always has stopping false, so every worker
        // completes at least one round with a reset before it can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        control.stopping = false;

        // Binding failures are ignored, so a host without affinity support still runs the test
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* ignore */ }
        }

        ArrayList<CounterThread<LLL_Result>> workers =
                new ArrayList<CounterThread<LLL_Result>>(4);

        // Worker i runs actor i+1 and later scores quarter i of the arrays. spare is passed as
        // null.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> t : workers) {
            t.start();
        }

        // When config.time is zero or less, the sleep is skipped and the stop flag is raised at
        // once. An interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers never read this flag directly. It is copied into the next WorkerSync that a
        // worker builds, and the round run under that sync is each worker's last.
        control.stopping = true;

        // The list is returned while the workers may still be running. They end on their own after
        // their final round.
        return workers;
    }

    /**
     * Scores a quarter of the pairs without clearing them. It is used on the last round, when no
     * further round needs fresh state.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare, int strides, int threadIndex) {
        // The arrays are split into quarters. For strides 10, threads 0 to 3 get indices 0 to 2, 2
        // to 5, 5 to 7 and 7 to 10. The quarters are contiguous, disjoint and cover every index
        // even when strides is not a multiple of 4, because the multiplication is done before the
        // division. (threadIndex + 1) * strides must stay within int.
        int base = threadIndex*strides/4;
        int lastBase = (threadIndex + 1)*strides/4;
        for (int c = base; c < lastBase; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scores one quarter with the same split as evbelix_ni_consume_final, then returns those
     * instances and results to null fields for the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare, int strides, int threadIndex) {
        int base = threadIndex*strides/4;
        int lastBase = (threadIndex + 1)*strides/4;
        for (int c = base; c < lastBase; c++) {
            LLL_Result r = rs[c];
            S1__S1_L2__S2__S2_S2_Test s = ss[c];
            s.arbiter(r);
            // x1 and x2 are cleared only after arbiter has read them, so the next round's actors
            // start from nulls.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // The result fields are cleared after record has already been called with the filled
            // values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and workerSync from the
     * enclosing runner. It returns its own Counter holding the results of quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test spare;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.spare = spare;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // These values match the array length built in internalRun, so the stride loop covers
            // every index exactly once per round.
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            // The affinity map index equals this worker's thread index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // checkpoint grows by 4 per stride, one step per worker. With 5 strides per round
                // this thread waits at 4, 8, 12, 16 and 20, and the count restarts at 4 for each
                // new sync.
                int checkpoint = 4;
                // Read once per round, so all strides, the stop check and the update use this
                // object even after another worker installs a new one in workerSync.
                WorkerSync sync = workerSync;
                for (int c = 0; c < strides; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint);
                    checkpoint += 4;
                }
                // On a stopping sync the worker scores its quarter without a reset and returns its
                // counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, spare, strides, 0);
                    break;
                }

                // Each worker scores and clears only its own quarter, so no two workers score the
                // same index.
                evbelix_consume_reinit(cnt, ss, rs, spare, strides, 0);

                // Only a worker for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping at that moment. Every worker then calls postUpdate
                // before its next round reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on indices cStart up to but not including cEnd. The fields are copied to
         * locals before the loop.
         */
        private void evbelix_stride_actor1(int cStart, int cEnd) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Releases the shared arrays after the worker has been joined.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.spare = null;
        }
    }
   /**
    * Worker for actor2, identical in its round structure to the actor1 worker but using thread
    * index 1, so it binds to localAffinityMap[1] and scores quarter 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test spare;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.spare = spare;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int checkpoint = 4;
                WorkerSync sync = workerSync;
                for (int c = 0; c < strides; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint);
                    checkpoint += 4;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, spare, strides, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, spare, strides, 1);

                // The copy of control.stopping taken here decides whether the following round is
                // the last.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Unlike the other stride methods, this one passes each instance the result at the same
         * index, which is what arbiter later completes.
         */
        private void evbelix_stride_actor2(int cStart, int cEnd) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                S1__S1_L2__S2__S2_S2_Test s = ss[c];
                LLL_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.spare = null;
        }
    }
 /**
  * Worker for actor3 with thread index 2. It runs actor3 on each stride and scores quarter 2 of
  * the arrays.
  */
 public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test spare;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.spare = spare;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                int checkpoint = 4;
                // The same sync object serves the whole round, including the checkpoints 4, 8, 12
                // and so on.
                WorkerSync sync = workerSync;
                for (int c = 0; c < strides; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint);
                    checkpoint += 4;
                }
                // A stopping sync means this round's results are scored without reset and the
                // worker exits.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, spare, strides, 2);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, spare, strides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor3 for indices cStart up to but not including cEnd, with no result object.
         */
        private void evbelix_stride_actor3(int cStart, int cEnd) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.spare = null;
        }
    }
/**
 * Worker for actor4 with thread index 3. It runs actor4 on each stride and scores the last
 * quarter, which ends at index strides.
 */
public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test spare;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S2_Test spare) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.spare = spare;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                int checkpoint = 4;
                // Captured before the stride loop, so a replacement installed mid-round does not
                // affect this round.
                WorkerSync sync = workerSync;
                for (int c = 0; c < strides; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint);
                    checkpoint += 4;
                }
                if (sync.stopping) {
                    // Index 3 makes this worker score from 3*strides/4 up to strides. For strides
                    // 10 that is indices 7 to 9.
                    evbelix_ni_consume_final(cnt, ss, rs, spare, strides, 3);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, spare, strides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor4 for indices cStart up to but not including cEnd, with no result object.
         */
        private void evbelix_stride_actor4(int cStart, int cEnd) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the arrays and spare so they can be collected after the worker has been joined.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.spare = null;
        }
    }
 }
