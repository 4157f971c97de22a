/*
 * Drives a four-actor concurrency test over L1_L2__S2__S2__S2_S1_Test objects and tallies each
 * run's IIII_Result into Counters. sanityCheck first runs every actor once on a single shared
 * instance. It then hands the config a resource estimator that times batch runs and measures their
 * allocation. internalRun preallocates one batch of test/result pairs and starts four worker
 * threads, each applying one actor to every slot stride by stride and meeting at WorkerSync
 * checkpoints; it then sleeps for the configured time and raises control.stopping. After each
 * pass, each worker judges and records its own quarter of the slots, and one worker swaps in a
 * fresh WorkerSync, which is how the stop request reaches the loops.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Holds the WorkerSync for the current pass, shared by all four workers. It is volatile so
     * that a replacement installed by the worker that wins tryStartUpdate is seen by the others
     * when they reread it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared result. Only actor1 is handed the result; actors 2 to 4
     * take no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * All four threads start before any is joined, so the actors can overlap on the one test
     * object. Joins go in order 1 to 4, and an earlier thread's throwable is rethrown before later
     * threads are joined. arbiter runs only after all four have finished, and exactly one outcome
     * is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S2__S2__S2_S1_Test test = new L1_L2__S2__S2__S2_S1_Test();
        IIII_Result result = new IIII_Result();

         VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
         VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
         VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
         VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        t1.start(); t2.start(); t3.start(); t4.start();
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();

        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the difference of two getAllocatedBytes
     * readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Lets the config try a batch of a given size. runWith adds allocated bytes into bytes[0] and
     * elapsed nanoseconds into bytes[1], accumulating rather than overwriting, so several trials
     * can be summed in one array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes needs at least two elements. bytes[0] receives both the four per-actor deltas and
         * the whole-call delta from memFork to memFork2. The timing spans array setup, the four
         * threads, arbiter and recording.
         */
        public void runWith(int size, long[] bytes) {
            long startFork = System.nanoTime();
            long memFork = AllocProfileSupport.getAllocatedBytes();

            // A fresh test and result per slot, so no slot carries state from an earlier trial.
            L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S2__S2__S2_S1_Test test = new L1_L2__S2__S2__S2_S1_Test();
                IIII_Result result = new IIII_Result();
                ss[i] = test;
                rs[i] = result;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors run concurrently over the same
            // slots.
            t1.start(); t2.start(); t3.start(); t4.start();

            try {
                // If this join is interrupted, the thread's byte count is not added and the thread
                // is not purged; the method carries on with the next thread.
                t1.join(); bytes[0] += t1.result(); t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join(); bytes[0] += t2.result(); t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join(); bytes[0] += t3.result(); t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join(); bytes[0] += t4.result(); t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Judging waits until every thread has been joined, so arbiter sees all four actors'
            // writes for each slot. Recording follows in a separate pass.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endFork = System.nanoTime();
            long memFork2 = AllocProfileSupport.getAllocatedBytes();
            bytes[0] += memFork2 - memFork;
            bytes[1] += endFork - startFork;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator wraps the same counter, so every trial outcome it records lands in the
        // sanity counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One batch is strideCount strides of strideSize slots; strideSize 100 and strideCount 3
        // give 300 slots. The arrays are built once and reused on every pass, because workers
        // reset slots in place instead of allocating new ones.
        int batchSize = config.strideSize * config.strideCount;

        L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[batchSize];
        IIII_Result[] rs = new IIII_Result[batchSize];
        for (int c = 0; c < batchSize; c++) {
            L1_L2__S2__S2__S2_S1_Test tt = new L1_L2__S2__S2__S2_S1_Test();
            IIII_Result pp = new IIII_Result();
            ss[c] = tt;
            rs[c] = pp;
        }

        // Built before any worker starts, so each finds a sync object on its first read. The 4 is
        // the number of workers meeting at each checkpoint, and false is the stopping value this
        // first pass carries.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time zero or less the flag is raised right after start. The workers still finish
        // the pass on the sync built with false and one more pass on the sync built after the flag
        // is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers read this flag only when building the next WorkerSync, so raising it does not
        // cut short a pass in progress. The threads are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records slots from size*file/4 up to but excluding size*(file+1)/4, without
     * reset; used on the last pass. With size 10, files 0 to 3 cover 0-1, 2-4, 5-6 and 7-9; each
     * end equals the next start, so every slot is handled by exactly one file. size*4 must fit in
     * an int for these bounds to hold.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test, int size, int file) {
        int s = size * file / 4;
        int e = size * (file + 1) / 4;
        for (int c = s; c < e; c++) {
            IIII_Result result = rs[c];
            L1_L2__S2__S2__S2_S1_Test tt = ss[c];
            tt.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consumer, but also readies each slot for the next
     * pass.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test, int size, int file) {
        int s = size * file / 4;
        int e = size * (file + 1) / 4;
        for (int c = s; c < e; c++) {
            IIII_Result result = rs[c];
            L1_L2__S2__S2__S2_S1_Test tt = ss[c];
            // arbiter runs before x1 and x2 are cleared, and record is called before the result's
            // four fields are zeroed, so both see this pass's values rather than the reset ones.
            tt.arbiter(result);
            tt.x1 = 0;
            tt.x2 = 0;
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

    /**
     * Worker 0 applies actor1 to every slot and consumes the first quarter (file 0) after each
     * pass. As an inner class it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this worker's own counter, which holds only its quarter across all passes; the
         * four counters together hold every slot outcome of every pass.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int batchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses entry 0 of localAffinityMap; the other workers use entries 1 to 3, so the
                // map needs at least four entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass. The whole pass, including the stop test, uses this object
                // even if another worker installs a new one meanwhile.
                WorkerSync sync = L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int poped = 0;
                // The checkpoint target grows by 4 per stride, one per worker; with 3 strides the
                // targets are 4, 8 and 12. If batchSize is 0, no stride runs and no checkpoint is
                // awaited.
                for (int base = 0; base < batchSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    poped += 4;
                    sync.awaitCheckpoint(poped);
                }

                // stopping was fixed when this sync was built. Trace: the flag is raised during
                // pass N, whose sync holds false; the updater at the end of N builds a sync
                // holding true; pass N+1 runs all its strides, and then every worker takes this
                // branch and exits without resetting slots.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 0);
                    break;
                }

                // Clears this quarter so actor1 starts the next pass from zeroed slots.
                evbelix_consume_reinit(counter, ss, rs, null, batchSize, 0);

                // Only the worker for which tryStartUpdate returns true builds the replacement,
                // copying in the current control.stopping. Every worker then calls postUpdate on
                // the old sync.
                if (sync.tryStartUpdate()) {
                    L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Covers slots from, inclusive, to to, exclusive; the shared arrays are copied into locals
         * first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S2__S2__S2_S1_Test tt = ss[c];
                IIII_Result pp = rs[c];
                // touches the result before the actor runs
                int trap = pp.evbelix_trap;
                tt.actor1(pp);
            }
        }

        /**
         * Drops the references to the shared arrays held by this thread.
         */
        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }
    }

    /**
     * Worker 1 runs the same pass loop but applies actor2, which takes no result, and consumes the
     * second quarter (file 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int batchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 1 pairs with worker index 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int poped = 0;
                for (int base = 0; base < batchSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    poped += 4;
                    sync.awaitCheckpoint(poped);
                }

                if (sync.stopping) {
                    // Final consumption of file 1, the second quarter, without reset.
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, batchSize, 1);

                // Any of the four workers may win the update; the replacement it builds is
                // identical whichever one wins.
                if (sync.tryStartUpdate()) {
                    L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on each slot in the range; only the test objects are touched.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S2__S2__S2_S1_Test tt = ss[c];
                tt.actor2();
            }
        }

        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }
    }

    /**
     * Worker 2 applies actor3 to every slot and consumes the third quarter (file 2) after each
     * pass.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int batchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 2 pairs with worker index 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int poped = 0;
                for (int base = 0; base < batchSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    poped += 4;
                    sync.awaitCheckpoint(poped);
                }

                if (sync.stopping) {
                    // Final consumption of file 2; with batchSize 300 this is slots 150 to 224.
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, batchSize, 2);

                if (sync.tryStartUpdate()) {
                    L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor3 on each slot in the range; only the test objects are touched.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S2__S2__S2_S1_Test tt = ss[c];
                tt.actor3();
            }
        }

        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }
    }

    /**
     * Worker 3 applies actor4 to every slot and consumes the last quarter (file 3), whose end is
     * exactly batchSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int batchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 3, the last one read, so localAffinityMap must have length at
                // least 4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int poped = 0;
                for (int base = 0; base < batchSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    poped += 4;
                    sync.awaitCheckpoint(poped);
                }

                if (sync.stopping) {
                    // Final consumption of file 3; with batchSize 10 this is slots 7 to 9.
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, batchSize, 3);

                if (sync.tryStartUpdate()) {
                    L1_L2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor4 on each slot in the range; only the test objects are touched.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S2__S2__S2_S1_Test tt = ss[c];
                tt.actor4();
            }
        }

        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }
    }

}
