/*
 * Stress-runs the three actors of S1__S1_S2_S3__S3_S2_Test across many state objects at once and
 * counts the outcomes the arbiter sees. sanityCheck first runs each actor once on a single state,
 * then hands a TestResourceEstimator to config.adjustStrideCount, which times a batch of fresh
 * states. internalRun then allocates strideSize*strideCount state/result pairs and starts three
 * worker threads, one per actor, each sweeping every pair stride by stride and meeting the others
 * at WorkerSync checkpoints. After each full pass every thread arbitrates, records and resets its
 * own third of the pairs. The shared volatile workerSync is replaced each round, and
 * control.stopping, set after config.time milliseconds, ends the loop one round later.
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

public final class S1__S1_S2_S3__S3_S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Volatile so that a WorkerSync installed by one worker between rounds is seen by the others
     * when they read it at the top of their next round; internalRun creates the first one for
     * three parties.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_S3__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * API-check thread that calls actor1 exactly once on the given state; purge drops its
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_S3__S3_S2_Test t;
        S1__S1_S2_S3__S3_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_S3__S3_S2_Test t, S1__S1_S2_S3__S3_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_S3__S3_S2_Test t;
        S1__S1_S2_S3__S3_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_S3__S3_S2_Test t, S1__S1_S2_S3__S3_S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_S3__S3_S2_Test t;
        S1__S1_S2_S3__S3_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_S3__S3_S2_Test t, S1__S1_S2_S3__S3_S2_Test s, LLL_Result r) {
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
     * Runs the three actors once, concurrently, on one fresh state. Each thread is joined in turn
     * and its throwable rethrown before arbitration, so a failing actor stops the check before
     * anything is recorded. Otherwise the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> cnt) throws Throwable {
        S1__S1_S2_S3__S3_S2_Test evbelix_test = new S1__S1_S2_S3__S3_S2_Test();
        LLL_Result evbelix_result = new LLL_Result();
        VoidThread evbelix_t1 = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        VoidThread evbelix_t2 = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        VoidThread evbelix_t3 = new EvbelixThread_APICheck_actor3(null, evbelix_test, evbelix_result);
        evbelix_t1.start();
        evbelix_t2.start();
        evbelix_t3.start();
        // join comes before throwable() so the thread's failure, if any, is final when read.
        evbelix_t1.join();
        if (evbelix_t1.throwable() != null) throw evbelix_t1.throwable();
        evbelix_t1.purge();
        evbelix_t2.join();
        if (evbelix_t2.throwable() != null) throw evbelix_t2.throwable();
        evbelix_t2.purge();
        evbelix_t3.join();
        if (evbelix_t3.throwable() != null) throw evbelix_t3.throwable();
        evbelix_t3.purge();
        evbelix_test.arbiter(evbelix_result);
        cnt.record(evbelix_result, 1);
    }

    /**
     * Resource-check thread: calls actor1 on the first size states and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1__S1_S2_S3__S3_S2_Test[] evbelix_ss, LLL_Result[] evbelix_r, int count) {
            for (int evbelix_j = 0; evbelix_j < count; evbelix_j++) {
                evbelix_ss[evbelix_j].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1_S2_S3__S3_S2_Test[] evbelix_ss, LLL_Result[] evbelix_r, int count) {
            for (int evbelix_j = 0; evbelix_j < count; evbelix_j++) {
                evbelix_ss[evbelix_j].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = s;
            this.rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1_S2_S3__S3_S2_Test[] evbelix_ss, LLL_Result[] evbelix_r, int count) {
            for (int evbelix_j = 0; evbelix_j < count; evbelix_j++) {
                evbelix_ss[evbelix_j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator used to size strides. runWith builds size fresh pairs, runs the three actors over
     * all of them on separate threads, then arbitrates and records every pair. It adds allocated
     * bytes to res[0] and elapsed nanoseconds to res[1]. res[0] receives both each thread's own
     * delta and the outer delta, which spans the whole call. Example: size 100 gives 300 actor
     * calls, 100 arbiter calls and 100 records.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> cnt;

        public TestResourceEstimator(Counter<LLL_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S2_S3__S3_S2_Test[] ss = new S1__S1_S2_S3__S3_S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int evbelix_c = 0; evbelix_c < size; evbelix_c++) {
                S1__S1_S2_S3__S3_S2_Test evbelix_test = new S1__S1_S2_S3__S3_S2_Test();
                LLL_Result evbelix_result = new LLL_Result();
                rs[evbelix_c] = evbelix_result;
                ss[evbelix_c] = evbelix_test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's result and purge, and the method carries on
            // with the next thread.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch(InterruptedException ignored) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch(InterruptedException ignored) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch(InterruptedException ignored) {}

            // Arbitration starts only after the joins, so each pair is read after all three actors
            // have finished with it.
            for (int evbelix_c = 0; evbelix_c < size; evbelix_c++) {
                ss[evbelix_c].arbiter(rs[evbelix_c]);
            }

            for (int evbelix_c = 0; evbelix_c < size; evbelix_c++) {
                cnt.record(rs[evbelix_c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            res[0] += endMem - startMem;
            res[1] += endTime - startTime;
        }
    }

    /**
     * The estimator's counter is the one passed to sanityCheck, so every pair run during sizing is
     * recorded there.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Must match total_threads in the consume methods and total_actors in the workers, since
        // checkpoints and slice bounds are computed from it.
        int evbelix_thread_count = 3;
        // Example: strideSize 10 and strideCount 4 give 40 pairs, which each worker walks as 4
        // strides per round.
        int evbelix_mem_count = config.strideSize * config.strideCount;

        S1__S1_S2_S3__S3_S2_Test[] evbelix_ss = new S1__S1_S2_S3__S3_S2_Test[evbelix_mem_count];
        LLL_Result[] evbelix_r = new LLL_Result[evbelix_mem_count];
        for (int evbelix_c = 0; evbelix_c < evbelix_mem_count; evbelix_c++) {
            S1__S1_S2_S3__S3_S2_Test evbelix_test = new S1__S1_S2_S3__S3_S2_Test();
            LLL_Result evbelix_result = new LLL_Result();
            evbelix_r[evbelix_c] = evbelix_result;
            evbelix_ss[evbelix_c] = evbelix_test;
        }

        // The first WorkerSync always starts with stopping false; later ones copy control.stopping
        // at the moment they are installed.
        workerSync = new WorkerSync(false, evbelix_thread_count, config.spinLoopStyle);
        // Reset before the threads start. Workers never read it directly; they only see it through
        // the next WorkerSync built after it turns true.
        control.stopping = false;

        // A failed bind is ignored; each worker binds itself again to its localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* ignore */
            }
        }

        ArrayList<CounterThread<LLL_Result>> evbelix_threads = new ArrayList<>(evbelix_thread_count);
        evbelix_threads.add(new EvbelixThread_actor1(evbelix_ss, evbelix_r, null));
        evbelix_threads.add(new EvbelixThread_actor2(evbelix_ss, evbelix_r, null));
        evbelix_threads.add(new EvbelixThread_actor3(evbelix_ss, evbelix_r, null));

        for (CounterThread t : evbelix_threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is set at once. Round one still ends
        // with the reinit path, because the first WorkerSync has stopping false. The WorkerSync
        // installed after it carries true, so round two ends with the final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
                // Ignore
            }
        }

        // The threads are returned while possibly still running; each yields its Counter from
        // internalRun when it stops.
        control.stopping = true;
        return evbelix_threads;
    }

    /**
     * Final consume for slice c of three. It covers indices c*size/3 up to (c+1)*size/3,
     * arbitrating and recording each pair without resetting it, since no round follows. Example:
     * size 40 gives [0,13), [13,26) and [26,40) for c = 0, 1, 2, so the three slices cover every
     * index once.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> cnt, S1__S1_S2_S3__S3_S2_Test[] ss,
            LLL_Result[] rs, S1__S1_S2_S3__S3_S2_Test test, int size, int c) {
        int total_threads = 3;
        int begin = c*size/total_threads;
        int end = (c+1)*size/total_threads;
        for (int evbelix_c = begin; evbelix_c < end; evbelix_c++) {
            LLL_Result evbelix_r = rs[evbelix_c];
            ss[evbelix_c].arbiter(evbelix_r);
            cnt.record(evbelix_r, 1);
        }
    }

    /**
     * Per-round consume over the same slice as the final one. After arbitration it nulls x1..x3 so
     * the next round's actors start from null fields. The result's r1..r3 are cleared only after
     * record has been called on it.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> cnt, S1__S1_S2_S3__S3_S2_Test[] ss,
            LLL_Result[] rs, S1__S1_S2_S3__S3_S2_Test test, int size, int c) {
        int total_threads = 3;
        int begin = c*size/total_threads;
        int end = (c+1)*size/total_threads;
        for (int evbelix_c = begin; evbelix_c < end; evbelix_c++) {
            LLL_Result evbelix_r = rs[evbelix_c];
            S1__S1_S2_S3__S3_S2_Test evbelix_t = ss[evbelix_c];
            evbelix_t.arbiter(evbelix_r);
            evbelix_t.x1 = null;
            evbelix_t.x2 = null;
            evbelix_t.x3 = null;
            cnt.record(evbelix_r, 1);
            evbelix_r.r1 = null;
            evbelix_r.r2 = null;
            evbelix_r.r3 = null;
        }
    }

    /**
     * Worker for actor1. Each round runs actor1 over every pair stride by stride, waits at a
     * checkpoint after each stride, then consumes slice 0. It is an inner class so it can read the
     * shared workerSync, config and control.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_S2_S3__S3_S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, S1__S1_S2_S3__S3_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = s;
            this.rs = r;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Equals the length of ss and rs as allocated in internalRun, and is a whole multiple
            // of stride_size.
            final int mem_count = config.strideSize * config.strideCount;
            final int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            int total_actors = 3;

            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to this actor; actor2 and actor3 use 1 and
                // 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Grab workerSync locally so we know which WS to wait on
                // even after workerSync field is update during consumption
                WorkerSync ws = workerSync;
                // Restarts at zero each round because each round waits on a new WorkerSync.
                int evbelix_stride_checkpoint = 0;

                // main test loop
                for (int evbelix_stride_start = 0; evbelix_stride_start < mem_count; evbelix_stride_start += stride_size) {
                    evbelix_stride_actor1(evbelix_stride_start, evbelix_stride_start + stride_size);
                    // Grows by one step per actor per stride, e.g. 3, 6, 9, 12 over four strides.
                    evbelix_stride_checkpoint += total_actors;
                    ws.awaitCheckpoint(evbelix_stride_checkpoint);
                }

                // flush consumer state, invoke consumer blocks
                if (ws.stopping) {
                    // Slice 0 here; the other workers pass 1 and 2, so together they consume every
                    // pair exactly once.
                    evbelix_ni_consume_final(cnt, ss, rs, null, mem_count, 0);
                    return cnt;
                }
                // Resets this slice's state and results for reuse in the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, mem_count, 0);

                // if we succeed updating, install a new workerSync for the next round
                if (ws.tryStartUpdate()) {
                    // Only one worker installs the replacement. It captures control.stopping now,
                    // so a stop request made during this round takes effect in the next one.
                    workerSync = new WorkerSync(control.stopping, total_actors, config.spinLoopStyle);
                }

                // wait for other threads to propagate to the next block
                ws.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices [start, end). Because mem_count is a multiple of strideSize, end
         * never passes the array length.
         */
        private void evbelix_stride_actor1(int evbelix_stride_start, int evbelix_stride_end) {
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_stride_start; evbelix_i < evbelix_stride_end; evbelix_i++) {
                ss[evbelix_i].actor1();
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
     * Same as EvbelixThread_actor1, but runs actor2 and uses slice and affinity index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_S2_S3__S3_S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, S1__S1_S2_S3__S3_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = s;
            this.rs = r;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The loop is identical to actor1's. Only the actor call, the affinity index and the
         * consumed slice (1, i.e. [13,26) for 40 pairs) differ.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int mem_count = config.strideSize * config.strideCount;
            final int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            int total_actors = 3;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Grab workerSync locally so we know which WS to wait on
                // even after workerSync field is update during consumption
                WorkerSync ws = workerSync;
                int evbelix_stride_checkpoint = 0;

                // main test loop
                for (int evbelix_stride_start = 0; evbelix_stride_start < mem_count; evbelix_stride_start += stride_size) {
                    evbelix_stride_actor2(evbelix_stride_start, evbelix_stride_start + stride_size);
                    evbelix_stride_checkpoint += total_actors;
                    ws.awaitCheckpoint(evbelix_stride_checkpoint);
                }

                // flush consumer state, invoke consumer blocks
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, mem_count, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, mem_count, 1);

                // if we succeed updating, install a new workerSync for the next round
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, total_actors, config.spinLoopStyle);
                }

                // wait for other threads to propagate to the next block
                ws.postUpdate();
            }
        }

        /**
         * Runs actor2 on indices [start, end) of the shared arrays.
         */
        private void evbelix_stride_actor2(int evbelix_stride_start, int evbelix_stride_end) {
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_stride_start; evbelix_i < evbelix_stride_end; evbelix_i++) {
                ss[evbelix_i].actor2();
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
     * Same as EvbelixThread_actor1, but runs actor3 and uses slice and affinity index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_S2_S3__S3_S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_S2_S3__S3_S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2_S3__S3_S2_Test[] s, LLL_Result[] r, S1__S1_S2_S3__S3_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = s;
            this.rs = r;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * The loop is identical to actor1's. Only the actor call, the affinity index and the
         * consumed slice (2, i.e. [26,40) for 40 pairs) differ.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int mem_count = config.strideSize * config.strideCount;
            final int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            int total_actors = 3;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Grab workerSync locally so we know which WS to wait on
                // even after workerSync field is update during consumption
                WorkerSync ws = workerSync;
                int evbelix_stride_checkpoint = 0;

                // main test loop
                for (int evbelix_stride_start = 0; evbelix_stride_start < mem_count; evbelix_stride_start += stride_size) {
                    evbelix_stride_actor3(evbelix_stride_start, evbelix_stride_start + stride_size);
                    evbelix_stride_checkpoint += total_actors;
                    ws.awaitCheckpoint(evbelix_stride_checkpoint);
                }

                // flush consumer state, invoke consumer blocks
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, mem_count, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, mem_count, 2);

                // if we succeed updating, install a new workerSync for the next round
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, total_actors, config.spinLoopStyle);
                }

                // wait for other threads to propagate to the next block
                ws.postUpdate();
            }
        }

        /**
         * Runs actor3 on indices [start, end) of the shared arrays.
         */
        private void evbelix_stride_actor3(int evbelix_stride_start, int evbelix_stride_end) {
            final S1__S1_S2_S3__S3_S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_stride_start; evbelix_i < evbelix_stride_end; evbelix_i++) {
                ss[evbelix_i].actor3();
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
