/*
 * Runs a four-thread stress test over many S1__S1__S1_L2__S2_S2_Test instances, each paired with
 * an III_Result, and counts how often each outcome occurs. sanityCheck first runs the four actors
 * once on a single instance, then lets config tune the stride count through an estimator that
 * times trial runs and measures their allocation. internalRun builds strideSize * strideCount
 * instances and starts four workers that each call one actor method on every instance, stride by
 * stride, meeting at WorkerSync checkpoints. After each full pass every worker judges and records
 * its own quarter of the instances, then either resets that quarter for another pass or, once
 * stopping is seen, returns its Counter. Only actor3 is handed a result object; the other actors
 * receive just the instance.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/** Wrapper Runner for jcstress_tests_seqcst_volatiles_prim_S1__S1__S1_L2__S2_S2_Test */
public final class S1__S1__S1_L2__S2_S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Each worker reads this field once at the start of a round, and one worker replaces it
     * between rounds. The field is volatile so that the other workers see the replacement when
     * they read it for their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * config supplies the stride sizes, run time, affinity settings and spin style used
     * throughout.
     */
    public S1__S1__S1_L2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from any actor or from arbiter is rethrown before
     * any resource trial starts. Both checks record their outcomes into the same cnt.
     */
    @Override
    public void sanityCheck(Counter<III_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Each APICheck thread holds t, s and r. Its internalRun calls one actor on s, and purge drops
     * all three references after the join. evbelix_sanityCheck_API always passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Identical in shape to the actor1 check thread, except that it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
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
     * Unlike the other check threads, this one passes r into actor3, because actor3 is the actor
     * that takes the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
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
     * Same pattern as the actor1 check thread, applied to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t, s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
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
     * All four threads share one instance and one result, and all are started before any join, so
     * the actors may interleave in any order. The joins happen in order, and the first thread
     * whose throwable() is non-null has its error rethrown at once; threads after it are then not
     * joined.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> cnt) throws Throwable {
        S1__S1__S1_L2__S2_S2_Test sanity_S1 = new S1__S1__S1_L2__S2_S2_Test();
        III_Result sanity_R = new III_Result();

        VoidThread sanity_A1 = new EvbelixThread_APICheck_actor1(null, sanity_S1, sanity_R);
        VoidThread sanity_A2 = new EvbelixThread_APICheck_actor2(null, sanity_S1, sanity_R);

        VoidThread sanity_A3 = new EvbelixThread_APICheck_actor3(null, sanity_S1, sanity_R);

        VoidThread sanity_A4 = new EvbelixThread_APICheck_actor4(null, sanity_S1, sanity_R);

        sanity_A1.start();
        sanity_A2.start();

        sanity_A3.start();

        sanity_A4.start();

        sanity_A1.join();
        if (sanity_A1.throwable() != null) throw sanity_A1.throwable();
        sanity_A1.purge();
        sanity_A2.join();
        if (sanity_A2.throwable() != null) throw sanity_A2.throwable();
        sanity_A2.purge();

        sanity_A3.join();
        if (sanity_A3.throwable() != null) throw sanity_A3.throwable();
        sanity_A3.purge();

        sanity_A4.join();
        if (sanity_A4.throwable() != null) throw sanity_A4.throwable();
        sanity_A4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes. The single
        // outcome is recorded with a count of 1.
        sanity_S1.arbiter(sanity_R);
        cnt.record(sanity_R, 1);
    }

    /**
     * The ResourceCheck threads return, as their long result, the change in
     * AllocProfileSupport.getAllocatedBytes() across their loop over the shared arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMark = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMark;
        }

        /**
         * Walks indices 0 to size-1. It calls actor1 on each instance in turn, with no checkpoints
         * between instances.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test sanity_S1 = ss[c];
                sanity_S1.actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMark = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMark;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test sanity_S1 = ss[c];
                sanity_S1.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMark = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMark;
        }

        /**
         * rs[c] goes with ss[c], so each result slot stays paired with exactly one instance across
         * all four threads and the later arbiter pass.
         */
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test sanity_S1 = ss[c];
                III_Result sanity_R = rs[c];
                sanity_S1.actor3(sanity_R);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMark = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMark;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test sanity_S1 = ss[c];
                sanity_S1.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds a full trial of size fresh instances and results, runs all four actors over them, and
     * judges and records every outcome into cnt. It adds allocated bytes to results[0] and elapsed
     * nanoseconds to results[1]. Because it uses +=, the totals from repeated calls accumulate in
     * the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> cnt;

        public TestResourceEstimator(Counter<III_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both marks are taken before the arrays are built. The measured span therefore covers
            // allocation, the four threads, judging and recording.
            long startRef = System.nanoTime();
            long startMark = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test sanity_S1 = new S1__S1__S1_L2__S2_S2_Test();
                III_Result sanity_R = new III_Result();
                rs[c] = sanity_R;
                ss[c] = sanity_S1;
            }
            // All four threads get the same arrays and size, so every instance is touched by every
            // actor.
            LongThread sanity_A1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread sanity_A2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread sanity_A3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread sanity_A4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            sanity_A1.start();
            sanity_A2.start();
            sanity_A3.start();
            sanity_A4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged,
            // but the method goes on to the next thread.
            try {
                sanity_A1.join();
                results[0] += sanity_A1.result();
                sanity_A1.purge();
            } catch (InterruptedException e) { }

            try {
                sanity_A2.join();
                results[0] += sanity_A2.result();
                sanity_A2.purge();
            } catch (InterruptedException e) { }

            try {
                sanity_A3.join();
                results[0] += sanity_A3.result();
                sanity_A3.purge();
            } catch (InterruptedException e) { }

            try {
                sanity_A4.join();
                results[0] += sanity_A4.result();
                sanity_A4.purge();
            } catch (InterruptedException e) { }

            // Judging waits until every thread has been joined, or has had its join interrupted.
            // This lets arbiter see the actors' final writes for each index.
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }
            // Recording runs as a second loop, after every result has been judged.
            for (int c = 0; c < size; c++) {
                III_Result r = rs[c];
                cnt.record(r, 1);
            }

            long stopRef = System.nanoTime();
            long stopMark = AllocProfileSupport.getAllocatedBytes();

            // results[1] holds wall-clock time from before the arrays were built to after the last
            // record call.
            results[0] += stopMark - startMark;
            results[1] += stopRef - startRef;
        }
    }

    /**
     * config.adjustStrideCount drives the estimator, so the trial outcomes land in the same
     * counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instances. Each worker later
        // judges a quarter of them, 250 each.
        int totalSize = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            S1__S1__S1_L2__S2_S2_Test s = new S1__S1__S1_L2__S2_S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Created before any worker starts, so each worker's first read finds it. The value 4
        // matches the four threads added below, and false means a new run does not begin in the
        // stopping state.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers build each replacement WorkerSync from control.stopping, and they test
        // sync.stopping only after a full pass. Setting the flag after the sleep therefore ends
        // the run at a round boundary, not in the middle of a pass.
        control.stopping = false;
        // If binding fails, the exception is swallowed and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        // null is passed for the s argument. Each worker instead walks the whole shared ss and rs
        // arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        // All workers are started before the sleep, so config.time bounds how long rounds keep
        // being started.
        for (CounterThread t : threads) {
            t.start();
        }

        // When time is zero or negative, the sleep is skipped and stopping is raised as soon as
        // the threads start. An interrupted sleep also just ends early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore.
            }
        }

        control.stopping = true;

        // The threads are returned still running. Each one finishes when it sees stopping after a
        // pass, and returns its Counter from internalRun.
        return threads;
    }

    /**
     * Splits indices among four workers by computing the bounds as size * workerIndex / 4 and size
     * * (workerIndex + 1) / 4, multiplying before dividing. With size 10, worker 0 gets [0, 2) and
     * worker 3 gets [7, 10), so the slices cover every index exactly once with no overlap. Nothing
     * is reset here, because this call ends the worker.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s, int totalCount, int workerIndex) {
        int size = totalCount;
        int workers = 4;

        int max = size * (workerIndex + 1) / workers;
        int min = size * workerIndex / workers;

        for (int c = min; c < max; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L2__S2_S2_Test s_c = ss[c];
            s_c.arbiter(r);
            cnt.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s, int totalCount, int workerIndex) {
        // Same slice as evbelix_ni_consume_final, for example [2, 5) for worker 1 of size 10.
        // After judging and recording, it zeroes the shared fields and the three result slots so
        // the next round starts every pair from 0.
        int size = totalCount;
        // Must equal the number of worker threads, or the four slices would not cover the whole
        // array.
        int workers = 4;

        int max = size * (workerIndex + 1) / workers;
        int min = size * workerIndex / workers;

        for (int c = min; c < max; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L2__S2_S2_Test s_c = ss[c];
            // arbiter runs before x1 and x2 are cleared, and record runs before r's slots are
            // zeroed. This way the counter gets this round's outcome, not the reset values.
            s_c.arbiter(r);
            s_c.x1 = 0;
            s_c.x2 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


            /**
             * This is an inner class, not a static one, so it reads the runner's config, control
             * and workerSync directly. Its loop shows the round protocol that all four workers
             * share.
             */
            public class EvbelixThread_actor1 extends CounterThread<III_Result> {
                S1__S1__S1_L2__S2_S2_Test[] ss;
                III_Result[] rs;

S1__S1__S1_L2__S2_S2_Test test;

                public EvbelixThread_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s) {
                    super("EvbelixThread_actor1");
                    this.ss = ss;
                    this.rs = rs;

this.test = s;
                }

                @Override
                public Counter<III_Result> internalRun() {
                    return evbelix_iteration_actor1();
                }

                /**
                 * Each round runs one pass over all strides and then consumes this worker's slice.
                 * The round either returns the counter, if stopping was set, or resets the slice
                 * and hands over to the next WorkerSync.
                 */
                private Counter<III_Result> evbelix_iteration_actor1() {
                    int totalSize = config.strideSize * config.strideCount;
                    int stride = config.strideSize;
                    Counter<III_Result> cnt = new Counter<>();

                    // Map index 0 matches workerIndex 0, which is passed to the consume calls
                    // below.
                    if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[0]);
                    }

                    while (true) {
                        // The volatile field is read once per round, so the whole round uses the
                        // same sync object, even if another worker swaps the field in the
                        // meantime.
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;

                        for (int c = 0; c < totalSize; c += stride) {
                            evbelix_stride_actor1(c, c + stride);

                            // The value passed is 4 times the number of strides done so far. With
                            // strideCount 3, a worker waits on 4, 8 and 12 in turn, and all four
                            // workers pass the same sequence.
                            sync.awaitCheckpoint((checkpoint += 4));
                        }

                        // Stopping is checked only after a complete pass. The final consume judges
                        // and records without resetting, because no round follows.
                        if (sync.stopping) {
                            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                            return cnt;
                        }
                        // The slice is reset before the sync hand-off below, so this worker's
                        // quarter starts the next round from zero.
                        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);

                        // Only the worker whose tryStartUpdate returns true installs a new
                        // WorkerSync. That object takes the current control.stopping, so once the
                        // main thread raises the flag, the following round ends with the final
                        // consume.
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                            // Every worker calls postUpdate on the old sync, whether or not it
                            // installed the replacement.
                            sync.postUpdate();
                    }
                }

                /**
                 * Calls actor1 on indices from min up to max, exclusive. The caller passes one
                 * stride at a time.
                 */
                private void evbelix_stride_actor1(int min, int max) {

                    // The array fields are copied to locals once per stride, not re-read for every
                    // element.
                    S1__S1__S1_L2__S2_S2_Test[] ss_l = ss;
                    III_Result[] rs_l = rs;


                    for (int c = min; c < max; c++) {

                        S1__S1__S1_L2__S2_S2_Test s_c = ss_l[c];

                        s_c.actor1();

                    }
                }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }

            public class EvbelixThread_actor2 extends CounterThread<III_Result> {
                S1__S1__S1_L2__S2_S2_Test[] ss;
                III_Result[] rs;

S1__S1__S1_L2__S2_S2_Test test;

                public EvbelixThread_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s) {
                    super("EvbelixThread_actor2");
                    this.ss = ss;
                    this.rs = rs;

this.test = s;
                }

                @Override
                public Counter<III_Result> internalRun() {
                    return evbelix_iteration_actor2();
                }

                private Counter<III_Result> evbelix_iteration_actor2() {
                    int totalSize = config.strideSize * config.strideCount;
                    int stride = config.strideSize;
                    Counter<III_Result> cnt = new Counter<>();

                    if (config.localAffinity) {
                        // Map index 1 matches workerIndex 1 in the consume calls.
                        AffinitySupport.bind(config.localAffinityMap[1]);
                    }

                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;

                        for (int c = 0; c < totalSize; c += stride) {
                            evbelix_stride_actor2(c, c + stride);

                            sync.awaitCheckpoint((checkpoint += 4));
                        }

                        if (sync.stopping) {
                            // Worker index 1 selects the second quarter of the arrays for judging.
                            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                            return cnt;
                        }
                        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);

                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                            sync.postUpdate();
                    }
                }

                /**
                 * Same per-stride walk as actor1, calling actor2 on each instance.
                 */
                private void evbelix_stride_actor2(int min, int max) {

                    S1__S1__S1_L2__S2_S2_Test[] ss_l = ss;
                    III_Result[] rs_l = rs;


                    for (int c = min; c < max; c++) {

                        S1__S1__S1_L2__S2_S2_Test s_c = ss_l[c];

                        s_c.actor2();

                    }
                }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }

            public class EvbelixThread_actor3 extends CounterThread<III_Result> {
                S1__S1__S1_L2__S2_S2_Test[] ss;
                III_Result[] rs;

S1__S1__S1_L2__S2_S2_Test test;

                public EvbelixThread_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s) {
                    super("EvbelixThread_actor3");
                    this.ss = ss;
                    this.rs = rs;

this.test = s;
                }

                @Override
                public Counter<III_Result> internalRun() {
                    return evbelix_iteration_actor3();
                }

                private Counter<III_Result> evbelix_iteration_actor3() {
                    int totalSize = config.strideSize * config.strideCount;
                    int stride = config.strideSize;
                    Counter<III_Result> cnt = new Counter<>();

                    if (config.localAffinity) {
                        // Binds to map entry 2, in line with workerIndex 2 below.
                        AffinitySupport.bind(config.localAffinityMap[2]);
                    }

                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;

                        for (int c = 0; c < totalSize; c += stride) {
                            evbelix_stride_actor3(c, c + stride);

                            sync.awaitCheckpoint((checkpoint += 4));
                        }

                        if (sync.stopping) {
                            // Index 2 selects the third quarter of the arrays.
                            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 2);
                            return cnt;
                        }
                        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 2);

                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                            sync.postUpdate();
                    }
                }

                private void evbelix_stride_actor3(int min, int max) {

                    S1__S1__S1_L2__S2_S2_Test[] ss_l = ss;
                    III_Result[] rs_l = rs;


                    for (int c = min; c < max; c++) {

                        S1__S1__S1_L2__S2_S2_Test s_c = ss_l[c];
                        // actor3 receives the result paired with its instance. It is the only
                        // actor in the timed loop that is given rs_l[c].
                        III_Result r_c = rs_l[c];
                        int trap_value = r_c.evbelix_trap;

                        s_c.actor3(r_c);


                    }
                }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }

            public class EvbelixThread_actor4 extends CounterThread<III_Result> {
                S1__S1__S1_L2__S2_S2_Test[] ss;
                III_Result[] rs;

S1__S1__S1_L2__S2_S2_Test test;

                public EvbelixThread_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test s) {
                    super("EvbelixThread_actor4");
                    this.ss = ss;
                    this.rs = rs;

this.test = s;
                }

                @Override
                public Counter<III_Result> internalRun() {
                    return evbelix_iteration_actor4();
                }

                private Counter<III_Result> evbelix_iteration_actor4() {
                    int totalSize = config.strideSize * config.strideCount;
                    int stride = config.strideSize;
                    Counter<III_Result> cnt = new Counter<>();

                    if (config.localAffinity) {
                        // Binds to map entry 3, the last of the four workers.
                        AffinitySupport.bind(config.localAffinityMap[3]);
                    }

                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;

                        for (int c = 0; c < totalSize; c += stride) {
                            evbelix_stride_actor4(c, c + stride);

                            sync.awaitCheckpoint((checkpoint += 4));
                        }

                        if (sync.stopping) {
                            // Index 3 takes the final slice, which ends at totalSize.
                            evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 3);
                            return cnt;
                        }
                        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 3);

                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                            sync.postUpdate();
                    }
                }

                /**
                 * Calls actor4 for each index in [min, max).
                 */
                private void evbelix_stride_actor4(int min, int max) {

                    S1__S1__S1_L2__S2_S2_Test[] ss_l = ss;
                    III_Result[] rs_l = rs;


                    for (int c = min; c < max; c++) {

                        S1__S1__S1_L2__S2_S2_Test s_c = ss_l[c];

                        s_c.actor4();

                    }
                }

                @Override
                public void purge() {
                    // Releases this thread's references to the shared arrays once it has finished.
                    ss = null;
                    rs = null;
                    test = null;
                }
            }

}
