/*
 * Runs four actor methods of L1_L1__L2_L2__S1__S2_Test at the same time over many fresh instances,
 * then tallies the LLLLLL_Result that each instance holds after arbiter. sanityCheck first drives
 * one instance from four plain threads and then gives the config an estimator that measures time
 * and allocation for a given iteration count. internalRun preallocates strideSize × strideCount
 * state/result pairs, starts one worker per actor and raises control.stopping after config.time
 * milliseconds. Each worker runs every stride in step with the others through the shared volatile
 * workerSync, then judges and records its quarter of the pairs. It repeats until a sync created
 * after the stop request ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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
 * Runner parameterised by LLLLLL_Result. The four workers are inner classes because they read
 * config, control and workerSync from this runner.
 */
public final class L1_L1__L2_L2__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {

    /**
     * Volatile because workers replace it between rounds while the other workers read it at the
     * start of their next round. Each round reads it once into a local, so a replacement never
     * affects a round that is already running.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * API check comes first, so an actor that throws stops the run before the longer resource
     * estimation starts.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> currentCounter) throws Throwable {
        evbelix_sanityCheck_API(currentCounter);
        evbelix_sanityCheck_Resource(currentCounter);
    }

    /**
     * Runs actor1 once, on its own thread, against the single shared instance. The t field is kept
     * only so purge can clear it; every caller shown passes null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor2 get the result object; actor3 and actor4 are called without it.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
     * One instance and one result are shared by all four threads, so the actors really run against
     * the same object. A throwable is rethrown in join order, actor1 first, so a failure in actor1
     * is reported even if actor3 also failed.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> currentCounter) throws Throwable {
        L1_L1__L2_L2__S1__S2_Test s = new L1_L1__L2_L2__S1__S2_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any is joined, so the actors can overlap instead of
        // running one after another.
        a1.start(); a2.start(); a3.start(); a4.start();
        // purge runs only after the throwable check; if a thread failed, the method exits by
        // rethrowing and the later threads are neither checked nor purged.
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge();
        a2.join(); if (a2.throwable() != null) throw a2.throwable(); a2.purge();
        a3.join(); if (a3.throwable() != null) throw a3.throwable(); a3.purge();
        a4.join(); if (a4.throwable() != null) throw a4.throwable(); a4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effects. The single
        // result is then counted once.
        s.arbiter(r);
        currentCounter.record(r, 1);
    }

    /**
     * Allocation-measuring worker for the resource estimate: internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes() across one pass of actor1 over the first iters
     * pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Runs the pairs in index order with no synchronisation against the other three workers,
         * which walk the same arrays at their own pace.
         */
        private void evbelix_check_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Clears the array references so this thread object no longer keeps the arrays reachable
         * after the estimate.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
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
        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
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
     * Estimator handed to config.adjustStrideCount. Each runWith call performs one complete run of
     * iters fresh pairs and adds to two totals: results[0] for bytes and results[1] for
     * nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLLL_Result> currentCounter;

        public TestResourceEstimator(Counter<LLLLLL_Result> currentCounter) {
            this.currentCounter = currentCounter;
        }

