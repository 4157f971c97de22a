/*
 * Runs the three actors of L1_L2__S1_S2_L3__S3_Test concurrently over many instances and counts
 * the outcomes they produce. sanityCheck first runs each actor once on a single instance. It then
 * hands config a resource estimator that times trial runs and adds up their allocation, so the
 * stride count can be adjusted. internalRun allocates totalStride test/result pairs and starts one
 * worker per actor. Each worker sweeps the shared arrays stride by stride and meets the others at
 * WorkerSync checkpoints. It then runs the arbiter on its third of the pairs, records them and
 * resets them, and repeats until the WorkerSync it holds has stopping set.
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

public final class L1_L2__S1_S2_L3__S3_Test_jcstress extends Runner<LLLLLL_Result>  {

    /**
     * Volatile because the worker that wins tryStartUpdate replaces it, and the other workers must
     * read the new instance at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S2_L3__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must come first: it runs each actor once with plain threads before any
     * stride-size trials call the actors in bulk.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; any throwable is kept by VoidThread and rethrown by
     * evbelix_sanityCheck_API after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S2_L3__S3_Test i;
        L1_L2__S1_S2_L3__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_S2_L3__S3_Test i, L1_L2__S1_S2_L3__S3_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.i = i;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            i = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S2_L3__S3_Test i;
        L1_L2__S1_S2_L3__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_S2_L3__S3_Test i, L1_L2__S1_S2_L3__S3_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.i = i;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            i = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_S2_L3__S3_Test i;
        L1_L2__S1_S2_L3__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_S2_L3__S3_Test i, L1_L2__S1_S2_L3__S3_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.i = i;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            i = null;
            s = null;
            r = null;
        }
    }

    /**
     * All three threads share one test object and one result, so this is a single real race, and
     * its one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        L1_L2__S1_S2_L3__S3_Test s = new L1_L2__S1_S2_L3__S3_Test();
        LLLLLL_Result r = new LLLLLL_Result();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, s, r);

        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();

        // Joins in actor order and rethrows the first failure found, so a later actor's failure is
        // not reported if an earlier one also failed.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();
        // The arbiter runs only after every join, so it reads the final values of x1, x2 and x3.
        s.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Calls actor1 on every pair in order and returns how far AllocProfileSupport's allocated-byte
     * count moved across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor1(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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
     * runWith adds to result[0] the bytes allocated and to result[1] the nanoseconds spent for one
     * full run of size pairs. It adds rather than overwrites, so the caller's array collects
     * totals across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            long t1 = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Fresh objects for each trial, so every pair starts with null fields, just as in a
            // real round.
            L1_L2__S1_S2_L3__S3_Test[] ss = new L1_L2__S1_S2_L3__S3_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1_S2_L3__S3_Test s = new L1_L2__S1_S2_L3__S3_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // Each thread gets the same arrays and walks all size entries, so each pair sees all
            // three actors race on it once.
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();

            // Each actor thread's own allocation count is added to result[0] before that thread is
            // purged.
            try { actor1Thread.join(); result[0] += actor1Thread.result(); actor1Thread.purge(); } catch (InterruptedException e) {}
            try { actor2Thread.join(); result[0] += actor2Thread.result(); actor2Thread.purge(); } catch (InterruptedException e) {}
            try { actor3Thread.join(); result[0] += actor3Thread.result(); actor3Thread.purge(); } catch (InterruptedException e) {}

            // The arbiter pass runs only after all joins, so it reads final values, and all
            // results are recorded after all arbiters have run.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // This covers allocation and time from the first allocation through recording, on top
            // of the per-actor byte counts added above.
            result[0] += (endBytes - startBytes);
            result[1] += (t2 - t1);
        }
    }

    /**
     * The estimator records into the same counter, so outcomes from the trial runs are counted as
     * well.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 4 give 400 pairs. Every worker walks all 400,
        // 100 at a time.
        int totalStride = config.strideSize * config.strideCount;
        L1_L2__S1_S2_L3__S3_Test[] ss = new L1_L2__S1_S2_L3__S3_Test[totalStride];
        LLLLLL_Result[] rs = new LLLLLL_Result[totalStride];
        for (int i = 0; i < totalStride; i++) {
            ss[i] = new L1_L2__S1_S2_L3__S3_Test();
            rs[i] = new LLLLLL_Result();
        }

        // A fresh WorkerSync for 3 workers with stopping false, created before the threads start,
        // so their first read of workerSync sees it.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }

        // Capacity 3, one thread per actor. Passing null for s leaves the per-thread s field
        // unset.
        ArrayList<CounterThread<LLLLLL_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread jt : list) {
            jt.start();
        }

        // Workers run freely for config.time milliseconds. With a time of zero or less, stopping
        // is set right after start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // This only asks the workers to stop. A worker checks stopping on the WorkerSync built at
        // the end of a round, so the current round is finished and then consumed by
        // evbelix_ni_consume_final.
        control.stopping = true;
        return list;
    }

    /**
     * Splits the pairs into three nearly equal ranges by thread number, so the three workers
     * between them arbitrate and record each pair exactly once. It does no reset, because no round
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> cnt, L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_S2_L3__S3_Test s, int totalStride, int threadNum) {
        // Example: with totalStride 10, thread 0 takes [0,3), thread 1 takes [3,6) and thread 2
        // takes [6,10). Integer division leaves the remainder in the last range.
        int from = threadNum * totalStride / 3;
        int to = (threadNum + 1) * totalStride / 3;
        for (int i = from; i < to;	i++) {
            LLLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but it also clears the state so the next round
     * starts from all-null fields and results.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> cnt, L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_S2_L3__S3_Test s, int totalStride, int threadNum) {
        int from = threadNum * totalStride / 3;
        int to = (threadNum + 1) * totalStride / 3;
        for (int i = from; i < to; i++) {
            LLLLLL_Result r = rs[i];
            L1_L2__S1_S2_L3__S3_Test w = ss[i];
            w.arbiter(r);
            // The test fields are reset only after the arbiter has read them. Clearing them first
            // would make every final tuple null.
            w.x1 = null;
            w.x2 = null;
            w.x3 = null;
            cnt.record(r, 1);
            // The result fields are cleared only after record has counted this outcome.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_S2_L3__S3_Test s;

        public EvbelixThread_actor1(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_S2_L3__S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round, the worker sweeps all strides, waits at a checkpoint after each one, then
         * consumes its third of the pairs. The counter it returns holds only the outcomes this
         * worker recorded.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int curStride = config.strideSize;

            Counter<LLLLLL_Result> cnt = new Counter<LLLLLL_Result>();
            // Each actor binds to its own entry of localAffinityMap: 0 here, 1 and 2 for the other
            // actors.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the whole round uses one WorkerSync even if another
                // worker publishes a new one.
                final WorkerSync sync = workerSync;
                int cycle = 0;
                for (int c = 0; c < totalStride; c += curStride) {
                    // Cycle grows by 3, the worker count given to WorkerSync, per stride. Example:
                    // totalStride 400 and strideSize 100 give checkpoints 3, 6, 9 and 12.
                    cycle += 3;
                    evbelix_stride_actor1(c, c + curStride);
                    // After each stride the worker waits at this checkpoint, so it does not start
                    // the next stride until awaitCheckpoint returns.
                    sync.awaitCheckpoint(cycle);
                }

                if (sync.stopping) {
                    L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs,	s, totalStride, 0);
                    break;
                }

                // Reading and resetting a third of the pairs happens between rounds. The arrays
                // are shared, so this needs all workers to be past their last stride, which the
                // final checkpoint is waited on for.
                L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, totalStride, 0);

                // When tryStartUpdate returns true, this worker builds the next round's WorkerSync
                // and passes it the current control.stopping.
                if (sync.tryStartUpdate()) {
                    WorkerSync newSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = newSync;
                }

                // Called by every worker after the update step, and before the loop reads
                // workerSync again.
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Touches only the range [from, to) of the shared arrays that this stride covers.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2__S1_S2_L3__S3_Test c = ss[i];
                LLLLLL_Result r = rs[i];

                int t = r.evbelix_trap;
                c.actor1(r);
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
     * Same round structure as actor1's worker, but it calls actor2, binds to affinity slot 1 and
     * consumes range 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_S2_L3__S3_Test s;

        public EvbelixThread_actor2(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_S2_L3__S3_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Like actor1's loop. Its checkpoint cycles are the same, so the three workers wait at the
         * same checkpoint numbers.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int curStride = config.strideSize;

            Counter<LLLLLL_Result> cnt = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int cycle = 0;
                for (int c = 0; c < totalStride; c += curStride) {
                    cycle += 3;
                    evbelix_stride_actor2(c, c + curStride);
                    sync.awaitCheckpoint(cycle);
                }

                if (sync.stopping) {
                    L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs,	s, totalStride, 1);
                    break;
                }

                L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, totalStride, 1);

                if (sync.tryStartUpdate()) {
                    WorkerSync newSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = newSync;
                }

                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2__S1_S2_L3__S3_Test c = ss[i];
                LLLLLL_Result r = rs[i];

                int t = r.evbelix_trap;
                c.actor2(r);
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
     * Same round structure, but for actor3, which writes x3 and takes no result. It uses affinity
     * slot 2 and consumes the last range.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L2__S1_S2_L3__S3_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__S1_S2_L3__S3_Test s;

        public EvbelixThread_actor3(L1_L2__S1_S2_L3__S3_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_S2_L3__S3_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int curStride = config.strideSize;

            Counter<LLLLLL_Result> cnt = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int cycle = 0;
                for (int c = 0; c < totalStride; c += curStride) {
                    cycle += 3;
                    evbelix_stride_actor3(c, c + curStride);
                    sync.awaitCheckpoint(cycle);
                }

                if (sync.stopping) {
                    L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs,	s, totalStride, 2);
                    break;
                }

                L1_L2__S1_S2_L3__S3_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, totalStride, 2);

                if (sync.tryStartUpdate()) {
                    WorkerSync newSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = newSync;
                }

                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * rs is loaded but not used in the loop, because actor3 writes only x3 and fills no result
         * field.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2__S1_S2_L3__S3_Test c = ss[i];

                c.actor3();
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
