/*
 * Runs a four-actor concurrency test. Four threads call actor1 to actor4 on shared
 * S1__S1__S1_L2_S2__S2_Test instances, then arbiter fills each LLL_Result and the outcome is
 * tallied in a Counter. sanityCheck first runs one instance on four short-lived threads, then
 * passes TestResourceEstimator to config.adjustStrideCount. internalRun allocates one batch of
 * paired test and result objects that all four CounterThreads share; each thread walks the whole
 * batch stride by stride, meeting the others at WorkerSync checkpoints, and after every batch each
 * thread consumes its own quarter of the results. Swapping the volatile workerSync between batches
 * is how control.stopping reaches the workers.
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

public final class S1__S1__S1_L2_S2__S2_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Current barrier for the batch in progress. Each worker reads it at the top of its cycle, and
     * the worker whose tryStartUpdate succeeds replaces it between batches. It is volatile so that
     * a replacement written by one thread is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> s) throws Throwable {
        evbelix_sanityCheck_API(s);
        evbelix_sanityCheck_Resource(s);
    }

    /**
     * Drives actor1 once on the single instance given as s. The caller passes null for t.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s,
            LLL_Result r) {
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
         * Drops the references once the thread has been joined, so the finished thread object no
         * longer keeps the instance or the result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s,
            LLL_Result r) {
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
     * Unlike the other three API check threads, this one hands the shared LLL_Result to its actor,
     * because actor3 is the only actor method here that takes a result.
     */
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s,
            LLL_Result r) {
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

    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_S2__S2_Test t;
        S1__S1__S1_L2_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_S2__S2_Test t, S1__S1__S1_L2_S2__S2_Test s,
            LLL_Result r) {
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
     * Runs each actor exactly once on the same fresh instance. All four threads are started before
     * any is joined, so the actors can overlap. Threads are joined in order 1 to 4, and the first
     * stored throwable found is rethrown; each thread is purged only after its own join and check
     * pass. arbiter runs only after all four joins, so the joins order every actor's writes before
     * it. The single result is then recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> s) throws Throwable {
        S1__S1__S1_L2_S2__S2_Test t = new S1__S1__S1_L2_S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread jct0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jct1 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread jct2 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread jct3 = new EvbelixThread_APICheck_actor4(null, t, r);
        jct0.start();
        jct1.start();
        jct2.start();
        jct3.start();
        jct0.join();
        if (jct0.throwable() != null) {
            throw jct0.throwable();
        }
        jct0.purge();
        jct1.join();
        if (jct1.throwable() != null) {
            throw jct1.throwable();
        }
        jct1.purge();
        jct2.join();
        if (jct2.throwable() != null) {
            throw jct2.throwable();
        }
        jct2.purge();
        jct3.join();
        if (jct3.throwable() != null) {
            throw jct3.throwable();
        }
        jct3.purge();
        t.arbiter(r);
        s.record(r, 1);
    }

    /**
     * Allocation probe for actor1. It returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around one pass of actor1 over the
     * first size instances.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * The loop bound is size rather than ss.length. runWith allocates both arrays with exactly
         * size elements, so the two agree.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int r = 0; r < size; r++) {
                ss[r].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same probe as for actor1, but calling actor2. It reads nothing from rs.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int r = 0; r < size; r++) {
                ss[r].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same probe for actor3, which also passes the matching result, so index r pairs instance
     * ss[r] with result rs[r].
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int r = 0; r < size; r++) {
                ss[r].actor3(rs[r]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same probe for actor4, which, like actor1 and actor2, takes no result.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int r = 0; r < size; r++) {
                ss[r].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner handed to config.adjustStrideCount. For a given size it runs one full batch of
     * the test on fresh threads and adds the cost into results: bytes go into results[0] and
     * elapsed nanoseconds into results[1].
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> s;
        public TestResourceEstimator(Counter<LLL_Result> s) {
            this.s = s;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Timing and byte counting start before the arrays are built, so allocating the size
            // test and result pairs is counted in both totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2_S2__S2_Test[] t = new S1__S1__S1_L2_S2__S2_Test[size];
            LLL_Result[] r = new LLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S2__S2_Test tt = new S1__S1__S1_L2_S2__S2_Test();
                r[c] = new LLL_Result();
                t[c] = tt;
            }
            // All four probes share the same arrays, so each instance receives all four actors in
            // whatever interleaving the threads produce.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(t, r, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(t, r, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(t, r, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(t, r, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each join adds that thread's own allocation delta to results[0]. An interrupt skips
            // the add and the purge for that thread only, and the next join still runs.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            // arbiter runs only after every join. Each result is then recorded once into the
            // Counter this estimator was built with.
            for (int c = 0; c < size; c++) {
                t[c].arbiter(r[c]);
            }
            for (int c = 0; c < size; c++) {
                s.record(r[c], 1);
            }
            // The totals are accumulated, not assigned, so repeated calls on the same array sum
            // their costs. results[0] also gains the byte delta read on this thread across the
            // whole call, on top of the per-actor deltas added above.
            results[1] += System.nanoTime() - startTime;
            results[0] += AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> s) throws Throwable {
        // adjustStrideCount may call runWith on this estimator, and any such call records its
        // outcomes into s.
        config.adjustStrideCount(new TestResourceEstimator(s));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Batch size is strideSize * strideCount. For example, strideSize 3 and strideCount 4 give
        // 12 pairs, walked as strides [0,3), [3,6), [6,9) and [9,12). Every slot holds its own
        // test instance and result, and all four workers share them for the whole run.
        int __batchSize = config.strideSize * config.strideCount;
        S1__S1__S1_L2_S2__S2_Test[] ss = new S1__S1__S1_L2_S2__S2_Test[__batchSize];
        LLL_Result[] rs = new LLL_Result[__batchSize];
        for (int c = 0; c < __batchSize; c++) {
            S1__S1__S1_L2_S2__S2_Test t = new S1__S1__S1_L2_S2__S2_Test();
            LLL_Result s = new LLL_Result();
            ss[c] = t;
            rs[c] = s;
        }
        // Built with stopping false before any worker starts, and stopping reaches workers only
        // through a later replacement. So every worker finishes at least two batches, and the
        // first always goes through evbelix_consume_reinit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement sync copies this flag. It
        // must stay false until the timed wait ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, so the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<LLL_Result>> threads =
            new ArrayList<CounterThread<LLL_Result>>(4);
        // Workers get null for t and drive only the shared ss and rs arrays. Each one's position
        // in the list matches the threadId, 0 to 3, that it uses for its slice when consuming.
        threads.add(new S1__S1__S1_L2_S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new S1__S1__S1_L2_S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new S1__S1__S1_L2_S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new S1__S1__S1_L2_S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> ct : threads) {
            ct.start();
        }
        // With a time of zero or less there is no sleep and stop is requested at once, but workers
        // still run the two batches noted above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing to do
            }
        }
        // This only sets the flag. Workers act on it once a WorkerSync built from it is published;
        // they then finish that batch and consume it through evbelix_ni_consume_final.
        control.stopping = true;
        // The threads are returned still running. Each one hands back its own Counter from
        // internalRun when its cycle ends.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LLL_Result> s, S1__S1__S1_L2_S2__S2_Test[] ss,
        LLL_Result[] rs, S1__S1__S1_L2_S2__S2_Test t, int batchSize, int threadId) {
        // Integer division makes the four slices tile the batch exactly. For batchSize 10 they are
        // [0,2), [2,5), [5,7) and [7,10).
        int jct_from = threadId * batchSize / 4;
        int jct_to = (threadId + 1) * batchSize / 4;
        // Judges and records this worker's slice once, without resetting any fields, because no
        // further batch follows.
        for (int r = jct_from; r < jct_to; r++) {
            LLL_Result jct_rs = rs[r];
            ss[r].arbiter(jct_rs);
            s.record(jct_rs, 1);
        }
    }

    /**
     * Between-batch consumption over the same quarter as evbelix_ni_consume_final. It also clears
     * x1 and x2 on each instance and r1 to r3 on each result, so the next batch runs every actor
     * again from null fields. Each worker touches only its own slice, so the four calls never
     * write the same slot.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> s, S1__S1__S1_L2_S2__S2_Test[] ss,
        LLL_Result[] rs, S1__S1__S1_L2_S2__S2_Test t, int batchSize, int threadId) {
        int jct_from = threadId * batchSize / 4;
        int jct_to = (threadId + 1) * batchSize / 4;
        for (int r = jct_from; r < jct_to; r++) {
            LLL_Result jct_rs = rs[r];
            S1__S1__S1_L2_S2__S2_Test jct_ss = ss[r];
            // arbiter is passed the instance before x1 and x2 are cleared, so it runs on the
            // values the actors left.
            jct_ss.arbiter(jct_rs);
            jct_ss.x1 = null;
            jct_ss.x2 = null;
            s.record(jct_rs, 1);
            // The result is cleared only after it has been passed to record.
            jct_rs.r1 = null;
            jct_rs.r2 = null;
            jct_rs.r3 = null;
        }
    }

    /**
     * Long-running worker for actor1. It is an inner class because it reads the enclosing runner's
     * config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each cycle runs actor1 over every stride of the batch. After a stride it waits for
         * checkpoint 4 times the number of strides done, the same 4 given to every WorkerSync
         * here; with 4 strides the targets are 4, 8, 12 and 16. Results are read only after the
         * last checkpoint of a batch, and this worker consumes only slice 0, leaving the other
         * quarters to the other workers.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int __batchSize = config.strideSize * config.strideCount;
            int __strideSize = config.strideSize;
            Counter<LLL_Result> s =
                new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; the other workers use entries 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync sync;
            JCT_CYCLE: while (true) {
                // Kept in a local for the whole cycle, so the stride checkpoints, the stopping
                // check and postUpdate all go to the same sync object.
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < __batchSize; i += __strideSize) {
                    evbelix_stride_actor1(i, i + __strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stopping is checked only after a full batch. The batch that sees it is consumed
                // by evbelix_ni_consume_final, not by the reinit path.
                if (sync.stopping) {
                    break JCT_CYCLE;
                }
                evbelix_consume_reinit(s, ss, rs, null, __batchSize, 0);
                // Only the worker whose tryStartUpdate succeeds publishes a successor, copying the
                // current control.stopping into it. Every worker then calls postUpdate on the old
                // sync before looping back to read workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The returned counter holds every slot of slice 0 from each batch this worker ran,
            // whether it was consumed by the reinit path or here.
            evbelix_ni_consume_final(s, ss, rs, null, __batchSize, 0);
            return s;
        }

        /**
         * The bounds always fall inside the batch, because the batch is a whole number of strides.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {
                ss[r].actor1();
            }
        }

        /**
         * Clears the array references once the worker is done, so this thread object no longer
         * keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same cycle as EvbelixThread_actor1, but calling actor2, binding to localAffinityMap[1] and
     * consuming slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int __batchSize = config.strideSize * config.strideCount;
            int __strideSize = config.strideSize;
            Counter<LLL_Result> s =
                new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync sync;
            JCT_CYCLE: while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < __batchSize; i += __strideSize) {
                    evbelix_stride_actor2(i, i + __strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break JCT_CYCLE;
                }
                evbelix_consume_reinit(s, ss, rs, null, __batchSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(s, ss, rs, null, __batchSize, 1);
            return s;
        }

        /**
         * Runs actor2 on each instance in [from, to); rs is read into a local but not used by
         * actor2.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {
                ss[r].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same cycle with actor3, affinity entry 2 and slice 2. This is the only worker whose actor
     * writes into the shared result objects during a batch.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int __batchSize = config.strideSize * config.strideCount;
            int __strideSize = config.strideSize;
            Counter<LLL_Result> s =
                new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync sync;
            JCT_CYCLE: while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < __batchSize; i += __strideSize) {
                    evbelix_stride_actor3(i, i + __strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break JCT_CYCLE;
                }
                evbelix_consume_reinit(s, ss, rs, null, __batchSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(s, ss, rs, null, __batchSize, 2);
            return s;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {
                // test and result share index r, so actor3 writes into the result that
                // evbelix_consume_reinit or evbelix_ni_consume_final later passes to arbiter for
                // the same instance.
                S1__S1__S1_L2_S2__S2_Test test = ss[r];
                LLL_Result result = rs[r];
                // touch the result object before the actor runs
                int evbelix_trap = result.evbelix_trap;
                test.actor3(result);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same cycle with actor4, affinity entry 3 and slice 3, the last quarter of the batch, which
     * ends at batchSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2_S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L2_S2__S2_Test[] ss, LLL_Result[] rs,
            S1__S1__S1_L2_S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int __batchSize = config.strideSize * config.strideCount;
            int __strideSize = config.strideSize;
            Counter<LLL_Result> s =
                new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            WorkerSync sync;
            JCT_CYCLE: while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < __batchSize; i += __strideSize) {
                    evbelix_stride_actor4(i, i + __strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break JCT_CYCLE;
                }
                evbelix_consume_reinit(s, ss, rs, null, __batchSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(s, ss, rs, null, __batchSize, 3);
            return s;
        }

        /**
         * Runs actor4 on each instance in [from, to). Like actor1 and actor2, it leaves the result
         * objects to the actor3 worker and the consume methods.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L2_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int r = from; r < to; r++) {
                ss[r].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