        /**
         * iters sets both the array length and the loop bound of every worker, so each worker
         * touches indices 0 to iters-1. A value of 0 gives empty arrays and records nothing.
         */
        @Override
        public void runWith(int iters, long[] results) {
            // Clock and allocation readings bracket the whole call, including array setup, the
            // threads, arbiter and recording.
            long begin = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // Every iteration gets its own state and result object, so no index shares data with
            // another index.
            L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[iters];
            LLLLLL_Result[] rs = new LLLLLL_Result[iters];
            for (int i = 0; i < iters; i++) {
                L1_L1__L2_L2__S1__S2_Test s = new L1_L1__L2_L2__S1__S2_Test();
                rs[i] = new LLLLLL_Result();
                ss[i] = s;
            }
            // All four workers get the same arrays and count, so at each index the four actor
            // calls land on the same state object.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            a1.start(); a2.start(); a3.start(); a4.start();
            // results[0] gets each worker's own allocation delta. If a join is interrupted, that
            // worker's delta is not added and the worker is not purged.
            try { a1.join(); results[0] += a1.result(); a1.purge(); } catch (InterruptedException e) { /* better luck next time */ }
            try { a2.join(); results[0] += a2.result(); a2.purge(); } catch (InterruptedException e) { /* better luck next time */ }
            try { a3.join(); results[0] += a3.result(); a3.purge(); } catch (InterruptedException e) { /* better luck next time */ }
            try { a4.join(); results[0] += a4.result(); a4.purge(); } catch (InterruptedException e) { /* better luck next time */ }
            // Judging waits until all workers have been joined, so arbiter reads the final state
            // of each pair. Recording happens in a separate pass afterwards.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each result is recorded once, with a count of 1, into the counter shared with
            // sanityCheck.
            for (int i = 0; i < iters; i++) {
                currentCounter.record(rs[i], 1);
            }
            long end = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation of the whole call to results[0], on top of the per-worker deltas
            // added above. results[1] gets the elapsed wall time.
            results[0] += allocEnd - alloc;
            results[1] += end - begin;
        }

    }

    /**
     * adjustStrideCount receives an estimator that records into currentCounter, so outcomes seen
     * during estimation are counted as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> currentCounter) throws Throwable {
        ResourceEstimator ri = new TestResourceEstimator(currentCounter);
        config.adjustStrideCount(ri);
    }

    /**
     * Returns the started workers without waiting for them; collecting their counters is left to
     * the caller. The pairs are shared by every round, and consume_reinit resets them between
     * rounds instead of allocating new ones.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 pairs and three strides per round.
        int totalIters = config.strideSize * config.strideCount;

        L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[totalIters];
        LLLLLL_Result[] rs = new LLLLLL_Result[totalIters];
        for (int i = 0; i < totalIters; i++) {
            L1_L1__L2_L2__S1__S2_Test s = new L1_L1__L2_L2__S1__S2_Test();
            rs[i] = new LLLLLL_Result();
            ss[i] = s;
        }

        // The first sync is built with stopping false, so every worker finishes at least one round
        // through consume_reinit before any stop can take effect. The 4 is the number of workers,
        // matching the step by which checkpoints grow.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so a stop left over from an earlier run cannot be
        // copied into a sync built in this run.
        control.stopping = false;

        // Binds the launching thread when local affinity is requested. Any failure is swallowed,
        // so the run continues with default placement.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* the affinity cannot be set, run in default affinity */
            }
        }
        // List order is the worker index 0 to 3, which is also the tid each worker passes to the
        // consume methods and its index into localAffinityMap.
        ArrayList<CounterThread<LLLLLL_Result>> list = new ArrayList<CounterThread<LLLLLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLLL_Result> t : list) {
            t.start();
        }

        // With a zero or negative time, the sleep is skipped and stopping is raised right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Workers do not read this flag directly. It is copied into the next WorkerSync that a
        // worker creates, and that sync's stopping field ends the loop.
        control.stopping = true;

        return list;
    }

    /**
     * Final pass for one worker: runs arbiter on each pair in its quarter and records the result,
     * leaving the objects as they are.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> currentCounter,
                                     L1_L1__L2_L2__S1__S2_Test[] ss,
                                     LLLLLL_Result[] rs,
                                     L1_L1__L2_L2__S1__S2_Test s,
                                     int totalIters,
                                     int tid) {
        // The partition uses integer division with a multiply first, so the quarters tile the
        // array with no gap or overlap. Example with totalIters 10: tid 0 covers 0–1, tid 1 covers
        // 2–4 (10*1/4=2 to 10*2/4=5), tid 2 covers 5–6, and tid 3 covers 7–9.
        int totalThreads = 4;
        int base = totalIters * tid / totalThreads;
        int bound = totalIters * (tid + 1) / totalThreads;

        for (int c = base; c < bound; c++) {
            LLLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            currentCounter.record(r, 1);
        }

    }

    /**
     * Between-round pass over the same quarter: judges and records each pair, then resets its
     * fields to null so the pair can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> currentCounter,
                                   L1_L1__L2_L2__S1__S2_Test[] ss,
                                   LLLLLL_Result[] rs,
                                   L1_L1__L2_L2__S1__S2_Test s,
                                   int totalIters,
                                   int tid) {
        int totalThreads = 4;
        int base = totalIters * tid / totalThreads;
        int bound = totalIters * (tid + 1) / totalThreads;

        for (int c = base; c < bound; c++) {
            LLLLLL_Result r = rs[c];
            L1_L1__L2_L2__S1__S2_Test s0 = ss[c];
            s0.arbiter(r);
            // Clears the state fields only after arbiter has read them, so the next round's actors
            // start from null.
            s0.x1 = null;
            s0.x2 = null;
            // Records before the result fields are cleared; swapping these lines would record the
            // cleared values.
            currentCounter.record(r, 1);
            // Each of the six result fields is cleared so no value from this round carries into
            // the next one.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }

    }

    /**
     * Long-running worker for actor1, index 0. It needs the enclosing runner for config, control
     * and the shared workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {

        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;


        public EvbelixThread_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride, then decides from the sync that round used whether this is
         * the last pass. A stop request therefore ends the loop only in a round whose sync was
         * built after the request.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // The counter is local to this worker and holds only the outcomes of its own quarter.
            // It is what internalRun hands back.
            Counter<LLLLLL_Result> currentCounter = new Counter<LLLLLL_Result>();

            // Pins this worker to localAffinityMap[0]; unlike the launcher, a failure here is not
            // caught.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so awaitCheckpoint and the stopping check below use the
                // same sync even if another worker installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Example: with totalIters 300 and strideSize 100, the strides start at 0, 100 and
                // 200, and the checkpoint targets are 4, 8 and 12.
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    // The target grows by 4, the worker count, after each stride, so every worker
                    // asks for the same value at the same stride.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from the sync rather than control, so all four workers,
                // which share one sync per round, make the same choice.
                if (sync.stopping) {
                    evbelix_ni_consume_final(currentCounter, ss, rs, s, totalIters, 0);
                    break;
                } else {
                    evbelix_consume_reinit(currentCounter, ss, rs, s, totalIters, 0);
                }

                // Only a worker for which tryStartUpdate returns true builds the next sync, and it
                // copies the current control.stopping into that sync. postUpdate is then called by
                // every worker, winner or not.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return currentCounter;
        }

        /**
         * Walks the half-open range from base1 to bound, the same slice the other workers use in
         * this stride.
         */
        private void evbelix_stride_actor1(int base1, int bound) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = base1; c < bound; c++) {
                L1_L1__L2_L2__S1__S2_Test s0 = ss[c];
                LLLLLL_Result r0 = rs[c];
                int marker = r0.evbelix_trap;
                s0.actor1(r0);
            }
        }

        /**
         * Called after the run to drop the shared arrays, so the finished thread object no longer
         * keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2, index 1: same round structure as the actor1 worker, with affinity slot 1
     * and tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {

        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;


        public EvbelixThread_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Round loop as in the actor1 worker. Its quarter of judging and recording starts at
         * totalIters * 1 / 4.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLLL_Result> currentCounter = new Counter<LLLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(currentCounter, ss, rs, s, totalIters, 1);
                    break;
                } else {
                    evbelix_consume_reinit(currentCounter, ss, rs, s, totalIters, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return currentCounter;
        }

        private void evbelix_stride_actor2(int base1, int bound) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = base1; c < bound; c++) {
                L1_L1__L2_L2__S1__S2_Test s0 = ss[c];
                LLLLLL_Result r0 = rs[c];
                int marker = r0.evbelix_trap;
                s0.actor2(r0);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3, index 2. It never touches the result objects during strides, but it still
     * judges and records its quarter of them.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {

        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;


        public EvbelixThread_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLLL_Result> currentCounter = new Counter<LLLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(currentCounter, ss, rs, s, totalIters, 2);
                    break;
                } else {
                    evbelix_consume_reinit(currentCounter, ss, rs, s, totalIters, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return currentCounter;
        }

        /**
         * Calls actor3 without a result object; rs is loaded into a local only as the other stride
         * methods do.
         */
        private void evbelix_stride_actor3(int base1, int bound) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = base1; c < bound; c++) {
                L1_L1__L2_L2__S1__S2_Test s0 = ss[c];
                s0.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4, index 3. It judges the last quarter, which runs up to totalIters because
     * (3+1)*totalIters/4 equals totalIters.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {

        L1_L1__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;


        public EvbelixThread_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Round loop as in the other workers, using affinity slot 3 and tid 3 for its quarter.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor4() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLLL_Result> currentCounter = new Counter<LLLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(currentCounter, ss, rs, s, totalIters, 3);
                    break;
                } else {
                    evbelix_consume_reinit(currentCounter, ss, rs, s, totalIters, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return currentCounter;
        }

        /**
         * Calls actor4 on each state in the stride, without a result object.
         */
        private void evbelix_stride_actor4(int base1, int bound) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = base1; c < bound; c++) {
                L1_L1__L2_L2__S1__S2_Test s0 = ss[c];
                s0.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
