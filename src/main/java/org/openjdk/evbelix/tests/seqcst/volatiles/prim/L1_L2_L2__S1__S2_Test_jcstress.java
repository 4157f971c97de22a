/*
 * Drives L1_L2_L2__S1__S2_Test under stress: three worker threads each run one actor across a
 * shared array of test instances, and after every round the arbiter checks the results and they
 * are counted. sanityCheck first runs the actors once on a single instance and then hands a
 * resource estimator to the config. internalRun then allocates strideSize × strideCount instances,
 * starts the workers, sleeps for config.time ms and sets control.stopping. The workers meet at
 * WorkerSync checkpoints after each stride and split the arbiter and reset work into thirds, and
 * one of them installs a new WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2_L2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Shared by all workers. Each worker copies it into a local at the top of a round, and the
     * worker that gets true from tryStartUpdate replaces it for the next round; the field is
     * volatile so the other threads see that replacement.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> sink) throws Throwable {
        // The API run comes first, so a throwable from an actor is rethrown before any estimation;
        // both runs record into the same sink.
        evbelix_sanityCheck_API(sink);
        evbelix_sanityCheck_Resource(sink);
    }

    /**
     * Runs actor1 once on the shared instance s for the API check. The caller passes t as null and
     * it is never read; purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor3, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Unlike the main run, all three threads share one state object and one result. Joins happen
     * in actor order, and each thread's throwable is rethrown as soon as that thread is joined.
     * The arbiter runs only after all joins, so r4 and r5 read the finished stores: here r4 is 2
     * and r5 is 1, the only values actor2 and actor3 write.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> sink) throws Throwable {
        L1_L2_L2__S1__S2_Test s = new L1_L2_L2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        s.arbiter(r);
        // Counts this single outcome once.
        sink.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns how much
     * AllocProfileSupport.getAllocatedBytes grew across that loop alone, without the thread setup.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // ss and rs are indexed in step, so both must hold at least size elements.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor2; rs is stored, but the loop touches only the state objects.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3, again touching only the state objects.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates cost for a given size by doing one complete run: it allocates size fresh
     * instances, runs all three actors in parallel, then applies the arbiter and records.
     * Allocated bytes are added into res[0] and elapsed nanoseconds into res[1] rather than
     * overwriting them, so res needs at least two slots and keeps accumulating across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> sink;

        public TestResourceEstimator(Counter<IIIII_Result> sink) {
            this.sink = sink;
        }

        public void runWith(int size, long[] res) {
            // The timing and allocation baselines are taken before the arrays are built, so both
            // totals include that setup.
            long preTime = System.nanoTime();
            long preAlloc = AllocProfileSupport.getAllocatedBytes();
            final L1_L2_L2__S1__S2_Test[] ss = new L1_L2_L2__S1__S2_Test[size];
            final IIIII_Result[] rs = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                final L1_L2_L2__S1__S2_Test s = new L1_L2_L2__S1__S2_Test();
                final IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            try {
                t1.join();
                // Each thread's own allocation delta is added after its join; if the join is
                // interrupted, the catch leaves res[0] unchanged for that thread and skips its
                // purge.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) { }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) { }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) { }
            // The arbiter runs after all joins, so r4 and r5 see the finished stores of every
            // instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                sink.record(rs[i], 1);
            }
            long postTime = System.nanoTime();
            long postAlloc = AllocProfileSupport.getAllocatedBytes();
            // The whole-call allocation delta is added on top of the per-thread amounts already
            // added above.
            res[0] += (postAlloc - preAlloc);
            res[1] += (postTime - preTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> sink) throws Throwable {
        // The estimator shares the sink, so the outcomes it produces are counted alongside the API
        // check's.
        config.adjustStrideCount(new TestResourceEstimator(sink));
    }
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // This is the number of test instances, not threads: with strideSize 256 and strideCount
        // 40 it is 10240 state and result pairs, shared by all three workers.
        final int threads = config.strideSize * config.strideCount;
        final L1_L2_L2__S1__S2_Test[] ss = new L1_L2_L2__S1__S2_Test[threads];
        final IIIII_Result[] rs = new IIIII_Result[threads];
        for (int i = 0; i < threads; i++) {
            ss[i] = new L1_L2_L2__S1__S2_Test();
            rs[i] = new IIIII_Result();
        }
        // The first round's sync is built with false, and the 3 matches both the number of workers
        // and the checkpoint step they use.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the workers start so a stop flag left from a previous run does not carry
        // over.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unpinned.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        final ArrayList<CounterThread<IIIII_Result>> tt = new ArrayList<>(3);
        // Workers get null for t; they use only ss and rs.
        tt.add(new EvbelixThread_actor1(ss, rs, null));
        tt.add(new EvbelixThread_actor2(ss, rs, null));
        tt.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> rt : tt) {
            rt.start();
        }
        // With config.time at 0 or below, stopping is set right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {}
        }
        // Workers see this only through the next WorkerSync, which is built at a round boundary,
        // so a round already in progress runs to completion.
        control.stopping = true;
        // Returned while the workers may still be running.
        return tt;
    }
    /**
     * Handles the slice from thr·size/3 up to (thr+1)·size/3. For size 10 the workers take indices
     * 0–2, 3–5 and 6–9, so the three slices cover the array exactly once. Used for the last round
     * only: arbiter, then record, with no reset.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test t, int size, int thr) {
        for (int c = thr * size / 3; c < (thr + 1) * size / 3; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same slicing as the final consume. The record must come before the result fields are zeroed,
     * and x1 and x2 go back to 0 so the next round starts from the same default state as the
     * first.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test t, int size, int thr) {
        for (int c = thr * size / 3; c < (thr + 1) * size / 3; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * A non-static inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<IIIII_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        /**
         * Each round walks the whole array in strides; after stride k the worker waits on
         * checkpoint 3k, so with strideCount 4 it waits on 3, 6, 9 and 12.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pinned to entry 0 of the affinity map; actor2 and actor3 use entries 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full round. The last round's results therefore go to
                // evbelix_ni_consume_final and are never reset.
                if (sync.stopping) {
                    break;
                }
                // thr 0 selects the first third for the arbiter and reset.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only when tryStartUpdate returns true does this worker build the next WorkerSync
                // from the current control.stopping; every worker then calls postUpdate on the old
                // one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final round's first third is checked and counted, and the counter then goes back
            // to the caller.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
            return counter;
        }

        /**
         * actor1 is the only actor that writes results, so this stride loads both the state object
         * and its result at each index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int marker = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and t so they can be collected once the thread has finished.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same loop as actor1's worker, but it runs actor2, binds to map entry 1 and consumes the
     * second third.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<IIIII_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so only the state objects are touched.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same loop for actor3 with map entry 2 and the last third, which also takes any remainder
     * left by the integer division.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<IIIII_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
