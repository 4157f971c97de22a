/*
 * Runs a four-thread stress test over arrays of independent L1_L2__L2_S1__S1__S2_Test instances
 * and tallies the LLLLL_Result each instance ends with. sanityCheck first runs one instance once
 * on four plain threads, then hands the config an estimator that runs batches and sums their
 * allocation and time. internalRun fills arrays of state/result pairs and starts four
 * CounterThread workers, each calling one actor method on every index stride by stride; it stops
 * them after config.time milliseconds. Workers share the arrays, the volatile workerSync and
 * control.stopping. After each full pass every worker runs arbiter on its own quarter of the
 * indices and records those results in its own Counter; unless stopping, it also clears the fields
 * for the next pass.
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
 * Runner bound to LLLLL_Result, so every Counter and CounterThread in this class counts that
 * result type.
 */
public final class L1_L2__L2_S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Read by all four workers at the top of each pass and replaced by whichever worker wins
     * tryStartUpdate. Being volatile, a replacement written by one worker is visible to the others
     * when they next read the field.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource check. An exception thrown in the
     * first skips the second.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Wraps one call of actor1 on the shared state for the API check; field t is passed null by
     * the only caller shown.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
            // Dropping the references lets the state and result be collected even while the thread
            // object is still reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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
        L1_L2__L2_S1__S1__S2_Test t;
        L1_L2__L2_S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, LLLLL_Result r) {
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

    /**
     * Runs the four actors once, concurrently, on one shared state and one shared result, then
     * arbiter, then records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> result) throws Throwable {
        L1_L2__L2_S1__S1__S2_Test state = new L1_L2__L2_S1__S1__S2_Test();
        LLLLL_Result real = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, real);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, real);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, real);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, real);
        // All four are started before any join, so the actors can overlap in time rather than
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in order t1 to t4 and rethrows the first throwable found in that order. A failure
        // in t1 therefore hides one in a later thread, and the later threads are left unpurged.
        t1.join();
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
        // arbiter runs only after all four joins, so it sees every actor's writes, since
        // Thread.join gives a happens-before edge.
        state.arbiter(real);
        result.record(real, 1L);
    }

    /**
     * Runs actor1 over the first size elements of the shared arrays for the resource estimate and
     * returns the bytes the running thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation count is read before and after the loop, so the returned value is the
            // delta; for example 1000 before and 4200 after gives 3200.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Index c pairs ss[c] with rs[c], so both arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size is left as is because it is a primitive and keeps nothing reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to the config by evbelix_sanityCheck_Resource; each runWith call does a
     * full batch of level instances and records their outcomes into the shared Counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> result;

        public TestResourceEstimator(Counter<LLLLL_Result> result) {
            this.result = result;
        }

        /**
         * Adds to results[0] and results[1] rather than overwriting them, so repeated calls
         * accumulate into the caller's array. results must have at least two slots.
         */
        @Override
        public void runWith(int level, long[] results) {
            long timeBefore   = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            // One fresh state and one fresh result per index, so each of the level runs is
            // independent of the others.
            L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[level];
            LLLLL_Result[] rs = new LLLLL_Result[level];
            for (int c = 0; c < level; c++) {
                L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
                rs[c] = new LLLLL_Result();
                ss[c] = s;
            }
            // All four workers share the same arrays and loop over the same level indices, each
            // calling its own actor.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, level);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, level);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, level);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, level);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is wrapped on its own. An InterruptedException on one thread skips only
            // that thread's result and purge, and the remaining threads are still joined.
            try {
                t1.join();
                // The per-thread allocation delta is added to results[0] on top of the whole-batch
                // delta added further down.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // arbiter runs on every index only after all four joins, so it sees the actors' final
            // writes.
            for (int c = 0; c < level; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Each outcome is recorded with weight 1, so a level of 8 adds 8 observations to the
            // Counter.
            for (int c = 0; c < level; c++) {
                result.record(rs[c], 1L);
            }
            long timeAfter   = System.nanoTime();
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets the bytes allocated across the whole batch, including the arrays,
            // the fresh objects and the worker threads. results[1] gets elapsed nanoseconds from
            // before the allocation to after the recording.
            results[0] += allocAfter - allocBefore;
            results[1] += timeAfter - timeBefore;
        }

    }

    /**
     * The estimator carries the Counter, so any outcome seen during estimation is recorded in the
     * same result set as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Sets up the state arrays and the first WorkerSync, starts the four workers, waits out the
     * configured time, then raises control.stopping. It returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Every worker recomputes this same product, so all agree on the array length. For example
        // strideSize 5 and strideCount 3 give 15 pairs.
        final int arraySize = config.strideSize * config.strideCount;
        final L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[arraySize];
        final LLLLL_Result[] rs = new LLLLL_Result[arraySize];
        for (int c = 0; c < arraySize; c++) {
            ss[c] = new L1_L2__L2_S1__S1__S2_Test();
            rs[c] = new LLLLL_Result();
        }
        // The first sync is built with stopping false and a party count of 4, matching the four
        // workers started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so a sync built by a worker before the timer ends
        // carries false.
        control.stopping = false;
        // Binding is best effort; any exception is swallowed so the test still runs without
        // affinity.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        // Workers are given null for state; the consume methods receive it but the shown loops
        // only use ss and rs.
        final ArrayList<CounterThread<LLLLL_Result>> runThreads = new ArrayList<>(4);
        runThreads.add(new EvbelixThread_actor1(ss, rs, null));
        runThreads.add(new EvbelixThread_actor2(ss, rs, null));
        runThreads.add(new EvbelixThread_actor3(ss, rs, null));
        runThreads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : runThreads) {
            t.start();
        }
        // A time of zero or less skips the wait, so stopping is raised at once. The workers still
        // finish at least their current pass.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // break early
            }
        }
        // Workers do not read this directly. It is copied into the next WorkerSync when a worker
        // wins tryStartUpdate, and workers test sync.stopping after finishing a pass on that newer
        // sync.
        control.stopping = true;
        return runThreads;
    }

    /**
     * Final consume for one worker. It runs arbiter and records the results for the worker's
     * quarter of the indices without clearing anything, since the worker leaves its loop right
     * after.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> result, L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state, int arraySize, int threadIndex){
        // The bounds split arraySize into four contiguous ranges that do not overlap and together
        // cover every index, because each end equals the next start. For arraySize 10 the ranges
        // are [0,2), [2,5), [5,7) and [7,10).
        int startIndex = (threadIndex * arraySize) / 4;
        int endIndex = ((threadIndex + 1) * arraySize) / 4;
        for (int c = startIndex; c < endIndex; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            result.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but after arbiter and record it clears the state
     * and result fields so the next pass starts every pair from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> result, L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state, int arraySize, int threadIndex){
        int startIndex = (threadIndex * arraySize) / 4;
        int endIndex = ((threadIndex + 1) * arraySize) / 4;
        for (int c = startIndex; c < endIndex; c++) {
            LLLLL_Result r = rs[c];
            L1_L2__L2_S1__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // Cleared only after arbiter has read them and before the next pass writes them again.
            s.x1 = null;
            s.x2 = null;
            result.record(r, 1L);
            // Nulled only after record, so the Counter has already taken this pass's outcome
            // before the fields are wiped.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and owning quarter 0 of the arrays for consume.
     * Inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test state;

        public EvbelixThread_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops pass after pass. Each pass runs actor1 over all strides, then consumes this
         * worker's quarter, then helps swap in a fresh WorkerSync. The loop ends once a pass ran
         * under a sync whose stopping flag is set.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int arraySize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // allocate counter per thread
            final Counter<LLLLL_Result> result = new Counter<>();
            // localAffinityMap must have at least four entries when affinity is on; each worker
            // uses its own fixed index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                int checkpoints = 0;
                // Captured once per pass, so the stride loop, the stopping test and postUpdate all
                // use the same sync even if another worker replaces the field meanwhile.
                final WorkerSync sync = workerSync;
                // strideSize must be positive, or c never advances. With arraySize 15 and
                // strideSize 5 the strides are [0,5), [5,10) and [10,15).
                for (int c = 0; c < arraySize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Count grows by 4 per stride, matching the party count of 4 given to
                    // WorkerSync, so the third stride above waits on checkpoint 12.
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                // stopping was fixed when this sync was built. So a stop raised by the timer takes
                // effect one pass after a worker builds a sync that saw it.
                if (sync.stopping) {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, state, arraySize, 0);
                    break;
                } else {
                    // Every worker consumes only its own quarter, so each index is arbitrated and
                    // cleared exactly once per pass across the four workers.
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, state, arraySize, 0);
                }
                // Only the worker for which tryStartUpdate returns true builds the next sync. The
                // others keep using the captured one until their next pass reads the field again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the captured sync, whether or not it built the
                // replacement.
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Calls actor1 on each pair in [from, to) with the pair's own result object, so writes
         * from different indices never share a result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final L1_L2__L2_S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                final int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays so they can be collected while the thread object is still held by
         * the caller's list.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    /**
     * Worker for actor2, identical in flow to the actor1 worker but bound to affinity slot 1 and
     * consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test state;

        public EvbelixThread_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1. Consume uses thread index 1, so with arraySize 10 this worker
         * arbitrates indices 2 to 4.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int arraySize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // allocate counter per thread
            final Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int checkpoints = 0;
                final WorkerSync sync = workerSync;
                for (int c = 0; c < arraySize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, state, arraySize, 1);
                    break;
                } else {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, state, arraySize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final L1_L2__L2_S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                final int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    /**
     * Worker for actor3, bound to affinity slot 2 and consuming quarter 2. Its actor takes no
     * result argument.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test state;

        public EvbelixThread_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as the other workers. With arraySize 10, thread index 2 arbitrates
         * indices 5 and 6.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int arraySize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // allocate counter per thread
            final Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                int checkpoints = 0;
                final WorkerSync sync = workerSync;
                for (int c = 0; c < arraySize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, state, arraySize, 2);
                    break;
                } else {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, state, arraySize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        /**
         * actor3 takes no result, so rs is loaded but only the state array is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final L1_L2__L2_S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    /**
     * Worker for actor4, bound to affinity slot 3 and consuming the last quarter, which always
     * ends at arraySize.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S1__S2_Test state;

        public EvbelixThread_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S1__S2_Test state) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as the other workers. With arraySize 10, thread index 3 arbitrates
         * indices 7 to 9.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int arraySize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // allocate counter per thread
            final Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                int checkpoints = 0;
                final WorkerSync sync = workerSync;
                for (int c = 0; c < arraySize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, state, arraySize, 3);
                    break;
                } else {
                    L1_L2__L2_S1__S1__S2_Test_jcstress.evbelix_consume_reinit(result, ss, rs, state, arraySize, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Like actor3, actor4 writes no result object directly, so only the state at each index in
         * [from, to) is touched.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                final L1_L2__L2_S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and state; the caller still holds this thread in the list returned by
         * internalRun.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

}
