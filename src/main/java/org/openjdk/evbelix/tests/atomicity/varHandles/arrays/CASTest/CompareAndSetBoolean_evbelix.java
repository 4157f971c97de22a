/*
 * Runs CompareAndSetBoolean under the harness. sanityCheck first races one instance on two threads
 * and records the arbiter's result. It then hands a resource estimator to the config so the stride
 * count can be sized from measured allocation and time. internalRun builds size state and result
 * pairs, where size is strideSize times strideCount, starts one worker per actor, sleeps for
 * config.time and then raises control.stopping. Each worker runs every stride with checkpoints on
 * a shared WorkerSync, then arbitrates, records and reinitialises its own half of the indices. It
 * repeats this until a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZZ_Result;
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

public final class CompareAndSetBoolean_evbelix extends Runner<ZZZ_Result> {

    /**
     * One worker replaces this each round. Each worker reads it once per round into a local, so
     * both use the same instance for every checkpoint within that round.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetBoolean_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZZ_Result> result) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by an actor
        // surfaces before any sizing work starts.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);

    }

    /**
     * Runs actor1 once against the state and result it was given, with no timing.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetBoolean t;
        CompareAndSetBoolean s;
        ZZZ_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetBoolean t, CompareAndSetBoolean s, ZZZ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetBoolean t;
        CompareAndSetBoolean s;
        ZZZ_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetBoolean t, CompareAndSetBoolean s, ZZZ_Result r) {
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


    private void evbelix_sanityCheck_API(Counter<ZZZ_Result> result) throws Throwable {
        CompareAndSetBoolean s = new CompareAndSetBoolean();
        ZZZ_Result r = new ZZZ_Result();
        // Both threads get the same state and result object, so the two compare-and-set calls race
        // on one array element.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // The join comes before the throwable check, so the check sees the thread's final state.
        // Rethrowing passes an actor's exception up to sanityCheck.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // The arbiter runs only after both joins, so it reads the element after both actors have
        // finished.
        s.arbiter1(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over all size instances and returns the bytes that AllocProfileSupport reports
     * were allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetBoolean[] ss;
        ZZZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 and 1400 give 400 bytes attributed to the actor loop.
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetBoolean[] ss;
        ZZZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, int size) {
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
     * Receives trial sizes from config.adjustStrideCount. It adds bytes to sizeEstimate[0] and
     * nanoseconds to sizeEstimate[1], accumulating across calls rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZZ_Result> result;

        public TestResourceEstimator(Counter<ZZZ_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] sizeEstimate) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // The state and result pairs are allocated after startAlloc is read, so their cost is
            // included in the total added at the end.
            CompareAndSetBoolean[] ss = new CompareAndSetBoolean[size];
            ZZZ_Result[] rs = new ZZZ_Result[size];
            for (int c = 0; c < size; c++) {
                CompareAndSetBoolean s = new CompareAndSetBoolean();
                ZZZ_Result r = new ZZZ_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            try {
                t1.join();
                // The worker thread's own allocation figure is added here, in addition to this
                // thread's figure added below.
                sizeEstimate[0] += t1.result();
                t1.purge(); // cleaning caches
            } catch (InterruptedException e) {
                // should not get there
            }

            try {
                t2.join();
                sizeEstimate[0] += t2.result();
                t2.purge(); // cleaning caches
            } catch (InterruptedException e) {
                // should not get there
            }

            // The arbiters run only after both workers have joined. Recording then happens in a
            // separate pass over the same indices.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            sizeEstimate[0] += endAlloc - startAlloc;
            // The wall-clock time covers allocation, both workers and recording for this trial
            // size.
            sizeEstimate[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZZ_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<ZZZ_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 5 give 50 state and result pairs, which are
        // shared by both workers.
        int size = config.strideSize * config.strideCount;
        CompareAndSetBoolean[] ss = new CompareAndSetBoolean[size];
        ZZZ_Result[] rs = new ZZZ_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new CompareAndSetBoolean();
            rs[c] = new ZZZ_Result();
        }
        // The first sync is built with stopping false for two workers. The first round therefore
        // always runs to completion and reinitialises.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failure is ignored, and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Create worker threads
        ArrayList<CounterThread<ZZZ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Start workers
        for (CounterThread<ZZZ_Result> t : threads) {
            t.start();
        }

        // Stop worker after timeout
        if (config.time > 0) {
            try {
                // If time is zero or less, stopping is raised at once. The workers still finish
                // round one, and the next sync is built from control.stopping, so round two is
                // their final round.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;

        // The workers are still running when this returns.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ZZZ_Result> result, CompareAndSetBoolean[] ss, ZZZ_Result[] rs, CompareAndSetBoolean current, int length, int threadNum) {
        // Integer division splits the indices between the two workers without overlap. For length
        // 5, worker 0 takes 0 to 1 and worker 1 takes 2 to 4.
        int off = threadNum * length / 2;
        int end = (threadNum + 1) * length / 2;
        for (int i = off; i < end; i++) {
            ZZZ_Result r = rs[i];
            ss[i].arbiter1(r);
            result.record(r, 1);

        }
    }

    /**
     * Consumes the same half as the final variant. It also gives each index a fresh state, so the
     * next round's compare-and-set again starts from false.
     */
    public static void evbelix_consume_reinit(Counter<ZZZ_Result> result, CompareAndSetBoolean[] ss, ZZZ_Result[] rs, CompareAndSetBoolean current, int length, int threadNum) {
        int off = threadNum * length / 2;
        int end = (threadNum + 1) * length / 2;
        for (int i = off; i < end; i++) {
            ZZZ_Result r = rs[i];
            ss[i].arbiter1(r);
            ss[i] = new CompareAndSetBoolean();
            result.record(r, 1);
            // The result fields are cleared only after the record call, so the recorded value
            // comes from this round.
            r.r1 = false;
            r.r2 = false;
            r.r3 = false;

        }
    }


    /**
     * This is an inner class so it can read config, control and the runner's current workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZZ_Result> {
        CompareAndSetBoolean[] ss;
        ZZZ_Result[] rs;
        CompareAndSetBoolean test;

        public EvbelixThread_actor1(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, CompareAndSetBoolean t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZZ_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<ZZZ_Result> result = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to map entry 0, and actor2's worker uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                int sz = 0;
                WorkerSync sync = workerSync;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // sz grows by two per stride, for example 2, 4, 6. Both workers pass the same
                    // sequence to awaitCheckpoint on the same sync.
                    sz += 2;
                    sync.awaitCheckpoint(sz);
                }
                // This tests the round's captured sync, not control.stopping, so both workers
                // agree on whether this is the last round.
                if (sync.stopping) {
                    // Index 0 picks the first half of the arrays and leaves the second half to the
                    // other worker.
                    evbelix_ni_consume_final(result, ss, rs, test, size, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, test, size, 0);
                // Only the worker that wins tryStartUpdate installs the next sync. Both workers
                // call postUpdate before starting the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Local copies of the fields are used in the hot loop.
            CompareAndSetBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            for (int c = start; c < end; c ++) {
                CompareAndSetBoolean s = ss[c];
                ZZZ_Result r = rs[c];
                // Reads evbelix_trap before the actor call. The value itself is not used.
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Dropping these references after the run stops the thread object from keeping the
            // arrays reachable.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirrors the actor1 worker, with index 1 for both the affinity map entry and the half of the
     * arrays it consumes.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZZ_Result> {
        CompareAndSetBoolean[] ss;
        ZZZ_Result[] rs;
        CompareAndSetBoolean test;

        public EvbelixThread_actor2(CompareAndSetBoolean[] ss, ZZZ_Result[] rs, CompareAndSetBoolean t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public Counter<ZZZ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZZ_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<ZZZ_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                int sz = 0;
                WorkerSync sync = workerSync;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    sz += 2;
                    sync.awaitCheckpoint(sz);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, size, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, test, size, 1);
                // Whichever worker wins here builds the next sync from the current
                // control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            CompareAndSetBoolean[] ss = this.ss;
            ZZZ_Result[] rs = this.rs;
            for (int c = start; c < end; c ++) {
                CompareAndSetBoolean s = ss[c];
                ZZZ_Result r = rs[c];
                int t = r.evbelix_trap;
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

}
