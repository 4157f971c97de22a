/*
 * Runs a four-thread concurrency test over a test class: actor1 and actor4 receive a five-field
 * result object, while actor2 and actor3 take none, and arbiter then settles each outcome so it
 * can be tallied in a Counter. sanityCheck first runs one instance on four plain threads and
 * rethrows any failure. It then passes a resource estimator to config.adjustStrideCount, whose
 * runWith runs the actors over arrays of fresh instances while measuring allocated bytes and
 * elapsed nanoseconds. internalRun allocates strideSize*strideCount instance/result pairs and
 * starts four workers that sweep those arrays stride by stride, handshaking through a shared
 * WorkerSync. It then sleeps for the configured time and raises the stop flag. In each round every
 * worker consumes one quarter of the arrays and resets it for reuse, until a round run under a
 * stopping sync ends with a final consume.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Runner over IIIII_Result outcomes; config, control and the run loop come from the Runner base,
 * and the inner worker classes read them through the outer instance.
 */
public final class L1_L2__S1__S1__S2_L2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Handshake for the current round; volatile so that a replacement stored by the tryStartUpdate
     * winner is seen by every worker when it reads the field at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> sink) throws Throwable {
        // The API check rethrows an actor's exception, so when it fails the resource check never
        // runs.
        evbelix_sanityCheck_API(sink);
        evbelix_sanityCheck_Resource(sink);
    }


    /**
     * Runs actor1 once on the shared instance and result for the API check; purge clears the
     * references after the join so the thread no longer keeps that state reachable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor2 is called without a result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor3 is called without a result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper; like actor1, actor4 receives the shared result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Smoke-tests the actor methods once: all four threads run at the same time on one instance
     * and one result, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        L1_L2__S1__S1__S2_L2_Test s = new L1_L2__S1__S1__S2_L2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and each failure is rethrown as soon as it is seen, so an
        // exception from t1 ends the method before t2 to t4 are joined or purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so it sees the effects of every actor call.
        s.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Resource-check worker: runs actor1 over every instance/result pair in order and returns the
     * change in AllocProfileSupport.getAllocatedBytes across that loop, which runWith adds into
     * elems[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * size is runWith's iters, the length of both arrays, so indexes 0 to size-1 are always in
         * range.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Only the array references are dropped; size stays as it was.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but calls actor2, which takes no result, so rs is never
     * indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but calls actor3 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but calls actor4, passing the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount; each runWith call runs iters complete test
     * instances and records their outcomes into the same Counter the API check used.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> result;

        public TestResourceEstimator(Counter<IIIII_Result> result) {
            this.result = result;
        }

        /**
         * elems[0] collects allocated bytes and elems[1] elapsed nanoseconds, both added to rather
         * than assigned, so totals build up across calls. Example: iters = 3 builds three
         * instance/result pairs, each actor thread loops three times, and then three arbiter calls
         * and three record calls follow.
         */
        @Override
        public void runWith(int iters, long[] elems) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[iters];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[iters];

            // Every object is created before any thread starts, so each thread's own byte delta
            // covers only its actor loop.
            for (int c = 0; c < iters; c++) {
                L1_L2__S1__S1__S2_L2_Test s = new L1_L2__S1__S1__S2_L2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // next thread is joined.
            try {
                t1.join();
                elems[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                elems[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                elems[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                elems[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until all joins have been attempted, so for each index c the
            // actors have run before arbiter reads the pair.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < iters; c++) {
                result.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // elems[0] therefore holds the four per-thread actor deltas plus the whole-run delta,
            // and the latter also covers setup, arbitration and recording.
            elems[0] += (endBytes - startBytes);
            elems[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> sink) throws Throwable {
        // The sink passed in is the same one the API check records into, so the estimator's
        // outcomes are counted there as well.
        config.adjustStrideCount(new L1_L2__S1__S1__S2_L2_Test_jcstress.TestResourceEstimator(sink));
    }

    /**
     * Returns the started threads without joining them; each worker's Counter comes from its own
     * internalRun when it returns. Example: strideSize 50 and strideCount 8 give 400
     * instance/result pairs shared by all four workers.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int totalLen = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[totalLen];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[totalLen];

        for (int c = 0; c < totalLen; c++) {
            ss[c] = new L1_L2__S1__S1__S2_L2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // The first sync is built with stopping false, so at least two full rounds run, the first
        // ending in a reinit consume, before any worker can take the final-consume path.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because the end of this method sets it to true, and the
        // next sync a worker builds copies whatever it holds.
        control.stopping = false;

        // A failing tryBind is swallowed, so the run continues without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // The order here matches each worker to its quarter and affinity slot: actorN consumes
        // part N-1 and binds to localAffinityMap[N-1].
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) t.start();
        // When time is zero or negative, or the sleep is interrupted, the stop flag is raised
        // straight away; workers still finish the rounds the sync logic requires.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; it reaches them only when the update winner
        // copies it into the next WorkerSync.
        control.stopping = true;
        return threads;
    }

    /**
     * Final-round consume: arbitrates and records this thread's quarter without resetting it,
     * since no round follows. The bounds part*len/4 split len into four contiguous slices that
     * meet exactly; with len 10, parts 0 to 3 cover [0,2), [2,5), [5,7) and [7,10). The product
     * part*len must fit in an int.
     */
    public static void evbelix_ni_consume_final(
            Counter<IIIII_Result> counter,
            L1_L2__S1__S1__S2_L2_Test[] ss,
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs,
            L1_L2__S1__S1__S2_L2_Test test,
            int len,
            int part) {
        int start = part * len / 4;
        int end = (part + 1) * len / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Between-round consume: for each index in this thread's quarter, uses the same bounds as the
     * final consume, then arbitrates, records, and sets the instance and result back to zero so
     * the next round can reuse the arrays without allocating.
     */
    public static void evbelix_consume_reinit(
            Counter<IIIII_Result> counter,
            L1_L2__S1__S1__S2_L2_Test[] ss,
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs,
            L1_L2__S1__S1__S2_L2_Test test,
            int len,
            int part) {
        int start = part * len / 4;
        int end = (part + 1) * len / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result result = rs[c];
            L1_L2__S1__S1__S2_L2_Test test_c = ss[c];
            test_c.arbiter(result);

            // The instance fields are cleared only after arbiter has read them.
            test_c.x1 = 0;
            test_c.x2 = 0;

            // Recording comes before the result fields are zeroed, so the outcome arbiter produced
            // is what gets recorded.
            counter.record(result, 1);

            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }

    /**
     * Inner, non-static class so it can read the outer config, control and workerSync. Each round
     * it runs actor1 over every index, then consumes quarter 0 of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            // totalLen is a whole number of strides, so the stride loop below ends exactly at
            // totalLen.
            int totalLen = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Bind to CPU, if needed
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Handshake to wait for all of the threads to get here
            // from previous run, or to give initial baton.
            // After checkpoint, roll over all strides
            // by having handshakes at stride boundaries.

            for(;;) {
                // The volatile field is read once per round, so every checkpoint and the stop test
                // in that round use the same sync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < totalLen; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint++;
                    // The target grows by four per stride, one arrival for each worker: 4 after
                    // the first stride, 8 after the second.
                    sync.awaitCheckpoint(4*checkpoint);
                }

                // stopping is fixed when the sync is built, so a stop raised during a round is
                // seen only through a sync created after it. The worker then runs at least one
                // more full round before the final consume.
                if (sync.stopping) {
                    // final consume
                    evbelix_ni_consume_final(counter, ss, rs, test, totalLen, 0);
                    return counter;
                }

                // regular consume
                evbelix_consume_reinit(counter, ss, rs, test, totalLen, 0);

                // The thread that wins the update installs a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it won, and the winner does so
                // only after storing the new sync.
                sync.postUpdate();
            }
        }

        /**
         * stride is the exclusive end index, not a length.
         */
        private void evbelix_stride_actor1(int base, int stride) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = base; c < stride; c++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                // Read the trap field before calling the actor
                int trap = r.evbelix_trap;
                // actor1 receives the result at the same index as its instance.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the array references once the caller is finished with this worker.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1's worker, but it calls actor2 with no result, consumes
     * quarter 1, and binds to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalLen = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Bind to CPU, if needed
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Handshake to wait for all of the threads to get here
            // from previous run, or to give initial baton.
            // After checkpoint, roll over all strides
            // by having handshakes at stride boundaries.

            for(;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // Checkpoint targets match actor1's worker, so the four workers reach each stride
                // boundary together.
                for (int base = 0; base < totalLen; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint++;
                    sync.awaitCheckpoint(4*checkpoint);
                }

                // Part index 1 here keeps this worker's consume apart from the other three
                // quarters.
                if (sync.stopping) {
                    // final consume
                    evbelix_ni_consume_final(counter, ss, rs, test, totalLen, 1);
                    return counter;
                }

                // regular consume
                evbelix_consume_reinit(counter, ss, rs, test, totalLen, 1);

                // The thread that wins the update installs a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the instance at each index is fetched.
         */
        private void evbelix_stride_actor2(int base, int stride) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = base; c < stride; c++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[c];
                s.actor2();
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
     * Same round structure as actor1's worker, but it calls actor3 with no result, consumes
     * quarter 2, and binds to affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalLen = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Bind to CPU, if needed
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // Handshake to wait for all of the threads to get here
            // from previous run, or to give initial baton.
            // After checkpoint, roll over all strides
            // by having handshakes at stride boundaries.

            for(;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < totalLen; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint++;
                    sync.awaitCheckpoint(4*checkpoint);
                }

                // Part index 2 selects the third quarter for both final and reinit consumes.
                if (sync.stopping) {
                    // final consume
                    evbelix_ni_consume_final(counter, ss, rs, test, totalLen, 2);
                    return counter;
                }

                // regular consume
                evbelix_consume_reinit(counter, ss, rs, test, totalLen, 2);

                // The thread that wins the update installs a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the instance at each index is fetched.
         */
        private void evbelix_stride_actor3(int base, int stride) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = base; c < stride; c++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[c];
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
     * Same round structure as actor1's worker, but it calls actor4 with the result, consumes
     * quarter 3, and binds to affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalLen = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Bind to CPU, if needed
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // Handshake to wait for all of the threads to get here
            // from previous run, or to give initial baton.
            // After checkpoint, roll over all strides
            // by having handshakes at stride boundaries.

            for(;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < totalLen; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint++;
                    sync.awaitCheckpoint(4*checkpoint);
                }

                // Part index 3 takes the last quarter, whose end bound is exactly totalLen.
                if (sync.stopping) {
                    // final consume
                    evbelix_ni_consume_final(counter, ss, rs, test, totalLen, 3);
                    return counter;
                }

                // regular consume
                evbelix_consume_reinit(counter, ss, rs, test, totalLen, 3);

                // The thread that wins the update installs a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like actor1's stride loop, this pairs each instance with the result at the same index.
         */
        private void evbelix_stride_actor4(int base, int stride) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = base; c < stride; c++) {
                L1_L2__S1__S1__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                // Read the trap field before calling the actor
                int trap = r.evbelix_trap;
                s.actor4(r);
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
