/*
 * Runs a four-actor concurrency test over instances of L1_L2_L1__S1__S1__S2_Test and tallies each
 * instance's IIIII_Result in a Counter. sanityCheck first runs every actor once on a single
 * instance. It then has TestResourceEstimator time a trial stride so the config can adjust its
 * stride count. internalRun fills shared arrays of instances and results and starts four worker
 * threads, each calling one actor method on every slot in chunks, then raises control.stopping
 * after config.time milliseconds. Workers meet at checkpoints of a shared WorkerSync after each
 * chunk, then each arbitrates, records and resets its own quarter of the slots before another
 * round, until a round's sync reports stopping.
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
import org.openjdk.evbelix.util.Counter;

/**
 * Extends Runner, which supplies the config and control fields used throughout; the type argument
 * fixes the result type that every Counter here records.
 */
public final class L1_L2_L1__S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Volatile because one worker writes a replacement at the end of a round while the other three
     * read it at the top of their loops.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The single-instance API check runs first, so an exception from an actor or the arbiter
     * surfaces before the estimator drives many instances.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s with the shared result r; internalRun uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
         * Called after the thread is joined, so the finished thread object no longer holds the
         * instance and result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result, so r is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor2 check thread, calling actor3 with no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4 with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
     * All four actors share one instance and one result, the same pairing as one slot of the main
     * run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2_L1__S1__S1__S2_Test t = new L1_L2_L1__S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor4(null, t, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Threads are joined in start order, and the first throwable found in that order is
        // rethrown.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // arbiter runs only after all four joins, so it sees every actor's effects; the result is
        // then counted once.
        t.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over every slot of a trial and returns the allocation delta measured around that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocated bytes are read before and after the loop; the difference becomes this
            // thread's result, which runWith adds into results[0].
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }

        /**
         * Slot c pairs ss[c] with rs[c]; size is the trial stride, so both arrays must hold at
         * least that many entries.
         */
        private void evbelix_check_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                IIIII_Result r = rs[c];
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor1 resource thread, but actor2 takes no result, so rs is unused in its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor2 resource thread, calling actor3 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor2 resource thread, calling actor4 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one trial of a given stride for config.adjustStrideCount. results[0] gathers bytes
     * and results[1] nanoseconds, both added to rather than overwritten, so repeated calls sum.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] results) {
            long startTime = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results are built for each call, so no trial reuses state from
            // an earlier one.
            L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[stride];
            IIIII_Result[] rs = new IIIII_Result[stride];
            for (int i = 0; i < stride; i++) {
                L1_L2_L1__S1__S1__S2_Test t = new L1_L2_L1__S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            t0.start();
            t1.start();
            t2.start();
            t3.start();

            // Each worker's own allocation delta is added as it is joined; an interrupted join
            // skips that worker's result and purge.
            try { t0.join(); results[0] += t0.result(); t0.purge(); } catch (InterruptedException e) {}
            try { t1.join(); results[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
            try { t2.join(); results[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
            try { t3.join(); results[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}

            // Arbitration waits until all four threads are joined; recording then adds one entry
            // per slot, stride entries in all.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-call delta, which also covers array setup, arbitration and recording, is
            // added on top of the per-thread deltas.
            results[0] += endMem - startMem;
            results[1] += endTime - startTime;
        }
    }
    /**
     * The config chooses the stride count from the estimator's measurements; results recorded
     * during trials land in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total slots per round; for example strideSize 100 and strideCount 3 give 300 slots,
        // which each worker visits in three chunks of 100.
        int stride = config.strideSize * config.strideCount;
        L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[stride];
        IIIII_Result[] rs = new IIIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L2_L1__S1__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }
        // Built with stopping false and a party count of 4, matching the four workers started
        // below and the steps of 4 in their checkpoint targets.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, since every replacement WorkerSync is built from this
        // flag.
        control.stopping = false;

        // A failure to bind here is ignored and the run continues without it.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // no affinity support, ignore
            }
        }

        // Each worker gets null for test; they work only on ss and rs.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null) );
        threads.add(new EvbelixThread_actor2(ss, rs, null) );
        threads.add(new EvbelixThread_actor3(ss, rs, null) );
        threads.add(new EvbelixThread_actor4(ss, rs, null) );
        for (CounterThread t : threads) {
            t.start();
        }

        // With time 0 or less the flag is raised straight away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        // Workers never read this flag directly; it reaches them only through the next replacement
        // WorkerSync built from it, so they stop only after a round whose sync was built after
        // this point.
        control.stopping = true;

        // Returned while the workers may still be running; each thread's Counter is the value of
        // its internalRun.
        return threads;
    }

    /**
     * Arbitrates and records this thread's quarter of the slots without resetting them, as the
     * worker returns right after. The bounds use integer division: with stride 10, threads 0 to 3
     * get [0,2), [2,5), [5,7) and [7,10), so the quarters tile the array with no gap or overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int stride, int threadId) {
        int start = threadId * stride / 4;
        int end = (threadId + 1) * stride / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);

            counter.record(r, 1);

        }
    }
    /**
     * Same partition as evbelix_ni_consume_final, but each slot is also zeroed so the next round's
     * actors start again from zero in x1, x2 and r1 to r5.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int stride, int threadId) {
        int start = threadId * stride / 4;
        int end = (threadId + 1) * stride / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L1__S1__S1__S2_Test t = ss[c];
            t.arbiter(r);
            // reinit
            t.x1 = 0;
            t.x2 = 0;
            // record
            counter.record(r, 1);

            // The result is zeroed only after record, so the counter is given the values the
            // arbiter produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, an inner class so it can read config, control and workerSync from the
     * enclosing runner. The other workers differ only in actor method, affinity map index and
     * partition index.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;

        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds one counter per worker, filled across all rounds and returned once a round's sync
         * reports stopping.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int stride = config.strideSize * config.strideCount;
            final int localStride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the first entry of localAffinityMap; workers 2 to 4 use entries 1 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint, the stopping test and postUpdate in
                // this round use the same WorkerSync even after a worker replaces the field.
                WorkerSync sync = workerSync;
                int syncMe = 0;
                // The checkpoint target grows by 4 per chunk; with strideCount 3 it takes the
                // values 4, 8 and 12 in one round, and resets to 0 for the next round's new sync.
                for (int s = 0; s < stride; s += localStride) {
                    evbelix_stride_actor1(s, s + localStride);
                    syncMe += 4;
                    sync.awaitCheckpoint(syncMe);
                }
                // Checked only after the full stride, so the last round's slots are still
                // arbitrated and recorded before returning.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }
                // Each worker handles only its own quarter here, so the four arbitrate in parallel
                // without sharing slots.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                // Only the worker for which tryStartUpdate succeeds installs the next WorkerSync,
                // copying the current control.stopping; all four still call postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [lo, hi), passing each slot's own result; actor1 is the only actor
         * given a result.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            final L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                IIIII_Result r = rs[c];
                int trapCount = r.evbelix_trap;
                t.actor1(r);
            }
        }
        /**
         * Drops the shared arrays so the finished thread object no longer holds them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Worker for actor2, following the actor1 worker round for round with affinity entry 1 and
     * partition index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;

        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int localStride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncMe = 0;
                for (int s = 0; s < stride; s += localStride) {
                    evbelix_stride_actor2(s, s + localStride);
                    syncMe += 4;
                    // Every worker must use the same chunk size and count so their checkpoint
                    // targets line up.
                    sync.awaitCheckpoint(syncMe);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on slots [lo, hi); rs is copied to a local but not used.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
            final L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor2();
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
     * Worker for actor3, following the actor1 worker round for round with affinity entry 2 and
     * partition index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;

        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int localStride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncMe = 0;
                for (int s = 0; s < stride; s += localStride) {
                    evbelix_stride_actor3(s, s + localStride);
                    syncMe += 4;
                    sync.awaitCheckpoint(syncMe);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }
                // Resets its quarter, the same [start, end) range it recorded, before joining the
                // next round.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 on slots [lo, hi) with no result argument.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
            final L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor3();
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
     * Worker for actor4, following the actor1 worker round for round with affinity entry 3 and
     * partition index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;

        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int localStride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncMe = 0;
                for (int s = 0; s < stride; s += localStride) {
                    evbelix_stride_actor4(s, s + localStride);
                    syncMe += 4;
                    sync.awaitCheckpoint(syncMe);
                }
                if (sync.stopping) {
                    // Partition index 3 covers the last quarter up to stride, so any remainder of
                    // the division lands here.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on slots [lo, hi) with no result argument.
         */
        private void evbelix_stride_actor4(int lo, int hi) {
            final L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                L1_L2_L1__S1__S1__S2_Test t = ss[c];
                t.actor4();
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
