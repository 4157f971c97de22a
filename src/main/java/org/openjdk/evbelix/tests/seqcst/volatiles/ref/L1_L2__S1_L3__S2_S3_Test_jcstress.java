/*
 * Drives the three-actor volatile test: it builds arrays of test states and results, runs one
 * worker thread per actor over them in strides, then has each worker apply the arbiter and count
 * outcomes for its own third of the arrays. sanityCheck first runs each actor once on a single
 * state to surface exceptions, then hands a resource estimator to the config, which runs the
 * actors over arrays of a given size and reports allocated bytes and elapsed nanoseconds. During
 * the main run, workers share a volatile WorkerSync that paces the strides, and they replace it
 * between rounds until control.stopping is seen.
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
 * Harness to run the tests.
 */
public final class L1_L2__S1_L3__S2_S3_Test_jcstress extends Runner<LLLLLL_Result> {
    /**
     * Volatile so that a WorkerSync installed by one worker between rounds is seen by the other
     * two. Each worker reads it once per round into a local.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLLL_Result> results) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the test
        // before any sizing work is done.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 once on the shared state for the API check. Field t is kept only so purge can
     * clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test t;
        L1_L2__S1_L3__S2_S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L3__S2_S3_Test t, L1_L2__S1_L3__S2_S3_Test s, LLLLLL_Result r) {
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
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test t;
        L1_L2__S1_L3__S2_S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L3__S2_S3_Test t, L1_L2__S1_L3__S2_S3_Test s, LLLLLL_Result r) {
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
     * Calls actor3, which takes no result, so r is held only for purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test t;
        L1_L2__S1_L3__S2_S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L3__S2_S3_Test t, L1_L2__S1_L3__S2_S3_Test s, LLLLLL_Result r) {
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
     * Uses one state and one result for all three actors, so they race on the same fields exactly
     * as in a single slot of the main run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> results) throws Throwable {
        L1_L2__S1_L3__S2_S3_Test s = new L1_L2__S1_L3__S2_S3_Test();
        LLLLLL_Result r = new LLLLLL_Result();

        // No separate instance is needed here, so t is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Threads are joined in order and the first throwable found is rethrown. A later thread's
        // failure is reported only if the earlier ones finished cleanly.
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
        // The arbiter runs only after all three joins, so it reads the final field values, and the
        // outcome is recorded with count 1.
        s.arbiter(r);
        results.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the bytes that AllocProfileSupport
     * reports as allocated during the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings are taken directly around the loop, so only allocation caused by the
            // actor calls counts toward the result.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor1(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
        private void evbelix_check_actor2(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
        private void evbelix_check_actor3(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
     * Lets the config size strides by running the whole test at a chosen size. resources[0]
     * collects allocated bytes and resources[1] elapsed nanoseconds, and both are added to rather
     * than overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> results;

        public TestResourceEstimator(Counter<LLLLLL_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int size, long[] resources) {
            // Timing and the memory baseline start before the arrays are built, so setup cost is
            // included in both totals.
            long startTime   = System.nanoTime();
            long startMemory = AllocProfileSupport.getAllocatedBytes();

            // Initialize all state class holders
            L1_L2__S1_L3__S2_S3_Test[] ss   = new L1_L2__S1_L3__S2_S3_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                ss[i]       = new L1_L2__S1_L3__S2_S3_Test();
                rs[i] = new LLLLLL_Result();
            }

            // Fork the actor threads: initialize and start the threads
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();

            // Join the threads
            try {
                // If a join is interrupted, that thread's bytes are not added and purge is not
                // called for it; the run still continues to the arbiter.
                t1.join();
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            // Compute the arbiter results
            for (int i = 0; i < size; i++) {
                // This waits until all three threads are joined, so each arbiter sees the slot
                // after every actor has run on it.
                ss[i].arbiter(rs[i]);
            }
            // Record the results
            for (int i = 0; i < size; i++) {
                results.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endMemory = AllocProfileSupport.getAllocatedBytes();
            // This adds the allocation seen across the whole method to the per-thread byte counts
            // already added above.
            resources[0] += (endMemory - startMemory);
            resources[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> results) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(results);
        // The config drives the estimator; it is given the same results counter, so outcomes from
        // the sizing runs are recorded too.
        config.adjustStrideCount(estimator);
    }

    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // Initialize all state class holders
        int totalCount = config.strideSize * config.strideCount;
        // There is one state and one result per slot; for example, strideSize 256 and strideCount
        // 4 give 1024 slots shared by all three workers.
        L1_L2__S1_L3__S2_S3_Test[] ss   = new L1_L2__S1_L3__S2_S3_Test[totalCount];
        LLLLLL_Result[] rs = new LLLLLL_Result[totalCount];
        for (int i = 0; i < totalCount; i++) {
            ss[i]       = new L1_L2__S1_L3__S2_S3_Test();
            rs[i] = new LLLLLL_Result();
        }

        // Prepare the worker synchronizer protocol. First, cycle the same mode as control.stopping. Then at the next round
        // all workers will fetch the fresh WorkerSync, and will be able to pick up the other possible mode.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Signal ready, and then wait for either stopping or starting the iteration
        control.stopping = false;

        // Re-gain the affinity for this thread
        if (config.localAffinity) {
            // Binding failure is ignored, so the run goes on without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow silently
            }
        }

        // Workers are added in actor order, so list index i runs actor i+1 and consumes third i.
        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(3);

        // Fork the actor threads, and do the default test schedule: iterate
        // over "stepping" lists and update the test instances at the same
        // time in a worker thread. If it asked to stop, then do the final
        // consume.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLLLL_Result> t : threads) {
            t.start();
        }

        // The workers run while this thread sleeps; with time 0 or less, stopping is set right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            }  catch (InterruptedException ex) {
            }
        }

        // This will kick the waiting threads out of awaits
        control.stopping = true;

        // The threads are returned still running, so the caller must join them and collect their
        // counters.
        return threads;
    }

    // final consume on non-inlined instance
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> results, L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S2_S3_Test s, int totalCount, int actorId) {
        // This splits the slots into thirds by actor id. With totalCount 1024, actor 0 takes
        // [0,341), actor 1 takes [341,682) and actor 2 takes [682,1024); each end equals the next
        // start, so every slot is consumed exactly once.
        int start = actorId * totalCount / 3;
        int end   = (actorId + 1) * totalCount / 3;
        for (int c = start; c < end; c++) {
            LLLLLL_Result r = rs[c];
            // No reset is done here, because this is the last round.
            ss[c].arbiter(r);
            results.record(r, 1);
        }
    }

    /**
     * Between rounds each worker judges its own third and then restores the slots to their
     * starting state, so the next round sees fresh null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> results, L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S2_S3_Test s, int totalCount, int actorId) {
        int start = actorId * totalCount / 3;
        int end   = (actorId + 1) * totalCount / 3;
        for (int c = start; c < end; c++) {
            LLLLLL_Result r = rs[c];
            L1_L2__S1_L3__S2_S3_Test s_ = ss[c];
            s_.arbiter(r);
            // The state fields are cleared only after arbiter has read them.
            s_.x1 = null;
            s_.x2 = null;
            s_.x3 = null;
            results.record(r, 1);

            // The result fields are cleared after record, since record is handed r itself.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    // ------------------------------ WORKERS -----------------------------

    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        /**
         * This is an inner (non-static) class because the worker reads config, control and
         * workerSync from the enclosing runner.
         */
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_L3__S2_S3_Test t;

