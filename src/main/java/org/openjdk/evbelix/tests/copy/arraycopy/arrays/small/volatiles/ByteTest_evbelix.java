/*
 * Drives the ByteTest race: sanityCheck runs each actor once on one state, then an estimator runs
 * both actors over batches to measure allocation and time. internalRun builds one ByteTest and one
 * ZIB_Result per slot and starts one thread per actor. Both threads walk the slots stride by
 * stride, meeting at a checkpoint on the shared WorkerSync after each stride. At the end of each
 * round every thread records and resets its own half of the results, and one thread installs a new
 * WorkerSync that carries the stop flag into the next round.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIB_Result;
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
 * Runs ByteTest's two actors over many instances, stride by stride, and tallies the observed
 * results.
 */
public final class ByteTest_evbelix extends Runner<ZIB_Result> {

    /**
     * Shared by both actor threads. Each round reads it once, and at the round's end the thread
     * that wins tryStartUpdate replaces it; it is volatile so the other thread reads the new
     * instance when its next round starts.
     */
    volatile WorkerSync workerSync;

    public ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; if it throws, the exception propagates and the resource estimation
     * never starts.
     */
    @Override
    public void sanityCheck(Counter<ZIB_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteTest t;
        ByteTest s;
        ZIB_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, ZIB_Result r) {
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
         * Dropping the references lets the state and result objects be collected once the thread
         * is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteTest t;
        ByteTest s;
        ZIB_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, ZIB_Result r) {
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
     * Runs each actor once on one fresh instance so exceptions surface early. A throwable from
     * either thread is rethrown before that thread's references are purged.
     */
    private void evbelix_sanityCheck_API(Counter<ZIB_Result> counter) throws Throwable {
        ByteTest tt = new ByteTest();
        ZIB_Result r = new ZIB_Result();

        // Both threads get the same state and the same result, so this one-shot run is a real race
        // between the two actors.
        VoidThread threadactor1 = new EvbelixThread_APICheck_actor1(null, tt, r);
        VoidThread threadactor2 = new EvbelixThread_APICheck_actor2(null, tt, r);
        threadactor1.start();
        threadactor2.start();

        // Joins in order: a throwable from the actor1 thread is rethrown before the actor2 thread
        // is joined or checked.
        threadactor1.join();
        if (threadactor1.throwable() != null) {
            throw threadactor1.throwable();
        } else {
            threadactor1.purge();
        }

        threadactor2.join();
        if (threadactor2.throwable() != null) {
            throw threadactor2.throwable();
        } else {
            threadactor2.purge();
        }

        // Reached only if neither thread threw; the single observed result is counted once.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every instance in one pass, with no strides or checkpoints, so the
     * estimator sees the cost of a whole batch.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteTest[] ss; ZIB_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, ZIB_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }

        /**
         * Returns the bytes allocated while this thread runs the actor over every instance.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(ByteTest[] ss, ZIB_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteTest[] ss; ZIB_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, ZIB_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(ByteTest[] ss, ZIB_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs both actors over a fresh batch of a given size and records the results into the counter
     * passed in by evbelix_sanityCheck_Resource, so the results of estimation runs are recorded
     * too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIB_Result> counter;
        public TestResourceEstimator(Counter<ZIB_Result> counter) { this.counter = counter; }

        /**
         * Adds allocated bytes to accum[0] and elapsed nanoseconds to accum[1] for a run over
         * iters instances. If a join is interrupted, that thread's bytes are not added.
         */
        @Override
        public void runWith(int iters, long[] accum) {
            // Start time and allocation are read before the batch is built, so creating the states
            // and results counts toward both figures.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // A new batch is built on each call; with iters 0 both threads run no actor and
            // nothing is recorded.
            ByteTest[] ss = new ByteTest[iters];
            ZIB_Result[] rs = new ZIB_Result[iters];

            for (int i = 0; i < iters; i++) {
                ByteTest tt = new ByteTest();

                ZIB_Result r = new ZIB_Result();

                ss[i] = tt;
                rs[i] = r;
            }

            // Both threads get the same arrays and walk them from index 0 at the same time, with
            // no checkpoint between them.
            LongThread ta1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread ta2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            ta1.start();
            ta2.start();

            try {
                ta1.join();
                accum[0] += ta1.result();
                ta1.purge();
            } catch (InterruptedException e) { }
            try {
                ta2.join();
                accum[0] += ta2.result();
                ta2.purge();
            } catch (InterruptedException e) { }

            // Recording starts only after both joins have returned, so every actor2 call has
            // finished writing its result unless a join was interrupted.
            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1L);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // This span covers setup, both actor passes and recording, and is added on top of the
            // per-thread byte counts added above.
            accum[0] += a2 - a1;
            accum[1] += t2 - t1;
        }
    }

    /**
     * Second step of sanityCheck; the counter passed on here receives every result the estimator's
     * runs produce.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZIB_Result> counter) throws Throwable {
        // The stride count is adjusted from what the estimator measures.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared states and the first sync, starts both actor threads, sleeps for
     * config.time milliseconds, then raises the stop flag and returns the threads.
     */
    @Override
    public ArrayList<CounterThread<ZIB_Result>> internalRun() {
        // One state instance and one result per slot across all strides. For example, a stride
        // size of 4 and a stride count of 3 gives 12.
        int numThreads = config.strideSize * config.strideCount;
        // Built before any thread starts and reused every round; evbelix_consume_reinit resets
        // each slot between rounds instead of allocating new ones.
        ByteTest[] ss = new ByteTest[numThreads];
        ZIB_Result[] rs = new ZIB_Result[numThreads];

        for (int c = 0; c < numThreads; c++) {
            ByteTest tt = new ByteTest();

            ZIB_Result r = new ZIB_Result();

            ss[c] = tt;
            rs[c] = r;
        }

        // Two parties, one for each actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start because each later WorkerSync copies this flag when it
        // is built; a leftover true would make the second round the last.
        control.stopping = false;
        // A failed bind is not fatal: the exception is dropped and setup carries on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<ZIB_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZIB_Result> t : threads) {
            t.start();
        }

        // The first sync is always built with stopping false, so every run lasts at least two full
        // rounds, even when time is zero.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { } // continue stopping
        }
        // The threads are returned still running. They leave their loop once a round's sync was
        // created with stopping set.
        control.stopping = true;
        return threads;
    }

    /**
     * Final round: results are recorded without a reset, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<ZIB_Result> counter, ByteTest[] ss, ZIB_Result[] rs, ByteTest t, int numStrides, int threadNum) {
        // Each of the two actor threads handles its own half of the instances. With 7 instances,
        // thread 0 takes 0..2 and thread 1 takes 3..6, with no gap or overlap.
        int start = threadNum * numStrides / 2;
        // mid is exclusive; for thread 1 it equals numStrides, so the last slot is always
        // included. With 12 instances the halves are 0..5 and 6..11.
        int mid = (threadNum + 1) * numStrides / 2;

        for (int c = start; c < mid; c++) {
            ZIB_Result r = rs[c]; ByteTest tt = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Records this round's results and returns each instance to its initial state: copy is null
     * and the result fields are false or zero. Recording must come before the reset, or the zeroed
     * values would be counted.
     */
    public static void evbelix_consume_reinit(Counter<ZIB_Result> counter, ByteTest[] ss, ZIB_Result[] rs, ByteTest t, int numStrides, int threadNum) {
        int start = threadNum * numStrides / 2;
        int mid = (threadNum + 1) * numStrides / 2;

        for (int c = start; c < mid; c++) {
            ZIB_Result r = rs[c];
            // Without this, the next round's actor2 could read the array published in the previous
            // round instead of racing a new one.
            ss[c].copy = null;
            counter.record(r, 1L);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZIB_Result> {
        ByteTest[] ss; ZIB_Result[] rs; ByteTest t;

        public EvbelixThread_actor1(ByteTest[] ss, ZIB_Result[] rs, ByteTest t) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.t = t; }

        @Override
        public Counter<ZIB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIB_Result> evbelix_iteration_actor1() {
            // numStrides holds the instance count, strideSize times strideCount; it bounds both
            // the stride loop and the halves split at the end of a round.
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIB_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 0 here and 1 in the actor2 thread give each actor its own entry of the
                // affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the stride loop and the stop check use the same sync
                // even after another thread replaces workerSync.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // With strideSize 4 and 12 instances, the strides are 0..3, 4..7 and 8..11, and
                // the checkpoints awaited are 2, 4 and 6.
                for (int strideStart = 0; strideStart < numStrides; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // The checkpoint grows by 2, the actor count given to WorkerSync, once per
                    // stride.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Read from this round's sync rather than from control.stopping, so both threads
                // decide the same way whether this round is the last.
                if (sync.stopping) {
                    // Index 0 records the lower half of the results; the actor2 thread passes 1
                    // for the upper half.
                    evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 0);
                    break;
                } else {
                    // Each thread records and resets only its own half, so together they touch
                    // every slot exactly once per round.
                    evbelix_consume_reinit(counter, ss, rs, null, numStrides, 0);
                    // Only the thread that wins tryStartUpdate builds the next sync. It copies
                    // control.stopping, so a stop request ends the round after it is seen.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            ByteTest[] ss = this.ss;
            ZIB_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Mirror of the actor1 thread with the same rounds, strides and checkpoints, but it calls
     * actor2 with each slot's result, binds from affinity entry 1 and owns the upper half of the
     * results.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZIB_Result> {
        ByteTest[] ss; ZIB_Result[] rs; ByteTest t;

        public EvbelixThread_actor2(ByteTest[] ss, ZIB_Result[] rs, ByteTest t) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.t = t; }

        @Override
        public Counter<ZIB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIB_Result> evbelix_iteration_actor2() {
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIB_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int strideStart = 0; strideStart < numStrides; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, numStrides, 1);
                    // Whichever thread wins builds the next sync from control.stopping; the other
                    // only goes on to postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            ByteTest[] ss = this.ss;
            ZIB_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                ByteTest tt = ss[c];
                ZIB_Result r = rs[c];
                int trap = r.evbelix_trap;
                // actor2 writes what it saw into rs[c], the result that this round's consume step
                // records for slot c.
                tt.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
