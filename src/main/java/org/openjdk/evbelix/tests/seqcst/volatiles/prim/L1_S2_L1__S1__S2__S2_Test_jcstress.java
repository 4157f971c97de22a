/*
 * Runs a four-thread concurrency stress test over an array of L1_S2_L1__S1__S2__S2_Test instances
 * and tallies the IIII_Result outcomes in Counters. sanityCheck first runs the four actors once on
 * a single instance, then times a batch run through a ResourceEstimator handed to the config.
 * internalRun builds the full array, starts one CounterThread per actor and flips control.stopping
 * after the configured time. Each worker sweeps every instance stride by stride and meets the
 * others at WorkerSync checkpoints. At the end of each round it consumes a quarter of the array,
 * and the round's stopping flag comes from the shared workerSync field that one worker replaces.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_S2_L1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because any of the four workers may replace it between rounds while the others read
     * it at the start of their next round; internalRun sets the first one with stopping false.
     */
    volatile WorkerSync workerSync;
    public L1_S2_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from any actor in the
     * single-instance run is thrown before any batch is timed.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The four APICheck threads each make a single actor call on the one shared test instance; t
     * is stored and cleared but never read in internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor of the four that is given the result object; actors 2 to 4
            // are called with no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the join lets the test instance and result be
            // collected even while the thread object is still reachable from the array.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, IIII_Result r) {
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
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, IIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs each actor exactly once on a fresh instance and records the single outcome with weight
     * 1, so an actor that throws is found before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2_L1__S1__S2__S2_Test test = new L1_S2_L1__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread threads[] = new VoidThread[4];
        threads[0] = new EvbelixThread_APICheck_actor1(null, test, r);
        threads[1] = new EvbelixThread_APICheck_actor2(null, test, r);
        threads[2] = new EvbelixThread_APICheck_actor3(null, test, r);
        threads[3] = new EvbelixThread_APICheck_actor4(null, test, r);
        threads[0].start();
        threads[1].start();
        threads[2].start();
        threads[3].start();
        // Threads are joined in index order and the first stored throwable found is rethrown, so
        // if thread 0 failed, threads 1 to 3 are neither joined nor purged.
        threads[0].join();
        if (threads[0].throwable() != null) throw threads[0].throwable();
        threads[0].purge();
        threads[1].join();
        if (threads[1].throwable() != null) throw threads[1].throwable();
        threads[1].purge();
        threads[2].join();
        if (threads[2].throwable() != null) throw threads[2].throwable();
        threads[2].purge();
        threads[3].join();
        if (threads[3].throwable() != null) throw threads[3].throwable();
        threads[3].purge();
        // The arbiter runs only after all four joins, so it sees every write the actors made to
        // the shared instance and result.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Each ResourceCheck thread runs its actor over every instance in the batch and returns the
     * bytes allocated during that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int total;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.total = total;
        }

        @Override
        public long internalRun() {
            // The allocation count is read before and after the loop so that only the actor calls,
            // not thread start-up, fall inside the measured difference.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, total);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            L1_S2_L1__S1__S2__S2_Test s;
            IIII_Result r;
            for (int c = 0; c < total; c++) {
                s = ss[c];
                r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result, so rs is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int total;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.total = total;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, total);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            L1_S2_L1__S1__S2__S2_Test s;
            for (int c = 0; c < total; c++) {
                s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int total;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.total = total;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, total);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            L1_S2_L1__S1__S2__S2_Test s;
            for (int c = 0; c < total; c++) {
                s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int total;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.total = total;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, total);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int total) {
            L1_S2_L1__S1__S2__S2_Test s;
            for (int c = 0; c < total; c++) {
                s = ss[c];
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
     * Estimates cost for a given batch size by running the full actor-plus-arbiter cycle on that
     * many fresh instances and adding the measurements into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> ncount;
        public TestResourceEstimator(Counter<IIII_Result> ncount) {
            this.ncount = ncount;
        }

        @Override
        public void runWith(int batchSize, long[] arr) {
            // Time and allocation are sampled before the arrays are built, so array and object
            // creation are part of what lands in arr[0] and arr[1].
            long start = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // Entry c of ss and rs form one pair; every actor thread works on pair c in the same
            // loop position, so both arrays must have length batchSize.
            L1_S2_L1__S1__S2__S2_Test[] ss = new L1_S2_L1__S1__S2__S2_Test[batchSize];
            IIII_Result[] rs = new IIII_Result[batchSize];
            for (int c = 0; c < batchSize; c++) {
                L1_S2_L1__S1__S2__S2_Test s = new L1_S2_L1__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread threads[] = new LongThread[4];
            threads[0] = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            threads[1] = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            threads[2] = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            threads[3] = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            // All four threads start before any join, so the actors on the same index may run
            // concurrently; no checkpoint syncs them inside the batch.
            threads[0].start();
            threads[1].start();
            threads[2].start();
            threads[3].start();
            // An interrupted join is swallowed; that thread's allocation result is then not added
            // to arr[0] and it is not purged, but the method carries on with the rest.
            try {
                threads[0].join();
                arr[0] += threads[0].result();
                threads[0].purge();
            } catch (InterruptedException e) {
            }
            try {
                threads[1].join();
                arr[0] += threads[1].result();
                threads[1].purge();
            } catch (InterruptedException e) {
            }
            try {
                threads[2].join();
                arr[0] += threads[2].result();
                threads[2].purge();
            } catch (InterruptedException e) {
            }
            try {
                threads[3].join();
                arr[0] += threads[3].result();
                threads[3].purge();
            } catch (InterruptedException e) {
            }
            // Arbiters run only after every join attempt, and outcomes go into the estimator's
            // Counter, which is the same counter the sanity check records into.
            for (int c = 0; c < batchSize; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < batchSize; c++) {
                ncount.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // arr[0] gets the per-thread loop deltas plus the whole-method delta read on this
            // thread; arr[1] gets elapsed nanoseconds; both are added to, not overwritten, so
            // repeated calls accumulate.
            arr[0] += (alloc2 - alloc);
            arr[1] += (end - start);
        }
    }

    /**
     * The estimator records into the same counter passed to sanityCheck, so the batch outcomes are
     * tallied alongside the API check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 256 and strideCount 4 give total 1024 instances, allocated once here
        // and reused by every round of every worker.
        int total = config.strideSize * config.strideCount;
        L1_S2_L1__S1__S2__S2_Test[] ss = new L1_S2_L1__S1__S2__S2_Test[total];
        IIII_Result[] rs = new IIII_Result[total];
        for (int c = 0; c < total; c++) {
            L1_S2_L1__S1__S2__S2_Test s = new L1_S2_L1__S1__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false, so every worker runs at least one
        // full round before it can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored here, unlike the per-worker AffinitySupport.bind calls,
        // whose exceptions are not caught.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception ex) { /* ignore */ }
        }
        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        // The worker threads receive null for s; the consume methods assign their own local s from
        // ss for each index.
        for (CounterThread<IIII_Result> thread : ts) {
            thread.start();
        }
        // With config.time of zero or less the stop flag is raised at once, and workers still
        // finish the round they are in plus the one the flag reaches.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
            }
        }
        // Workers never read control.stopping directly; the value reaches them only when a worker
        // builds the next WorkerSync from it, so the stop takes effect a round later.
        control.stopping = true;
        // The threads are returned while still running; this method does not join them.
        return ts;
    }

    /**
     * Handles the final round: actor k arbitrates and records only indices from k*total/4 up to
     * (k+1)*total/4. With total 10 the ranges are 0-2, 2-5, 5-7 and 7-10, so the quarters never
     * overlap and together cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s, int total, int actorId) {
        int start = actorId * total / 4;
        int end = (actorId + 1) * total / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording, each pair is reset so the next
     * round starts from zeroed state on the same objects.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s, int total, int actorId) {
        int start = actorId * total / 4;
        int end = (actorId + 1) * total / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            // The test fields and the four result fields are cleared only after arbiter and
            // record, so the recorded outcome reflects the round just finished.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = r.r2 = r.r3 = r.r4 = 0;
        }
    }

    /**
     * Inner, not static, because the worker reads config, control and the shared workerSync field
     * of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Every worker computes the same total and stride size from config, so all four walk
            // identical stride boundaries and reach the same checkpoints.
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            // Actor k binds to entry k of localAffinityMap, so the map needs at least four entries
            // when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is read once per round into a local, so a replacement published
                // by another worker mid-round does not change this round's checkpoints or stopping
                // flag.
                WorkerSync sync = workerSync;
                int idx = 0;
                // With total 1024 and strideSize 256 this runs four strides, calling
                // awaitCheckpoint with 4, 8, 12 and 16; idx starts again from 0 each round with
                // the new sync.
                for (int strideStart = 0; strideStart < total; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // The index passed grows by 4 per stride, the same count of 4 the WorkerSync
                    // was built with.
                    sync.awaitCheckpoint(idx += 4);
                }
                // The stopping value was fixed when this sync was built, so all four workers that
                // share it take the same branch this round.
                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, total, 0);
                    break;
                } else {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, total, 0);
                    // Only the worker whose tryStartUpdate returns true publishes the next
                    // WorkerSync, built from the current control.stopping; the others keep the old
                    // sync and reach postUpdate directly.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Walks the half-open range strideStart to strideEnd; strideEnd never exceeds total
         * because total is a whole number of strides.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2_L1__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result object before the actor writes to it
                int nextState = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references once the thread is done so the instances can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as actor1, but bound to affinity entry 1 and consuming the second
     * quarter with actorId 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int idx = 0;
                for (int strideStart = 0; strideStart < total; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(idx += 4);
                }
                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, total, 1);
                    break;
                } else {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, total, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // Unlike actor1, no result object is read here because actor2 takes no arguments.
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor2();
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
     * Same round structure, using affinity entry 2 and the third quarter of the array at each
     * consume.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int idx = 0;
                for (int strideStart = 0; strideStart < total; strideStart += strideSize) {
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(idx += 4);
                }
                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, total, 2);
                    break;
                } else {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, total, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // actor3 is called on each instance of the stride with no result object.
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor3();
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
     * Same round structure, using affinity entry 3 and the last quarter, which ends exactly at
     * total.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int idx = 0;
                for (int strideStart = 0; strideStart < total; strideStart += strideSize) {
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    sync.awaitCheckpoint(idx += 4);
                }
                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, total, 3);
                    break;
                } else {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, total, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // actor4 is called on each instance of the stride; the result arrays are touched only
            // at consume time.
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor4();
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
