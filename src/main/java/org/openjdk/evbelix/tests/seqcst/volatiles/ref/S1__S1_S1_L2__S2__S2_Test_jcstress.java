/*
 * Runs a four-actor concurrency test on instances of S1__S1_S1_L2__S2__S2_Test and tallies the
 * LLL_Result outcomes in counters. sanityCheck first runs each actor once on a single shared
 * instance, then hands config an estimator that runs all four actors over an array of fresh
 * instances and reports the bytes allocated and the time taken. internalRun allocates strideCount
 * * strideSize instance/result pairs, starts four worker threads that each call one actor on every
 * pair stride by stride, sleeps for config.time milliseconds and then raises control.stopping.
 * Workers meet at checkpoints on a shared WorkerSync, split the arbiter and counting work into
 * quarters, reset the pairs and repeat until a round's WorkerSync carries the stopping flag.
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

public final class S1__S1_S1_L2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Each worker reads this once per round into a local. Between rounds it is replaced by the
     * worker whose tryStartUpdate succeeds, and volatile makes that replacement visible to the
     * other three workers when they start the next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once on the shared instance; actor1 takes no result, so r
     * is only held here and then dropped by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test owner;
        S1__S1_S1_L2__S2__S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L2__S2__S2_Test owner, S1__S1_S1_L2__S2__S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1();
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }
    }

    /**
     * API-check thread for actor2, the only actor in this runner that is handed the result object
     * to write into.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test owner;
        S1__S1_S1_L2__S2__S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L2__S2__S2_Test owner, S1__S1_S1_L2__S2__S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(r);
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }
    }

    /**
     * API-check thread that calls actor3 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test owner;
        S1__S1_S1_L2__S2__S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L2__S2__S2_Test owner, S1__S1_S1_L2__S2__S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }
    }

    /**
     * API-check thread that calls actor4 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test owner;
        S1__S1_S1_L2__S2__S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L2__S2__S2_Test owner, S1__S1_S1_L2__S2__S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }
    }

    /**
     * Single pass over one instance and one result. All four threads are started before any is
     * joined, so the actors can overlap. Joins go in actor order and each thread's stored
     * throwable is checked right after its join, so when several actors fail the lowest-numbered
     * one is rethrown. The arbiter runs only after all four joins have passed, and the single
     * result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_S1_L2__S2__S2_Test t = new S1__S1_S1_L2__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        t_actor1.join();
        if (t_actor1.throwable() != null) {
          throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
          throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
          throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
          throw t_actor4.throwable();
        }
        t_actor4.purge();
        // Runs only after every actor thread has been joined.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 on the first size instances and returns the
     * allocation measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference of two readings taken around the loop. For
            // example, readings of 1000 and 1640 return 640.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * allocStride receives size and the loop covers indices 0 to allocStride - 1, so ss must
         * hold at least that many instances.
         */
        private void evbelix_check_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int allocStride) {
            for (int i = 0; i < allocStride; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor2, which passes rs[i] so that each instance writes its own
     * result slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int allocStride) {
            for (int i = 0; i < allocStride; i++) {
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
     * Resource-check thread that runs actor3 on the first size instances and reports the bytes
     * allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int allocStride) {
            for (int i = 0; i < allocStride; i++) {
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
     * Resource-check thread that runs actor4 on the first size instances and reports the bytes
     * allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, int allocStride) {
            for (int i = 0; i < allocStride; i++) {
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
     * Estimator passed to config. Each runWith call runs a full four-actor pass over allocStride
     * fresh pairs and records every outcome in the counter supplied at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * out[0] receives the four threads' allocation deltas plus this thread's own delta over
         * the whole call, and out[1] receives the elapsed nanoseconds. Both are added to rather
         * than assigned, so totals build up over repeated calls on the same array. For example, if
         * the actors report 100, 0, 50 and 0 bytes and this thread 4000, out[0] rises by 4150.
         */
        @Override
        public void runWith(int allocStride, long[] out) {
            long tStart = System.nanoTime();
            long tAlloc = AllocProfileSupport.getAllocatedBytes();

            // The pairs are allocated after tAlloc is read, so this thread's measured delta
            // includes the arrays and every instance and result.
            S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[allocStride];
            LLL_Result[] rs = new LLL_Result[allocStride];
            for (int i = 0; i < allocStride; i++) {
                S1__S1_S1_L2__S2__S2_Test s = new S1__S1_S1_L2__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, allocStride);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, allocStride);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, allocStride);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, allocStride);
            // All four threads start before any join, so the actors run concurrently as in the
            // main run.
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // A thread's result is read only after its join returns. The joins follow actor order.
            try {
                t_actor1.join();
                out[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor2.join();
                out[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor3.join();
                out[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor4.join();
                out[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) { }
            // The arbiter runs on every pair only after all four joins. The recording loop then
            // puts these outcomes into the same counter that sanityCheck received.
            for (int i = 0; i < allocStride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < allocStride; i++) {
                counter.record(rs[i], 1);
            }
            // Timing stops after recording, so out[1] includes the arbiter and counter cost as
            // well as the actors.
            long tStop = System.nanoTime();
            long tAllocLocal = AllocProfileSupport.getAllocatedBytes() - tAlloc;
            out[0] += tAllocLocal;
            out[1] += tStop - tStart;
        }
    }

    /**
     * Hands config an estimator bound to this counter. Whatever stride count results is decided by
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The pairs are built once and reused in every round, reset between rounds by
     * evbelix_consume_reinit. For example, strideCount 3 and strideSize 4 give 12 pairs.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        int locStrides = config.strideCount * config.strideSize;
        S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[locStrides];
        LLL_Result[] rs = new LLL_Result[locStrides];
        for (int i = 0; i < locStrides; i++) {
            ss[i] = new S1__S1_S1_L2__S2__S2_Test();
            rs[i] = new LLL_Result();
        }
        // The 4 matches the four worker threads and the checkpoint step they use. The first sync
        // is built with stopping false, so every run completes at least one full round before the
        // flag can reach the workers.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers never read it directly; they see it only
        // through the WorkerSync built between rounds.
        control.stopping = false;
        // Any exception from binding is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLL_Result>> evbelix_threads = new ArrayList<>(4);

        evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor3(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : evbelix_threads) {
           t.start();
        }
        // With a time of 0 or less there is no sleep and stopping is raised at once. The workers
        // still finish the round under way plus the round whose sync was built from the new flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // The threads are returned still running. Each ends only after a round whose WorkerSync
        // was created after this assignment.
        control.stopping = true;
        return evbelix_threads;
    }

    /**
     * Final-round consumer: runs the arbiter and records every pair in slice [part*size/4,
     * (part+1)*size/4) without resetting, since no round follows. With size 10 the slices are
     * [0,2), [2,5), [5,7) and [7,10). Because each end equals the next part's start, every index
     * is consumed exactly once even when size is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> countter, S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s, int size, int part) {
        // each of the 4 actors consumes its own share of the results
        int start = part * size / 4;
        int end = (part + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            countter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as evbelix_ni_consume_final. After recording, it nulls x1, x2
     * and r1 to r3 so each pair starts the next round from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> countter, S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s, int size, int part) {
        int start = part * size / 4;
        int end = (part + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLL_Result r = rs[i];
            S1__S1_S1_L2__S2__S2_Test t = ss[i];
            // arbiter runs before x1 and x2 are cleared on this line.
            t.arbiter(r);t.x1 = null;t.x2 = null;
            countter.record(r, 1);
            // The result fields are cleared only after record, so the counter receives this
            // round's values.
            r.r1 = null;r.r2 = null;r.r3 = null;
        }
    }

    /**
     * Main worker for actor1. It is an inner class so that it can read config, workerSync and
     * control of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks every stride, then either consumes its final quarter and stops, or
         * consumes and resets its quarter and takes part in swapping the WorkerSync. With
         * strideCount 3 and strideSize 4, the strides are [0,4), [4,8) and [8,12), with waits at
         * 4, 8 and 12.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int locStrides = config.strideCount * config.strideSize;
            int stride_size = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            // Worker k binds to localAffinityMap[k]; this worker uses entry 0.
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]);  }
            while (true) {
                // Taken once per round so that every stride wait and the end-of-round decision use
                // the same sync, even after workerSync has been replaced.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int l = 0; l < locStrides; l += stride_size) {
                    evbelix_stride_actor1(l, l+stride_size);
                    // Grows by 4 per stride, the same 4 given to the WorkerSync constructor, so
                    // after stride n the awaited value is 4n.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the sync is built, so all workers sharing this sync take
                // the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, locStrides, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, locStrides, 0);
                    // Whichever worker gets true builds the next round's sync from the current
                    // control.stopping. Every worker then calls postUpdate on the old sync before
                    // the next round reads workerSync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor1 on indices l through per - 1, where per is l + strideSize.
         */
        private void evbelix_stride_actor1(int l, int per) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = l; i < per; i++) {
                ss[i].actor1();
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
     * Main worker for actor2. It uses affinity entry 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, so the checkpoint values and the stopping decision must
         * stay in step across all four workers.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int locStrides = config.strideCount * config.strideSize;
            int stride_size = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]);  }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int l = 0; l < locStrides; l += stride_size) {
                    evbelix_stride_actor2(l, l+stride_size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, locStrides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, locStrides, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Hands each instance its own result slot rs[i] to write, covering indices l through per -
         * 1.
         */
        private void evbelix_stride_actor2(int l, int per) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = l; i < per; i++) {
                S1__S1_S1_L2__S2__S2_Test t = ss[i];
                LLL_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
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
     * Main worker for actor3. It uses affinity entry 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round and checkpoint structure as the other workers, with quarter 2 passed to both
         * consumers.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int locStrides = config.strideCount * config.strideSize;
            int stride_size = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]);  }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int l = 0; l < locStrides; l += stride_size) {
                    evbelix_stride_actor3(l, l+stride_size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, locStrides, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, locStrides, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor3 on indices l through per - 1.
         */
        private void evbelix_stride_actor3(int l, int per) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = l; i < per; i++) {
                ss[i].actor3();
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
     * Main worker for actor4. It uses affinity entry 3 and consumes quarter 3, the last slice,
     * which ends at locStrides.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round and checkpoint structure as the other workers, with quarter 3 passed to both
         * consumers.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int locStrides = config.strideCount * config.strideSize;
            int stride_size = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[3]);  }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int l = 0; l < locStrides; l += stride_size) {
                    evbelix_stride_actor4(l, l+stride_size);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, locStrides, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, locStrides, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on indices l through per - 1.
         */
        private void evbelix_stride_actor4(int l, int per) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = l; i < per; i++) {
                ss[i].actor4();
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
