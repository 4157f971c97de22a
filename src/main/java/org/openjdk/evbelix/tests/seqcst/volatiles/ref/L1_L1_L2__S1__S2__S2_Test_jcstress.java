/*
 * Runs a four-actor concurrency test on L1_L1_L2__S1__S2__S2_Test objects and counts the
 * LLLLL_Result values their arbiter produces. sanityCheck first runs one instance through all four
 * actors on fresh threads. It then passes a TestResourceEstimator to config.adjustStrideCount,
 * which lets sizing use measured bytes and nanoseconds. internalRun allocates strideSize *
 * strideCount test/result pairs that four worker threads share; each worker runs its own actor
 * over every entry, stride by stride, and synchronises through the volatile workerSync. After each
 * round every worker arbitrates and records its quarter of the entries, and it returns its counter
 * once a round's WorkerSync carries the stopping flag that is raised after config.time
 * milliseconds.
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

/**
 * The timed worker classes further down are inner, non-static classes, so they read this
 * instance's config, control and workerSync directly.
 */
public final class L1_L1_L2__S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    public L1_L1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor or from the arbiter propagates
     * before any sizing run starts.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared instance s and writes into r; actor1 is the only actor here
     * that takes the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s,
                                         LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Nulls every reference after the join so the finished thread object no longer keeps the
         * test and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on s; like actor3 and actor4, it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s,
                                         LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor3 once on the shared instance during the API check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s,
                                         LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor4 once on the shared instance during the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s,
                                         LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one test instance and one result, starts all four actors so they race on that one
     * object, and then joins them in the order 1 to 4.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> cnt) throws Throwable {
        L1_L1_L2__S1__S2__S2_Test s = new L1_L1_L2__S1__S2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // A throwable captured by a thread is rethrown right after that thread's join, so a
        // failure in actor1 is reported first and the later threads are then not joined.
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

        // The arbiter runs only after all four joins, so it sees every actor's effects; the single
        // result is recorded once.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: returns the change in
     * AllocProfileSupport.getAllocatedBytes across running actor1 over the first size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - g;
        }

        /**
         * Index i pairs ss[i] with rs[i], so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Resource-check worker for actor2; its byte delta covers only the actor2 loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - g;
        }

        /**
         * actor2 takes no result, so rs is held here but not passed on.
         */
        private void evbelix_check_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Resource-check worker for actor3, measured the same way as the actor1 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - g;
        }

        private void evbelix_check_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Resource-check worker for actor4, measured the same way as the actor1 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - g;
        }

        private void evbelix_check_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Sizing probe: runWith runs all four actors over size fresh pairs, adds allocated bytes to
     * res[0] and elapsed nanoseconds to res[1], and records every outcome into cnt. res needs at
     * least two slots, and its totals build up across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLLL_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] res) {
            // The timing and allocation baselines are taken before the arrays are built, so the
            // totals include allocating the test and result objects.
            long t1 = System.nanoTime();
            long s1 = AllocProfileSupport.getAllocatedBytes();

            L1_L1_L2__S1__S2__S2_Test[] ss = new L1_L1_L2__S1__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1_L2__S1__S2__S2_Test s = new L1_L1_L2__S1__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four workers get the same arrays, so each index is raced on by actor1 to actor4,
            // as in the timed run.
            LongThread t1r = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2r = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3r = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4r = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1r.start();
            t2r.start();
            t3r.start();
            t4r.start();

            // Each join is handled on its own: an interrupted join skips that thread's result and
            // purge, and the other threads are still collected. For example, worker deltas of 100,
            // 0, 0 and 0 bytes add 100 to res[0].
            try {
                t1r.join();
                res[0] += t1r.result();
                t1r.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t2r.join();
                res[0] += t2r.result();
                t2r.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t3r.join();
                res[0] += t3r.result();
                t3r.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t4r.join();
                res[0] += t4r.result();
                t4r.purge();
            } catch (InterruptedException e) {
                // continue
            }

            // Arbitration and recording wait until after all joins, so each arbiter sees the final
            // state of its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long s2 = AllocProfileSupport.getAllocatedBytes();
            // This overall delta goes into res[0] on top of the per-worker sums, so with a
            // 400-byte overall delta the example above adds 500 in total.
            res[0] += s2 - s1;
            res[1] += t2 - t1;
        }
    }

    /**
     * Any probe runs that adjustStrideCount triggers record their results into cnt, the same
     * counter the API check writes to.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Barrier for the current round. It is volatile because one worker replaces it at the end of a
     * round and the other workers read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Sets up the shared state, starts the workers, waits config.time milliseconds, raises
     * control.stopping, and returns the threads, which are still running.
     */
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Each entry holds one test/result pair that all four actors use; for example, strideSize
        // 50 and strideCount 4 give 200 pairs.
        int tries = config.strideSize * config.strideCount;
        L1_L1_L2__S1__S2__S2_Test[] ss = new L1_L1_L2__S1__S2__S2_Test[tries];
        LLLLL_Result[] rs = new LLLLL_Result[tries];

        for (int c = 0; c < tries; c++) {
            L1_L1_L2__S1__S2__S2_Test s = new L1_L1_L2__S1__S2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false, so no worker can stop at the end of
        // the first round; 4 matches the four workers added below.
        workerSync =  new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync takes
        // control.stopping as its stopping flag.
        control.stopping = false;

        // A binding failure is swallowed, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore.
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time at 0 or less, stopping is raised at once, yet the workers still finish
        // at least two rounds because the first WorkerSync never carries stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore.
            }
        }

        // The workers see this only through the next WorkerSync built from it, so they stop at the
        // end of the round that uses that sync.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally for one worker: arbitrates and records its quarter of the entries and clears
     * nothing, since no round follows. Here strideSize is the total entry count passed by the
     * workers.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> cnt, L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s, int strideSize, int index) {
        // With 10 entries the quarters are index 0 → 0..1, 1 → 2..4, 2 → 5..6 and 3 → 7..9;
        // integer division spreads the remainder without gaps.
        int actionSize = strideSize * index / 4;
        int nextActionSize = strideSize * (index+1) / 4;
        for (int c = actionSize; c < nextActionSize; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Per-round tally and reset. After recording, it nulls the test's x1 and x2 and the result's
     * r1 to r5, so the next round starts from cleared fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> cnt, L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s, int strideSize, int index) {
        // This uses the same quarter split as evbelix_ni_consume_final, so every entry is
        // consumed by exactly one worker per round.
        int actionSize = strideSize * index / 4;
        int nextActionSize = strideSize * (index+1) / 4;
        for (int c = actionSize; c < nextActionSize; c++) {
            LLLLL_Result r = rs[c];
            // The arbiter runs before x1 and x2 are cleared, and record runs before r1 to r5 are
            // cleared, so both see this round's values.
            L1_L1_L2__S1__S2__S2_Test s2 = ss[c];
            s2.arbiter(r);
            s2.x1 = null;
            s2.x2 = null;
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Timed worker for actor1. It binds to localAffinityMap[0] when local affinity is on, consumes
     * quarter 0, and returns its counter from internalRun once it stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * strideSize here is the whole entry count, and actualStrideSize is the length of one
         * stride; a round walks all the entries stride by stride and waits on the shared
         * WorkerSync after each stride.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int strideSize = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the strides and the stopping check use one WorkerSync
                // even if another worker installs a new one.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                int stride_allocStride = 0;
                while (stride_allocStride < strideSize) {
                    evbelix_stride_actor1(stride_allocStride, stride_allocStride + actualStrideSize);
                    // The checkpoint passed grows by 4, the worker count, per stride; with
                    // strideCount 3 the waits are on 4, 8 and 12.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                    stride_allocStride += actualStrideSize;
                }

                // Handle requests to stop the test
                if (s.stopping) {
                    // stopping is fixed when a WorkerSync is built, so this branch is taken only
                    // on a round whose sync was created after control.stopping became true.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 0);
                    return cnt;
                }

                // Each worker clears only its own quarter, so the four calls together reset every
                // entry before the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 0);
                // A replacement is installed only when tryStartUpdate returns true, and it copies
                // control.stopping as of this moment; every worker calls postUpdate either way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 over the half-open range [start, end), which is one stride; for example,
         * start 50 and end 100 when strideSize is 50.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ls_ss = ss;
            LLLLL_Result[] ls_r = rs;
            for (int iter = start; iter < end; iter++) {
                L1_L1_L2__S1__S2__S2_Test s = ls_ss[iter];
                LLLLL_Result r = ls_r[iter];

                // Read the result's trap field before running the actor.
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker is done, so the thread object no longer holds
         * every test and result.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Timed worker for actor2. It binds to localAffinityMap[1], runs the same round loop as the
     * actor1 worker, and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                int stride_allocStride = 0;
                while (stride_allocStride < strideSize) {
                    evbelix_stride_actor2(stride_allocStride, stride_allocStride + actualStrideSize);
                    checkpoint += 4;
                    // As in the actor1 worker, each stride waits on a checkpoint 4 higher than the
                    // last.
                    s.awaitCheckpoint(checkpoint);
                    stride_allocStride += actualStrideSize;
                }

                // Handle requests to stop the test
                if (s.stopping) {
                    // Quarter 1 of the final round is arbitrated and recorded without clearing
                    // fields.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 acts only on the test object; rs is kept for the consume calls, not for the
         * actor.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ls_ss = ss;
            LLLLL_Result[] ls_r = rs;
            for (int iter = start; iter < end; iter++) {
                ls_ss[iter].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Timed worker for actor3. It binds to localAffinityMap[2] and consumes quarter 2 with the
     * same round loop.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                int stride_allocStride = 0;
                while (stride_allocStride < strideSize) {
                    evbelix_stride_actor3(stride_allocStride, stride_allocStride + actualStrideSize);
                    checkpoint += 4;
                    // The checkpoint waits line this worker's strides up with the other three
                    // workers.
                    s.awaitCheckpoint(checkpoint);
                    stride_allocStride += actualStrideSize;
                }

                // Handle requests to stop the test
                if (s.stopping) {
                    // Quarter 2 of the final round is arbitrated and recorded without clearing
                    // fields.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 over one stride of entries; no result object is passed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ls_ss = ss;
            LLLLL_Result[] ls_r = rs;
            for (int iter = start; iter < end; iter++) {
                ls_ss[iter].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Timed worker for actor4. It binds to localAffinityMap[3] and consumes quarter 3, the last
     * slice, which runs up to the final entry.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int strideSize = config.strideSize * config.strideCount;
            int actualStrideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                int stride_allocStride = 0;
                while (stride_allocStride < strideSize) {
                    evbelix_stride_actor4(stride_allocStride, stride_allocStride + actualStrideSize);
                    checkpoint += 4;
                    // The checkpoint waits line this worker's strides up with the other three
                    // workers.
                    s.awaitCheckpoint(checkpoint);
                    stride_allocStride += actualStrideSize;
                }

                // Handle requests to stop the test
                if (s.stopping) {
                    // Quarter 3 of the final round is arbitrated and recorded without clearing
                    // fields.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 3);
                // Any of the four workers can install the next WorkerSync; this one does so only
                // when tryStartUpdate returns true.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor4 over one stride of entries; no result object is passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ls_ss = ss;
            LLLLL_Result[] ls_r = rs;
            for (int iter = start; iter < end; iter++) {
                ls_ss[iter].actor4();
            }
        }

        /**
         * Drops the array references once the worker is done, as the other workers do.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
