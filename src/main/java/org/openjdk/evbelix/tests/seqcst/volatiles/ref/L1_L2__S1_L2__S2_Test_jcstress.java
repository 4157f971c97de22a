/*
 * Drives a three-actor stress run. sanityCheck first runs each actor once on one state, then hands
 * an estimator to config that times batched runs. internalRun fills strideSize × strideCount
 * state/result pairs and starts three counter threads that share those arrays. Each thread walks
 * every pair stride by stride, waiting at checkpoints of the shared WorkerSync. After each full
 * pass a thread arbitrates and records only its third of the pairs and clears them for another
 * pass, until a WorkerSync carrying stopping makes it record once more and return its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner bound to LLLLL_Result; config and control are not declared here and are inherited from
 * Runner, and the inner worker classes read them together with workerSync.
 */
public final class L1_L2__S1_L2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Each worker reads this once at the start of every round, and the worker whose tryStartUpdate
     * succeeds replaces it once per round; it is volatile so the others see the replacement, built
     * with the latest control.stopping, on their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs before resource calibration; if an actor throws, the
     * exception propagates and calibration is never reached.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; its only caller passes t as null, and only s and r are
     * used.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1_L2__S2_Test t;
        L1_L2__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1_L2__S2_Test t;
        L1_L2__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * Calls actor3, which takes no result, so r is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1_L2__S2_Test t;
        L1_L2__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * All three threads share one state s and one result r, so the actors run concurrently exactly
     * once; arbiter runs only after every thread has been joined, and the single outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__S1_L2__S2_Test s = new L1_L2__S1_L2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Threads are joined in start order; the first one holding a throwable ends the check by
        // rethrowing it, before the later threads are joined.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calibration thread that runs actor1 over every pair once and returns the allocation
     * AllocProfileSupport reports across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Bytes are read inside internalRun, around the loop only, so thread start-up falls
            // outside the measured span.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same as the actor1 calibration thread but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    /**
     * Calls actor3 with no result; rs is not read here and is only cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call records its outcomes into
     * the counter passed in from sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<LLLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs one batch of size pairs through all three actors and adds to the caller's totals.
         * costs[0] gains each thread's byte delta plus this thread's byte delta over the whole
         * call, and costs[1] gains the elapsed nanoseconds, so costs needs at least two slots.
         * With size 0 the threads do no work and only the overhead is added.
         */
        @Override
        public void runWith(int size, long[] costs) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1_L2__S2_Test[] ss = new L1_L2__S1_L2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int c = 0; c < size; c++) {
                L1_L2__S1_L2__S2_Test s = new L1_L2__S1_L2__S2_Test();
                LLLLL_Result result = new LLLLL_Result();

                rs[c] = result;
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's result and purge, but the method still moves
            // on to the next thread and to arbitration.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                t3.join();
                costs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            // Arbitration starts only after all three joins, then each outcome is recorded with
            // weight 1, giving size records per call.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            costs[0] += (endBytes - startBytes);
            costs[1] += (endTime - startTime);
        }

    }

    /**
     * Calibration is delegated to config; the estimator only supplies runWith, and config decides
     * which sizes to try.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> internalRun() {


        // One element per run, e.g. strideSize 100 and strideCount 30 give 3000 pairs, split
        // between threads by evbelix_ni_consume_final and evbelix_consume_reinit.
        int totalRuns = (config.strideSize * config.strideCount);
        // Every pair is created up front, before any worker starts, so the workers only index into
        // ready arrays.
        L1_L2__S1_L2__S2_Test[] ss = new L1_L2__S1_L2__S2_Test[totalRuns];
        LLLLL_Result[] rs = new LLLLL_Result[totalRuns];
        for (int c = 0; c < totalRuns; c++) {
            L1_L2__S1_L2__S2_Test s = new L1_L2__S1_L2__S2_Test();
            LLLLL_Result result = new LLLLL_Result();

            rs[c] = result;
            ss[c] = s;
        }

        // Created before any thread starts, so each worker's first read of workerSync finds it;
        // stopping starts false, and 3 is the number of workers added below.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);

        // Each worker gets the same two arrays and a null shared state; the list order matches
        // actor ids 0, 1 and 2, which pick the affinity slot and the result slice.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is raised at once, but the workers still finish the round
        // under the first WorkerSync, whose stopping is false, and stop on a later round; an
        // interrupt only ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Returns while the workers may still be running; they stop only at a round that uses a
        // WorkerSync created after this write.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally: the worker with this actorId arbitrates and records its own slice of the pairs
     * and leaves them unreset, since no pass follows; state_SHARED is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2_Test state_SHARED, int totalRuns, int actorId) {
        // Multiplying before dividing makes the three slices tile 0..totalRuns exactly: for
        // totalRuns 10 they are [0,3), [3,6) and [6,10). Dividing first would give 3 per slice and
        // leave index 9 uncounted.
        int base = actorId * totalRuns / 3;
        int key = (actorId + 1) * totalRuns / 3;
        for (int c = base; c < key; c++) {
            LLLLL_Result current = rs[c];
            ss[c].arbiter(current);
            counter.record(current, 1);
        }
    }

    /**
     * Uses the same slice and tally as the final variant, then clears both state fields and all
     * five result fields so the next pass starts from null values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2_Test state_SHARED, int totalRuns, int actorId) {
        int base = actorId * totalRuns / 3;
        int key = (actorId + 1) * totalRuns / 3;
        for (int c = base; c < key; c++) {
            LLLLL_Result current = rs[c];
            L1_L2__S1_L2__S2_Test obj = ss[c];
            obj.arbiter(current);
            counter.record(current, 1);
            // Clearing comes after recording, so the recorded outcome is the one just arbitrated;
            // each worker clears only its own slice.
            obj.x1 = null;
            obj.x2 = null;
            current.r1 = null;
            current.r2 = null;
            current.r3 = null;
            current.r4 = null;
            current.r5 = null;
        }
    }

    /**
     * Inner, non-static class because it reads config, workerSync and control of the enclosing
     * runner; it runs rounds of strides as actor id 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L2__S2_Test state_SHARED;

        public EvbelixThread_actor1(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2_Test state_SHARED) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.state_SHARED = state_SHARED;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // max and stride are read from config on each call; with strideSize 100 and
            // strideCount 30, a round is 30 strides of 100 pairs.
            int max = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int checkpoint = 0;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Held in a local so the whole round keeps using the same WorkerSync even after
                // another worker installs a new one in workerSync.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                // checkpoint grows by 3 per stride, the same 3 given to WorkerSync as the worker
                // count, so every worker waits on the same values 3, 6, 9 and so on, one per
                // stride.
                for (int c = 0; c < max; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the WorkerSync is made, so a stop request is seen only at
                // the end of a round that began with a sync created after that request.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, max, 0);
                    return counter;
                } else {
                    // Only the worker whose tryStartUpdate returns true creates the next
                    // WorkerSync, copying the current control.stopping; each worker reaching this
                    // branch then calls postUpdate on the old one.
                    evbelix_consume_reinit(counter, ss, rs, null, max, 0);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on pairs l to r−1; the arrays are copied into locals first so the loop reads
         * the fields once.
         */
        private void evbelix_stride_actor1(int l, int r) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_L2__S2_Test state = ss[c];
                LLLLL_Result result = rs[c];
                int trap = result.evbelix_trap;
                state.actor1(result);
            }
        }

        /**
         * Drops the array references so the finished thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state_SHARED = null;
        }
    }

    /**
     * Worker for actor id 1: same rounds as the actor1 worker, but it calls actor2 and binds to
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L2__S2_Test state_SHARED;

        public EvbelixThread_actor2(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2_Test state_SHARED) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.state_SHARED = state_SHARED;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int max = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int checkpoint = 0;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < max; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, max, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, max, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int l, int r) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_L2__S2_Test state = ss[c];
                LLLLL_Result result = rs[c];
                int trap = result.evbelix_trap;
                state.actor2(result);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state_SHARED = null;
        }
    }

    /**
     * Worker for actor id 2; its strides call actor3, which takes no result, so rs is read only by
     * the consume methods.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L2__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1_L2__S2_Test state_SHARED;

        public EvbelixThread_actor3(L1_L2__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2_Test state_SHARED) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.state_SHARED = state_SHARED;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int max = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int checkpoint = 0;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < max; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, max, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, max, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int l, int r) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state_SHARED = null;
        }
    }
}
