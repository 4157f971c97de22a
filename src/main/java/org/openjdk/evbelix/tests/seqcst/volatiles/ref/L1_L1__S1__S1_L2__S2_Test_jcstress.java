/*
 * Runs a four-actor concurrency test on many L1_L1__S1__S1_L2__S2_Test instances and tallies the
 * LLLLL_Result each instance ends with. sanityCheck first runs one instance on four plain threads
 * and rethrows any failure, then sizes strides through TestResourceEstimator, which adds up
 * allocated bytes and elapsed nanoseconds. internalRun allocates strideSize * strideCount
 * instances and results, starts four CounterThreads, sleeps config.time milliseconds and then sets
 * control.stopping. Each worker walks the shared arrays stride by stride and waits at a WorkerSync
 * checkpoint after each stride. At the end of a round, each worker arbitrates and records its own
 * quarter of the slots, and the volatile workerSync is replaced for the next round.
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
 * config and control are used here but not declared in this class, so they come from Runner; every
 * worker below reads them through the enclosing instance.
 */
public final class L1_L1__S1__S1_L2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Holds the WorkerSync for the current round. Each worker reads it once per round, and the
     * worker whose tryStartUpdate succeeds replaces it; volatile makes that replacement visible to
     * the other workers when they next read it.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Calls actor1 once on s with the shared result r. purge clears the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * Calls actor2 once on s; this actor takes no result, so r is held only so that purge can
     * clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * Calls actor3 once on s with the same result r that actor1 writes into.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, LLLLL_Result r) {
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
     * Calls actor4 once on s with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, LLLLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        // A single instance and a single result are shared by all four threads, so every actor
        // runs against the same object exactly once.
        L1_L1__S1__S1_L2__S2_Test o1 = new L1_L1__S1__S1_L2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, o1, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, o1, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, o1, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, o1, r);
        // All four threads are started before any join, so the actors can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in order, and the first stored throwable is rethrown at once; a failure in
        // t1 therefore leaves t2 to t4 unjoined and unpurged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so it sees the finished writes of every actor,
        // and the outcome is recorded with count 1.
        o1.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the byte count after the loop minus the count before it; runWith adds
            // it to bytes[0].
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            // Slot c pairs ss[c] with rs[c], so both arrays must hold at least size elements.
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
     * Same measurement as the actor1 version, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor3 with rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same measurement, calling actor4 with no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Estimates the cost of one run of the given size, and also records every outcome of that run
     * into the runner's counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] bytes) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and one fresh result per slot; all four threads share these
            // arrays.
            L1_L1__S1__S1_L2__S2_Test[] objs = new L1_L1__S1__S1_L2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int t = 0; t < size; t++) {
                L1_L1__S1__S1_L2__S2_Test o1 = new L1_L1__S1__S1_L2__S2_Test();
                rs[t] = new LLLLL_Result();
                objs[t] = o1;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(objs, rs,size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(objs, rs,size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(objs, rs,size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(objs, rs,size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // method moves on to the next thread.
            try {
                t1.join();
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                bytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                bytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration waits until all four joins have been attempted, then covers every slot.
            for (int t = 0; t < size; t++) {
                objs[t].arbiter(rs[t]);
            }
            for (int t = 0; t < size; t++) {
                // Each slot is recorded once with weight 1, so a run of size 50 adds 50
                // observations to the counter.
                counter.record(rs[t], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // bytes[0] now holds the four per-thread deltas plus the whole-span delta, which
            // includes the setup allocations; bytes[1] gets the wall time of the whole call.
            bytes[0] += endBytes - startBytes;
            bytes[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // The estimator records its outcomes into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        L1_L1__S1__S1_L2__S2_Test[] objs;
        LLLLL_Result[] rs;

        // Slot count, for example strideSize 100 and strideCount 4 give 400 slots, walked in four
        // strides of 100.
        int size = config.strideSize * config.strideCount;

        objs = new L1_L1__S1__S1_L2__S2_Test[size];
        rs = new LLLLL_Result[size];

        for (int t = 0; t < size; t++) {
            L1_L1__S1__S1_L2__S2_Test o1 = new L1_L1__S1__S1_L2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            objs[t] = o1;
            rs[t] = r;
        }

        // The first WorkerSync is created with stopping false and four parties before any worker
        // starts, so every worker completes at least one full round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; a new WorkerSync copies this flag when it replaces the
        // old one at the end of a round.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are swallowed, so the run goes ahead without affinity.
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* do nothing */}
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(objs, rs, null));
        threads.add(new EvbelixThread_actor2(objs, rs, null));
        threads.add(new EvbelixThread_actor3(objs, rs, null));
        threads.add(new EvbelixThread_actor4(objs, rs, null));

        // The list order fixes the tids: actor1 uses tid 0 through actor4 with tid 3, which match
        // their partitions and affinity indexes.
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time of zero or less, stopping is set right away. Workers still finish the
        // round in progress under the first sync, whose flag is false, and the next sync then
        // copies stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records slots [tid*size/4, (tid+1)*size/4). For size 10 the tids get 0..2,
     * 2..5, 5..7 and 7..10, so each end equals the next start and every slot is covered once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1__S1__S1_L2__S2_Test[] objs, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test g, int size, int tid) {
        int start = tid * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__S1__S1_L2__S2_Test o1 = objs[c];
            o1.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same partition as the final pass, but after arbitrating and recording it resets the
     * slot's fields to null so the next round reuses the same objects.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1__S1__S1_L2__S2_Test[] objs, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test g, int size, int tid) {
        int start = tid * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__S1__S1_L2__S2_Test o1 = objs[c];
            o1.arbiter(r);
            // The reset happens after arbiter(r), so arbitration sees this round's x1 and x2.
            o1.x1 = null;
            o1.x2 = null;
            counter.record(r, 1L);
            // The result fields are cleared only after record has been given r for this round.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * An inner class rather than a static one, so it reads config, control and workerSync through
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // size and step come from the same config values as internalRun's arrays, so the last
            // stride ends exactly at size.
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;

            WorkerSync sync;
            Counter<LLLLL_Result> counter = new Counter<>();
            int checkpoint;

            // Worker 0 binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // workerSync is read once per round and kept in a local, so a replacement made
                // mid-round cannot affect this round's checkpoints or stopping check.
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor1(i, i + step);
                    // The checkpoint target grows by 4 for each stride, which equals the worker
                    // count given to WorkerSync; with 4 strides the targets are 4, 8, 12 and 16.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // This sync's stopping flag was copied from control.stopping when the sync was
                // created, so the last round is arbitrated without a reset and the loop ends.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Runs after the final checkpoint of the round, so all four actors have finished
                // every slot before this worker arbitrates its quarter.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker whose tryStartUpdate returns true installs the next WorkerSync,
                // carrying the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it made the replacement, before it
                // reads workerSync again.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int s, int e) {
            // The arrays are copied into locals before the loop over slots s up to e.
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                L1_L1__S1__S1_L2__S2_Test o1 = ss[c];
                LLLLL_Result r = rs[c];
                int t = r.evbelix_trap;
                {{
                    o1.actor1(r);
                }}
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            // Same round structure as actor1, using tid 1 and affinity entry 1.
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;

            WorkerSync sync;
            Counter<LLLLL_Result> counter = new Counter<>();
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor2(i, i + step);
                    // Checkpoints must match the other workers exactly, so every worker runs the
                    // same number of strides.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final pass over slots [size/4, 2*size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int s, int e) {
            // actor2 takes no result, so only the test instance for each slot is fetched.
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                L1_L1__S1__S1_L2__S2_Test o1 = ss[c];
                {{
                    o1.actor2();
                }}
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            // Same round structure, using tid 2 and affinity entry 2.
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;

            WorkerSync sync;
            Counter<LLLLL_Result> counter = new Counter<>();
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor3(i, i + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final pass over slots [2*size/4, 3*size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int s, int e) {
            // Each call writes into rs[c], the same result slot that actor1 passes for that index.
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                L1_L1__S1__S1_L2__S2_Test o1 = ss[c];
                LLLLL_Result r = rs[c];
                int t = r.evbelix_trap;
                {{
                    o1.actor3(r);
                }}
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            // Same round structure, using tid 3 and affinity entry 3.
            int size = config.strideSize * config.strideCount;
            int step = config.strideSize;

            WorkerSync sync;
            Counter<LLLLL_Result> counter = new Counter<>();
            int checkpoint;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < size; i += step) {
                    evbelix_stride_actor4(i, i + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final pass over slots [3*size/4, size), which ends exactly at size because
                    // (3+1)*size/4 equals size.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int s, int e) {
            // Calls actor4 on each slot in [s, e) without a result argument.
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = s; c < e; c++) {
                L1_L1__S1__S1_L2__S2_Test o1 = ss[c];
                {{
                    o1.actor4();
                }}
            }
        }
        @Override
        public void purge() {
            // Drops the array and test references so the instances and results can be collected
            // once the thread is finished with.
            ss = null;
            rs = null;
            test = null;
        }
    }
}
