/*
 * Runs a four-actor concurrency test on many independent instances of S1_L1__S1_L2__S2__S2_Test
 * and counts each distinct LLLL_Result that comes out. sanityCheck first runs all four actors once
 * on a single shared instance and rethrows any failure. It then hands a resource estimator to the
 * config so the stride count can be adjusted. internalRun allocates size = strideSize *
 * strideCount instance/result pairs and starts four worker threads. The workers go over the shared
 * arrays stride by stride, meeting at WorkerSync checkpoints, and each worker scores and resets
 * its own quarter of the pairs between rounds. Once the timed run sets control.stopping, the
 * workers finish a last round and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner specialised for LLLL_Result, whose four reference slots r1..r4 are filled by actor1,
 * actor2 and arbiter and are cleared between rounds.
 */
public final class S1_L1__S1_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Barrier shared by all four workers for the current round. It is volatile because one worker
     * replaces it and the others must read the new instance at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check. An exception thrown by any actor
     * surfaces in the API check before stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. The t field is stored and cleared but never read
     * here.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
            // Drops the references so that this finished thread object no longer keeps the test
            // instance and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, LLLL_Result r) {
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
     * All four threads work on one instance and one result, so this is a single racy execution,
     * not a batch.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L1__S1_L2__S2__S2_Test t = new S1_L1__S1_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Threads are joined in actor order, and the first stored throwable found is rethrown at
        // once. If actor1 failed, actor2..4 are left unjoined, and the arbiter and record steps
        // are skipped.
        actor1.join();
        if (actor1.throwable() != null)
            throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null)
            throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null)
            throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null)
            throw actor4.throwable();
        actor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes. The result
        // is then counted once.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Timing thread for the resource estimate. It runs actor1 over the first size pairs and
     * returns the allocation delta measured around that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // The before/after difference of AllocProfileSupport.getAllocatedBytes brackets only
            // the actor loop, so thread start-up is outside the measurement.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * actor3 takes no result argument, so rs is carried but not indexed in this loop.
         */
        private void evbelix_check_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of one full pass at a given size. config.adjustStrideCount calls it with
     * candidate sizes; how those sizes are picked happens there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            // Every slot gets a fresh instance and result, so the four actors race on each index
            // independently.
            S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L2__S2__S2_Test s = new S1_L1__S1_L2__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join is swallowed. In that case the actor's byte count is not added
            // and the thread is not purged, but the later joins still run.
            try {
                actor1.join();
                sink[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                sink[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                sink[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                sink[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter and counting run only after all joins, as in the real run. This way the
            // estimate includes the scoring work as well.
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.arbiter(r);
            }
            if (size > 0) {
                for (int c = 0; c < size; c++) {
                    counter.record(rs[c], 1);
                }
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This outer delta spans setup, the run and scoring, so it is added on top of the
            // per-actor deltas already in sink[0].
            sink[0] += (alloc2 - alloc);
            sink[1] += (time2 - time);
        }
    }

    /**
     * Results recorded during estimation go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started workers right after the timed window; the threads are not joined
     * here.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // size is an exact multiple of strideSize, so the workers' stride loops end exactly at
        // size. A strideCount of zero gives empty arrays and rounds with no checkpoints.
        int size = config.strideSize * config.strideCount;
        S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L1__S1_L2__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first barrier is built with stopping false, so every worker completes at least one
        // round followed by a reset.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed binding of the control thread is ignored, and the run proceeds unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Order matters: worker index 0..3 selects both the affinity map entry and the quarter of
        // the arrays that worker consumes.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // A non-positive time skips the sleep, and the stop flag is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync when one
        // is built, so a flag set during round N stops the workers after round N+1. For example,
        // if it is set mid-round 3, sync 4 carries true, and round 4 is the last.
        control.stopping = true;

        return threads;
    }

    /**
     * Final scoring with no reset. Worker tid handles indices tid*size/4 up to (tid+1)*size/4. For
     * size 10 the four slices are 0..2, 2..5, 5..7 and 7..10, which cover every index exactly
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test t, int size, int tid) {
        int start = tid * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            S1_L1__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scores the same slice as the final pass, then clears the instance and result fields so the
     * next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test t, int size, int tid) {
        int start = tid * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            S1_L1__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Only x1 and x2 are reset on the instance; any other state it holds carries over into
            // the next round.
            s.x1 = null;
            s.x2 = null;

            // Recording has to precede the clearing of r1..r4, or the counter would see only the
            // cleared values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1. Inner rather than static, because it reads config, control and workerSync
     * from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each worker keeps its own Counter, so recording needs no locking across workers. The
         * runner's caller receives the four counters through the returned threads.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            // Binds this worker to the first entry of localAffinityMap; workers 2..4 use entries
            // 1..3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once per round into a local. A replacement made by another
                // worker during this round therefore does not affect this round's checkpoints.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // The checkpoint grows by four per finished stride, one step per party passed to
                // WorkerSync. After the third stride this worker waits on 12, which keeps all four
                // actors within the same stride.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision is read from this round's barrier, so all four workers see the
                // same value and leave in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                } else {
                    // Scoring and reset happen between the last checkpoint and postUpdate. No
                    // worker can start writing the next round's stride while another is still
                    // clearing its slice.
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only the worker that wins tryStartUpdate builds the next barrier, copying
                    // the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, including the updater, after the possible
                    // replacement, so the next round reads the new barrier.
                    sync.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // read forces a null check on the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2, identical in structure to actor1's worker except that it uses affinity
     * entry 1 and slice index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // read forces a null check on the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, using affinity entry 2 and slice index 2. Its actor writes no result
     * slot.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[c];
                // actor3 is invoked without a result, so no null-check read on rs is done in this
                // stride.
                s.actor3();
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
     * Worker for actor4, using affinity entry 3 and the last slice, which runs to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Like actor3, actor4 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L1__S1_L2__S2__S2_Test s = ss[c];
                s.actor4();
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
