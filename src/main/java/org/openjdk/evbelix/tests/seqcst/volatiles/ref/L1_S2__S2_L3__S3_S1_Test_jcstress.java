/*
 * Runs a three-thread stress harness over L1_S2__S2_L3__S3_S1_Test instances. sanityCheck first
 * runs one instance through the three actors and the arbiter, then sizes strides through a
 * resource estimator. internalRun allocates strideSize*strideCount instance/result pairs and
 * starts three CounterThreads. Each worker runs its actor over every stride, meeting the others at
 * WorkerSync checkpoints, then arbitrates and records its own third of the pairs. The shared
 * workerSync field is replaced each round by whichever worker wins tryStartUpdate, and
 * control.stopping reaches the workers only through the next WorkerSync built from it.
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

public final class L1_S2__S2_L3__S3_S1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Shared round barrier. It is volatile because one worker replaces it while the others read it
     * at the top of each round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S2_L3__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> cnt) throws Throwable {
        // The API check runs before the resource check, so one plain concurrent run has already
        // passed before stride sizing allocates large arrays.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the single shared instance for the API check. purge drops the references
     * after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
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
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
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
     * Runs all three actors concurrently on one instance and then the arbiter, recording a single
     * outcome. Joins go in order t, t2, t3 and the first stored throwable found is rethrown, so a
     * failure in actor1 ends the check before t2 and t3 are joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> cnt) throws Throwable {
        L1_S2__S2_L3__S3_S1_Test s = new L1_S2__S2_L3__S3_S1_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t;
        t = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2;
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3;
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t.start();
        t2.start();
        t3.start();
        t.join();

        if (t.throwable() != null) {
            throw t.throwable();
        }

        t.purge();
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

        // The arbiter runs only after all three joins, so it observes every actor's completed
        // writes.
        s.arbiter(r);

        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over all size pairs in index order and returns the allocated-bytes delta that
     * AllocProfileSupport reports across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sA;
        }

        private void evbelix_check_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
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
        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sA;
        }

        private void evbelix_check_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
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
        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sA;
        }

        private void evbelix_check_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Estimator that runs full batches of fresh pairs and records their outcomes into the counter
     * given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLLL_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Runs size fresh pairs through the three actor threads and then the arbiter. Bytes are
         * added to out[0] and nanoseconds to out[1]; both are accumulated rather than assigned.
         * out[0] receives each worker's own allocation delta plus the delta measured around the
         * whole call on this thread.
         */
        @Override
        public void runWith(int size, long[] out) {
            long t = System.nanoTime();
            long s = AllocProfileSupport.getAllocatedBytes();

            L1_S2__S2_L3__S3_S1_Test[] ss = new L1_S2__S2_L3__S3_S1_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S2_L3__S3_S1_Test test = new L1_S2__S2_L3__S3_S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[i] = r;
                ss[i] = test;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join skips that thread's result and purge, but the method still moves
            // on to the next thread and to arbitration.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
            }

            // Arbitration waits until all joins are done, and every outcome goes into the same
            // counter as the API check's single result.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                cnt.record(rs[i], 1);
            }

            t = System.nanoTime() - t;
            s = AllocProfileSupport.getAllocatedBytes() - s;

            out[0] += s;
            out[1] += t;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> cnt) throws Throwable {
        // Every runWith call made through this estimator also records its outcomes into cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Total pair count. For example, strideSize 100 and strideCount 5 give 500 pairs, and each
        // worker walks 5 strides of 100 per round.
        int len = config.strideSize * config.strideCount;
        L1_S2__S2_L3__S3_S1_Test[] ss = new L1_S2__S2_L3__S3_S1_Test[len];
        LLLLL_Result[] rs = new LLLLL_Result[len];

        for (int c = 0; c < len; c++) {
            ss[c] = new L1_S2__S2_L3__S3_S1_Test();
            rs[c] = new LLLLL_Result();
        }


        // The first barrier is built with stopping false for 3 workers. control.stopping is reset
        // before the threads start, so no worker picks up a stale stop flag.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ie) {
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // Workers keep cycling rounds during this sleep. An interrupt only shortens the wait.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; it takes effect only when the next WorkerSync is
        // built from it. Because the first barrier always has stopping false, at least two full
        // rounds run even when time is zero.
        control.stopping = true;

        // Returns without joining, so the threads are still running when the caller receives them.
        return threads;
    }


    /**
     * Arbitrates and records the idx-th third of the pairs without clearing them, for the final
     * round. Integer division makes the three slices tile [0, len) exactly: for len 10, idx 0
     * covers 0..2, idx 1 covers 3..5 and idx 2 covers 6..9. The parameter m serves only as the
     * loop's current instance.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> cnt, L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_S2__S2_L3__S3_S1_Test m, int len, int idx) {
        int begin = (idx * len)/3;
        int end = ((idx + 1) * len)/3;
        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            m = ss[c];
            m.arbiter(r);
            cnt.record(r, 1L);
        }
    }


    /**
     * Uses the same slicing as the final consumer, but after recording it nulls x1..x3 on the
     * instance and r1..r5 on the result. This lets the same arrays be reused by the next round.
     * Each result is recorded before its fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> cnt, L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_S2__S2_L3__S3_S1_Test m, int len, int idx) {
        int begin = (idx * len)/3;
        int end = ((idx + 1) * len)/3;
        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            m = ss[c];
            m.arbiter(r);
            m.x1 = null;
            m.x2 = null;
            m.x3 = null;
            cnt.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }


    /**
     * Worker for actor1. It is an inner class so it can read config, control and the enclosing
     * workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test m;

        public EvbelixThread_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_S2__S2_L3__S3_S1_Test m) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's barrier reports stopping. Each round runs the actor over
         * every stride, then consumes slice 0 of the pairs.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            Counter<LLLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per round, so all checkpoints and the update in this round use the
                // same barrier even after another worker swaps the field.
                WorkerSync workerSync = L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 3 per stride, matching the worker count given to
                    // WorkerSync, so after stride k it is 3k.
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // Checked only after all strides are done, so the final round's results are
                // complete before they are consumed.
                if (workerSync.stopping) {
                    L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, m, len, 0);
                    break;
                }

                // This worker's slice is consumed and reset before the barrier swap, so the next
                // round reuses cleared pairs.
                L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, m, len, 0);
                // Only the worker that wins tryStartUpdate installs the next barrier, which
                // carries the current control.stopping value into the following round.
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S2_L3__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old barrier, whether or not it won the
                // update.
                workerSync.postUpdate();
            }

            return cnt;
        }


        /**
         * Applies actor1 to pairs [start, end) of the shared arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2_L3__S3_S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            m = null;
        }
    }
    /**
     * Worker for actor2; it has the same round structure as actor1, with affinity slot 1 and
     * consume slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test m;

        public EvbelixThread_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_S2__S2_L3__S3_S1_Test m) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to actor1's apart from the actor call, affinity map index 1 and consume
         * slice idx 1.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            Counter<LLLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, m, len, 1);
                    break;
                }

                L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, m, len, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S2_L3__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return cnt;
        }


        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2_L3__S3_S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            m = null;
        }
    }
    /**
     * Worker for actor3; it has the same round structure, with affinity slot 2 and the last
     * consume slice.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_S2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test m;

        public EvbelixThread_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_S2__S2_L3__S3_S1_Test m) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            Counter<LLLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    // Slice idx 2 runs to len itself, so any remainder left by the integer
                    // division falls here.
                    L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, m, len, 2);
                    break;
                }

                L1_S2__S2_L3__S3_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, m, len, 2);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S2_L3__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S2_L3__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return cnt;
        }


        /**
         * actor3 takes no result argument, so only the instance array is indexed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2_L3__S3_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            m = null;
        }
    }
}
