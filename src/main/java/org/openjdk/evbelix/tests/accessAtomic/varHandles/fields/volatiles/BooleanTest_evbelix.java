/*
 * Runs BooleanTest on two worker threads and counts the values the reader sees. sanityCheck first
 * runs each actor once on a shared instance, then passes a resource estimator to
 * config.adjustStrideCount. internalRun builds strideSize*strideCount instance/result pairs,
 * starts one CounterThread per actor, sleeps for the configured time and raises control.stopping.
 * Each worker walks the whole array one stride at a time and meets the other at a WorkerSync
 * checkpoint after every stride. After each full pass, both count and reset their half of the
 * results, and a fresh WorkerSync is installed for the next pass.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.Z_Result;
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

public final class BooleanTest_evbelix extends Runner<Z_Result> {
    public BooleanTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API run goes first, so an exception thrown by either actor reaches the
     * caller before any stride sizing is tried.
     */
    @Override
    public void sanityCheck(Counter<Z_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s; the caller passes null for t, and actor1 takes no
     * result, so only s matters.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        BooleanTest t;
        BooleanTest s;
        Z_Result r;
        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, Z_Result r) {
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
         * Called after the join, so the finished thread object no longer keeps the test state
         * reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        BooleanTest t;
        BooleanTest s;
        Z_Result r;
        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, Z_Result r) {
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
     * Both actors run once on one fresh instance. Each thread is joined and its stored throwable
     * rethrown before the single result is recorded with count 1. The threads start back to back,
     * so the read may land before or after the write.
     */
    private void evbelix_sanityCheck_API(Counter<Z_Result> counter) throws Throwable {
        BooleanTest evbelix_test = new BooleanTest();
        Z_Result evbelix_result = new Z_Result();
        VoidThread t1, t2;
        t1 = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        t2 = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        t1.start(); t2.start();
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
        counter.record(evbelix_result, 1);
    }

    /**
     * Calls actor1 on every instance in order and returns the allocation delta reported by
     * AllocProfileSupport around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        BooleanTest[] ss;
        Z_Result[] rs;
        int evbelix_iters;
        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, Z_Result[] rs, int evbelix_iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_iters = evbelix_iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, evbelix_iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * rsSize receives evbelix_iters, which equals the array length built in runWith.
         */
        private void evbelix_check_actor1(BooleanTest[] ss, Z_Result[] rs, int rsSize) {
            for (int i = 0; i < rsSize; i++) {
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
     * Same shape as the writer check, except that each actor2 call stores its read into the
     * matching rs slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        BooleanTest[] ss;
        Z_Result[] rs;
        int evbelix_iters;
        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, Z_Result[] rs, int evbelix_iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_iters = evbelix_iters;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, evbelix_iters);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(BooleanTest[] ss, Z_Result[] rs, int rsSize) {
            for (int i = 0; i < rsSize; i++) {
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
     * Does one unsynchronised run over iters instance pairs for adjustStrideCount; ar[0]
     * accumulates allocated bytes and ar[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<Z_Result> evbelix_counter;

        public TestResourceEstimator(Counter<Z_Result> counter) {
            this.evbelix_counter = counter;
        }

        @Override
        public void runWith(int iters, long[] ar) {
            // The baselines are taken before the arrays are built, so allocating the arrays and
            // objects counts toward the measurement.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            BooleanTest[] ss = new BooleanTest[iters];
            Z_Result[] rs = new Z_Result[iters];
            for (int c = 0; c < iters; c++) {
                BooleanTest evbelix_test = new BooleanTest();
                Z_Result evbelix_result = new Z_Result();
                ss[c] = evbelix_test;
                rs[c] = evbelix_result;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            t1.start(); t2.start();
            try {
                t1.join();
                // An interrupted join skips both this addition and the purge for that thread.
                ar[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                ar[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Results are recorded only after both joins, so each rs entry holds whatever actor2
            // stored during the run.
            for (int v = 0; v < iters; v++) {
                evbelix_counter.record(rs[v], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the delta seen by the calling thread over the whole run on top of the figures
            // the workers returned.
            ar[0] += endAlloc - startAlloc;
            ar[1] += endTime - startTime;

        }

    }

    /**
     * The estimator records every outcome it produces into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<Z_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads once the run time has elapsed; it does not join them itself.
     */
    @Override
    public ArrayList<CounterThread<Z_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 3 give 30 pairs, which each worker walks as three
        // strides per pass.
        final int evbelix_size = config.strideSize * config.strideCount;
        BooleanTest[] ss = new BooleanTest[evbelix_size];
        Z_Result[] rs = new Z_Result[evbelix_size];
        for (int c = 0; c < evbelix_size; c++) {
            BooleanTest evbelix_test = new BooleanTest();
            Z_Result evbelix_result = new Z_Result();
            ss[c] = evbelix_test;
            rs[c] = evbelix_result;
        }
        // Two parties, one per actor, created with false as the stopping argument and published
        // through the volatile field that both workers read at the start of each pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because every replacement WorkerSync is built from
        // control.stopping.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the run goes on without pinning this thread.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // just carry on
            }
        }
        ArrayList<CounterThread<Z_Result>> threads = new ArrayList<>(2);
        EvbelixThread_actor1 t1 = new EvbelixThread_actor1(ss, rs, null);
        EvbelixThread_actor2 t2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(t1);
        threads.add(t2);
        for (CounterThread<Z_Result> ct : threads) {
            ct.start();
        }

        // With a time of 0 or less, the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Volatile, so a worker starting a pass reads the latest sync installed by whichever thread
     * won tryStartUpdate.
     */
    volatile WorkerSync workerSync;

    /**
     * Counts this thread's half of the results without resetting them; used on the final pass. The
     * range is [id*n/2, (id+1)*n/2): for n = 5, thread 0 takes indices 0 and 1 and thread 1 takes
     * 2 to 4, so the halves meet with no gap or overlap.
     */
    public static void evbelix_ni_consume_final(Counter<Z_Result> evbelix_result_counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest evbelix_test, int evbelix_rsSize, int evbelix_threadId) {
        int evbelix_size = 2;
        int evbelix_strideStart = evbelix_threadId * evbelix_rsSize / evbelix_size;
        int evbelix_strideEnd = (evbelix_threadId + 1) * evbelix_rsSize / evbelix_size;
        for (int c = evbelix_strideStart; c < evbelix_strideEnd; c++) {
            Z_Result evbelix_result = rs[c];
            BooleanTest s = ss[c];
            evbelix_result_counter.record(evbelix_result, 1L);
        }
    }

    /**
     * Uses the same split as the final consume, but after counting it puts x back to false and
     * clears r1, so the next pass starts from the default state the outcomes assume.
     */
    public static void evbelix_consume_reinit(Counter<Z_Result> evbelix_result_counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest evbelix_test, int evbelix_rsSize, int evbelix_threadId) {
        int evbelix_size = 2;
        int evbelix_strideStart = evbelix_threadId * evbelix_rsSize / evbelix_size;
        int evbelix_strideEnd = (evbelix_threadId + 1) * evbelix_rsSize / evbelix_size;
        for (int c = evbelix_strideStart; c < evbelix_strideEnd; c++) {
            Z_Result evbelix_result = rs[c];
            BooleanTest s = ss[c];
            s.x = false;
            // Recorded before r1 is cleared, so the count reflects this pass's read.
            evbelix_result_counter.record(evbelix_result, 1L);
            evbelix_result.r1 = false;
        }
    }

    /**
     * Writer worker; it is an inner class because its loop reads config, control and workerSync
     * from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest evbelix_test;

        public EvbelixThread_actor1(BooleanTest[] ss, Z_Result[] rs, BooleanTest evbelix_test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * THREAD_ID 0 selects this thread's affinity slot and the lower half of the results in
         * both consume methods.
         */
        private Counter<Z_Result> evbelix_iteration_actor1() {
            final int THREAD_ID = 0;
            final int evbelix_size = config.strideSize * config.strideCount;
            final int evbelix_strideSize = config.strideSize;
            Counter<Z_Result> evbelix_result_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[THREAD_ID]);
            }
            while (true) {
                WorkerSync evbelix_sync = workerSync;
                int evbelix_updateStep = 0;
                int c = 0;
                // Size is a multiple of the stride size, so strideEnd never passes it: with
                // strideSize 10 and size 30, the strides are 0-10, 10-20 and 20-30, and the
                // checkpoints awaited are 2, 4 and 6.
                while (c < evbelix_size) {
                    int evbelix_strideStart = c;
                    int evbelix_strideEnd = c + evbelix_strideSize;
                    evbelix_stride_actor1(evbelix_strideStart, evbelix_strideEnd);
                    evbelix_updateStep += 2;
                    evbelix_sync.awaitCheckpoint(evbelix_updateStep);
                    c += evbelix_strideSize;
                }

                // stopping is read from the sync captured at the top of this pass, so both workers
                // see the same value and leave on the same pass.
                if (evbelix_sync.stopping) {
                    BooleanTest_evbelix.evbelix_ni_consume_final(evbelix_result_counter, ss, rs, null, evbelix_size, 0);
                    break;
                }

                BooleanTest_evbelix.evbelix_consume_reinit(evbelix_result_counter, ss, rs, null, evbelix_size, 0);
                // Only the thread that wins tryStartUpdate builds the next sync, passing in the
                // current control.stopping; this is how the stop request from internalRun reaches
                // the workers on a later pass.
                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both threads call this after the update step, whether or not they built the new
                // sync.
                evbelix_sync.postUpdate();
            }
            return evbelix_result_counter;
        }

        private void evbelix_stride_actor1(int evbelix_strideStart, int evbelix_strideEnd) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
            for (int evbelix_c = evbelix_strideStart; evbelix_c < evbelix_strideEnd; evbelix_c++) {
                BooleanTest s = ss[evbelix_c];
                s.actor1();
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            evbelix_test = null;
        }
    }

    /**
     * Reader worker with the same pass structure; THREAD_ID 1 makes it bind to the second affinity
     * slot and consume the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest evbelix_test;

        public EvbelixThread_actor2(BooleanTest[] ss, Z_Result[] rs, BooleanTest evbelix_test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<Z_Result> evbelix_iteration_actor2() {
            final int THREAD_ID = 1;
            final int evbelix_size = config.strideSize * config.strideCount;
            final int evbelix_strideSize = config.strideSize;
            Counter<Z_Result> evbelix_result_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[THREAD_ID]);
            }
            while (true) {
                WorkerSync evbelix_sync = workerSync;
                int evbelix_updateStep = 0;
                int c = 0;
                while (c < evbelix_size) {
                    int evbelix_strideStart = c;
                    int evbelix_strideEnd = c + evbelix_strideSize;
                    evbelix_stride_actor2(evbelix_strideStart, evbelix_strideEnd);
                    evbelix_updateStep += 2;
                    evbelix_sync.awaitCheckpoint(evbelix_updateStep);
                    c += evbelix_strideSize;
                }

                if (evbelix_sync.stopping) {
                    BooleanTest_evbelix.evbelix_ni_consume_final(evbelix_result_counter, ss, rs, null, evbelix_size, 1);
                    break;
                }

                BooleanTest_evbelix.evbelix_consume_reinit(evbelix_result_counter, ss, rs, null, evbelix_size, 1);
                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            return evbelix_result_counter;
        }

        /**
         * Each iteration fetches the matching result slot and lets actor2 store its volatile read
         * there.
         */
        private void evbelix_stride_actor2(int evbelix_strideStart, int evbelix_strideEnd) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
            for (int evbelix_c = evbelix_strideStart; evbelix_c < evbelix_strideEnd; evbelix_c++) {
                BooleanTest s = ss[evbelix_c];
                Z_Result evbelix_r = rs[evbelix_c];
                int evbelix_sink = evbelix_r.evbelix_trap;
                s.actor2(evbelix_r);
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            evbelix_test = null;
        }
    }

}