        public EvbelixThread_actor1(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S2_S3_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one round over all slots. The worker returns its own
         * counter only when the round's WorkerSync says stopping.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read into a local so that the checkpoints, the stopping test and the
                // update all use the same object, even after another worker replaces the field.
                WorkerSync s = workerSync;
                int ic = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // ic grows by 3 per stride, one per worker, so with 4 strides the checkpoints
                    // passed are 3, 6, 9 and 12.
                    ic += 3;
                    s.awaitCheckpoint(ic);
                }
                // Consumption starts only after the last checkpoint of the round.
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, t, totalCount, 0);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, t, totalCount, 0);

                    // When tryStartUpdate returns true, this worker installs the next sync,
                    // carrying the current control.stopping. postUpdate is called by every worker
                    // whatever the result.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * The arrays are copied into locals before the loop over the half-open range [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1_L3__S2_S3_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_L3__S2_S3_Test t;

        public EvbelixThread_actor2(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S2_S3_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round protocol as actor1. It binds to affinity slot 1 and consumes third 1.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int ic = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    ic += 3;
                    s.awaitCheckpoint(ic);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, t, totalCount, 1);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, t, totalCount, 1);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1_L3__S2_S3_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_L3__S2_S3_Test t;

        public EvbelixThread_actor3(L1_L2__S1_L3__S2_S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S2_S3_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol, using affinity slot 2 and third 2.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int ic = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    ic += 3;
                    s.awaitCheckpoint(ic);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, t, totalCount, 2);
                    return results;
                } else {
                    evbelix_consume_reinit(results, ss, rs, t, totalCount, 2);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * actor3 writes no result, so this stride reads only the state array.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1_L3__S2_S3_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            // Dropping these references stops the finished thread object from keeping the shared
            // arrays reachable.
            ss = null;
            rs = null;
            t = null;
        }
    }
}
