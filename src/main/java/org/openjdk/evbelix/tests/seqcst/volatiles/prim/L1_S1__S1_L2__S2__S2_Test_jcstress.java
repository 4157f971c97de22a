/*
 * Runs a four-actor concurrency test over arrays of L1_S1__S1_L2__S2__S2_Test instances and
 * tallies each instance's IIII_Result in a Counter. sanityCheck first runs every actor once on a
 * single shared instance. It then hands a ResourceEstimator to the config, which measures time and
 * allocation for a batch run. internalRun builds strideSize * strideCount instances, starts four
 * CounterThreads, sleeps for config.time milliseconds and raises control.stopping. Each worker
 * walks the whole array one stride at a time, passing a ticket to the shared WorkerSync after each
 * stride, and after a full pass arbitrates and records its own quarter, clearing it for reuse
 * unless the pass's sync says stopping.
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

/**
 * IIII_Result is the outcome type; config and control are not declared here, so they come from
 * Runner.
 */
public final class L1_S1__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so the replacement is visible when the others reread it at the top
     * of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a test whose actor throws fails through the rethrow before the
     * estimator runs it in bulk.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls s.actor1(r) once on the instance shared by all four API-check threads; purge drops the
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Same as the actor1 check thread but calls s.actor2(r) on the shared instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Calls s.actor3(), which takes no result argument, on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
     * Calls s.actor4(), which takes no result argument, on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, IIII_Result r) {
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

    /*****************************************
     * API sanity check.
     *****************************************/

    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so the actors run against
        // the same state; the instance goes in the s slot and null fills the t slot.
        L1_S1__S1_L2__S2__S2_Test t = new L1_S1__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread evbelix_thread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four start before any join, so the actors can overlap instead of running one after
        // another.
        evbelix_thread_actor1.start();
        evbelix_thread_actor2.start();
        evbelix_thread_actor3.start();
        evbelix_thread_actor4.start();

        // Joins in actor order; a throwable from any actor is rethrown, so neither arbiter nor the
        // recording below runs for a failing test.
        evbelix_thread_actor1.join();
        if (evbelix_thread_actor1.throwable() != null) {
            throw evbelix_thread_actor1.throwable();
        }
        evbelix_thread_actor1.purge();

        evbelix_thread_actor2.join();
        if (evbelix_thread_actor2.throwable() != null) {
            throw evbelix_thread_actor2.throwable();
        }
        evbelix_thread_actor2.purge();

        evbelix_thread_actor3.join();
        if (evbelix_thread_actor3.throwable() != null) {
            throw evbelix_thread_actor3.throwable();
        }
        evbelix_thread_actor3.purge();

        evbelix_thread_actor4.join();
        if (evbelix_thread_actor4.throwable() != null) {
            throw evbelix_thread_actor4.throwable();
        }
        evbelix_thread_actor4.purge();

        // arbiter runs only after all four joins have returned, and the single outcome is recorded
        // with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /*****************************************
     * Resource sanity check.
     *****************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are the full arrays, shared with the other three resource-check threads; each
         * thread walks every index itself, so each instance is touched once by every actor.
         */
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference in getAllocatedBytes around the loop, which
            // runWith adds into out[0].
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - base);
        }

        private void evbelix_check_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Index c pairs ss[c] with rs[c]; both arrays must hold at least size elements or this
            // throws ArrayIndexOutOfBoundsException.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is an int and holds no reference, so only the arrays are cleared.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        /**
         * Same structure as the actor1 check thread, calling actor2 with the result at the same
         * index.
         */
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - base);
        }

        private void evbelix_check_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        /**
         * Same structure as the actor1 check thread, calling actor3(), which takes no result
         * argument.
         */
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - base);
        }

        private void evbelix_check_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        /**
         * Same structure as the actor1 check thread, calling actor4(), which takes no result
         * argument.
         */
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - base);
        }

        private void evbelix_check_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one batch of iters fresh instances through all four actors and the arbiter, adding
     * allocated bytes to out[0] and elapsed nanoseconds to out[1]; outcomes go into the counter
     * given to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] out) {
            // The clock and allocation baselines are taken before the arrays are built, so setup
            // and arbitration cost are part of what lands in out.
            long start = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own test and result, so actors only meet on the same index,
            // never across indices.
            L1_S1__S1_L2__S2__S2_Test[] t = new L1_S1__S1_L2__S2__S2_Test[iters];
            IIII_Result[] r = new IIII_Result[iters];
            for (int c = 0; c < iters; c++) {
                t[c] = new L1_S1__S1_L2__S2__S2_Test();
                r[c] = new IIII_Result();
            }
            LongThread evbelix_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(t, r, iters);
            LongThread evbelix_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(t, r, iters);
            LongThread evbelix_thread_actor3 = new EvbelixThread_ResourceCheck_actor3(t, r, iters);
            LongThread evbelix_thread_actor4 = new EvbelixThread_ResourceCheck_actor4(t, r, iters);

            evbelix_thread_actor1.start();
            evbelix_thread_actor2.start();
            evbelix_thread_actor3.start();
            evbelix_thread_actor4.start();

            // Each thread's own allocation figure is added to out[0] after its join; the
            // whole-method allocation difference is also added at the end.
            try {
                evbelix_thread_actor1.join();
                out[0] += evbelix_thread_actor1.result();
                evbelix_thread_actor1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                evbelix_thread_actor2.join();
                out[0] += evbelix_thread_actor2.result();
                evbelix_thread_actor2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                evbelix_thread_actor3.join();
                out[0] += evbelix_thread_actor3.result();
                evbelix_thread_actor3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                evbelix_thread_actor4.join();
                out[0] += evbelix_thread_actor4.result();
                evbelix_thread_actor4.purge();
            } catch (InterruptedException ie) {
            }

            // Arbitration starts only after all four joins; with iters = 3 this makes three
            // arbiter calls followed by three records of count 1.
            for (int c = 0; c < iters; c++) {
                t[c].arbiter(r[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(r[c], 1);
            }
            long end = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // Both slots are added to rather than overwritten, so repeated calls accumulate in the
            // caller's array.
            out[0] += (allocEnd - allocStart);
            out[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator is given to config.adjustStrideCount; internalRun later reads
        // config.strideCount to size its arrays.
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /*****************************************
     * Normal run.
     *****************************************/

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        // The product is an int; for example strideSize 100 and strideCount 5 give 500 instances,
        // each paired with the result at the same index.
        int totalTriplets = config.strideSize * config.strideCount;
        final L1_S1__S1_L2__S2__S2_Test[] ss = new L1_S1__S1_L2__S2__S2_Test[totalTriplets];
        final IIII_Result[] rs = new IIII_Result[totalTriplets];
        for (int tripletIt = 0; tripletIt < totalTriplets; tripletIt++) {
            ss[tripletIt] = new L1_S1__S1_L2__S2__S2_Test();
            rs[tripletIt] = new IIII_Result();
        }

        // Passed as the first WorkerSync argument, the slot that later syncs fill with
        // control.stopping, so the first pass's sync is built with false.
        final boolean beforeSleep = false;

        // The count 4 matches the four worker threads added below.
        workerSync = new WorkerSync(beforeSleep, 4, config.spinLoopStyle);
        // Cleared before the threads start, since every replacement sync copies this flag and
        // would otherwise end the run after its first pass.
        control.stopping = false;

        // A failure to bind here is swallowed; each worker still binds itself to its own map slot.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> evbelix_threads = new ArrayList<>(4);
        // All four threads share the same ss and rs arrays; the t argument is null.
        evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor3(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor4(ss, rs, null));

        // The list is returned after stopping is raised without joining the threads.
        for (CounterThread t : evbelix_threads) {
            t.start();
        }

        // With time 0 or less the sleep is skipped and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers don't read control.stopping directly: the next sync built by a tryStartUpdate
        // winner copies it, so workers finish only at the end of a pass run on such a sync.
        control.stopping = true;

        return evbelix_threads;
    }

    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t, int totalPortions, int c) {
        // Worker c covers indices c*total/4 up to (c+1)*total/4; with total 10 the chunks are 0-2,
        // 2-5, 5-7 and 7-10, covering every index once with no overlap, as long as 4*total fits in
        // an int.
        int chunkThis = c;
        int chunkStart = chunkThis * totalPortions / 4;
        int chunkEnd = (chunkThis + 1) * totalPortions / 4;
        // The t parameter is reassigned to each element, so the value passed in plays no part.
        for (int smallIter = chunkStart; smallIter < chunkEnd; smallIter++) {
            IIII_Result r = rs[smallIter];
            t = ss[smallIter];
            // arbiter fills r from the instance before the result is recorded with count 1.
            t.arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Same partitioning as evbelix_ni_consume_final, but also clears the test and result state so
     * the arrays can be reused for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t, int totalPortions, int c) {
        int chunkThis = c;
        int chunkStart = chunkThis * totalPortions / 4;
        int chunkEnd = (chunkThis + 1) * totalPortions / 4;
        for (int smallIter = chunkStart; smallIter < chunkEnd; smallIter++) {
            IIII_Result r = rs[smallIter];
            t = ss[smallIter];
            t.arbiter(r);
            // x1 and x2 are zeroed only after arbiter has read them, so the next pass starts from
            // zeroed instance fields.
            t.x1 = 0;
            t.x2 = 0;


            // Recording comes before the result fields are reset, so the counter gets the
            // arbitrated values.
            counter.record(r, 1);

            // All four result slots are reset to 0 before the next pass writes into them again.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;

        }
    }

    /**
     * Inner, not static, so it reads config, control and the runner's workerSync; index 0 picks
     * its affinity slot and its chunk in the consume methods.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Both values are read once at thread start and used for every pass of this worker.
            int __jcst_totalTriplets = config.strideSize * config.strideCount;
            int __jcst_strideSize = config.strideSize;
            int evbelix_current_triplet;
            int ts_mine, ts_my_check;
            // One Counter per worker, holding only outcomes from this worker's chunk, returned
            // when the run stops.
            Counter<IIII_Result> counter = new Counter<>();

            // Binds to slot 0 of the affinity map; the other workers use slots 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync ws;
            while (true) {
                // Reread at the top of every pass so the worker moves to the sync published by the
                // winner of tryStartUpdate.
                ws = workerSync;
                // The ticket restarts at 0 each pass, matching the sync just read.
                ts_mine = 0;
                // With totalTriplets 500 and strideSize 100 the loop runs five strides, starting
                // at 0, 100, 200, 300 and 400.
                for (evbelix_current_triplet = 0; evbelix_current_triplet < __jcst_totalTriplets; evbelix_current_triplet += __jcst_strideSize) {
                    evbelix_stride_actor1(evbelix_current_triplet, evbelix_current_triplet + __jcst_strideSize);

                    // Four is added per stride, so with five strides the tickets passed are 4, 8,
                    // 12, 16 and 20; the other workers pass the same sequence.
                    ts_mine += 4;
                    ts_my_check = ts_mine;
                    ws.awaitCheckpoint(ts_my_check);
                }
                // The stop decision comes from this pass's sync, not from control, so it holds
                // only after a sync was built with the stop flag set.
                if (ws.stopping) {
                    // Final pass: records this worker's quarter without clearing it, then returns
                    // the counter, ending the thread.
                    evbelix_ni_consume_final(counter, ss, rs, null, __jcst_totalTriplets, 0);
                    return counter;
                }
                // Records and clears only chunk 0; the other three workers handle the remaining
                // quarters.
                evbelix_consume_reinit(counter, ss, rs, null, __jcst_totalTriplets, 0);
                // Only the worker that wins tryStartUpdate builds the next sync, copying the
                // current control.stopping into it.
                if (ws.tryStartUpdate()) {
                    // requests reinstating
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new sync.
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int __jcst_current_test, int __jcst_endTest) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            IIII_Result r;
            L1_S1__S1_L2__S2__S2_Test t;
            int __jcst_trap;
            // The range is start inclusive to end exclusive, so neighbouring strides never share
            // an index.
            for (int evbelix_current_test = __jcst_current_test; evbelix_current_test < __jcst_endTest; evbelix_current_test++) {
                t = ss[evbelix_current_test];
                r = rs[evbelix_current_test];
                __jcst_trap = r.evbelix_trap;

                // actor1 writes into the result at the same index as its test instance.
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the array references so the finished thread no longer holds the instances.
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int __jcst_totalTriplets = config.strideSize * config.strideCount;
            int __jcst_strideSize = config.strideSize;
            int evbelix_current_triplet;
            int ts_mine, ts_my_check;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync ws;
            while (true) {
                ws = workerSync;
                ts_mine = 0;
                for (evbelix_current_triplet = 0; evbelix_current_triplet < __jcst_totalTriplets; evbelix_current_triplet += __jcst_strideSize) {
                    evbelix_stride_actor2(evbelix_current_triplet, evbelix_current_triplet + __jcst_strideSize);

                    ts_mine += 4;
                    ts_my_check = ts_mine;
                    ws.awaitCheckpoint(ts_my_check);
                }
                if (ws.stopping) {
                    // Chunk 1 gives this worker the second quarter of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, __jcst_totalTriplets, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, __jcst_totalTriplets, 1);
                if (ws.tryStartUpdate()) {
                    // requests reinstating
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int __jcst_current_test, int __jcst_endTest) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            IIII_Result r;
            L1_S1__S1_L2__S2__S2_Test t;
            int __jcst_trap;
            for (int evbelix_current_test = __jcst_current_test; evbelix_current_test < __jcst_endTest; evbelix_current_test++) {
                t = ss[evbelix_current_test];
                r = rs[evbelix_current_test];
                __jcst_trap = r.evbelix_trap;

                // actor2 writes into the result at the same index as its test instance.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int __jcst_totalTriplets = config.strideSize * config.strideCount;
            int __jcst_strideSize = config.strideSize;
            int evbelix_current_triplet;
            int ts_mine, ts_my_check;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to slot 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync ws;
            while (true) {
                ws = workerSync;
                ts_mine = 0;
                for (evbelix_current_triplet = 0; evbelix_current_triplet < __jcst_totalTriplets; evbelix_current_triplet += __jcst_strideSize) {
                    evbelix_stride_actor3(evbelix_current_triplet, evbelix_current_triplet + __jcst_strideSize);

                    ts_mine += 4;
                    ts_my_check = ts_mine;
                    ws.awaitCheckpoint(ts_my_check);
                }
                if (ws.stopping) {
                    // Chunk 2 gives this worker the third quarter of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, __jcst_totalTriplets, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, __jcst_totalTriplets, 2);
                if (ws.tryStartUpdate()) {
                    // requests reinstating
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int __jcst_current_test, int __jcst_endTest) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S1__S1_L2__S2__S2_Test t;
            for (int evbelix_current_test = __jcst_current_test; evbelix_current_test < __jcst_endTest; evbelix_current_test++) {
                t = ss[evbelix_current_test];

                // actor3 takes no result argument, so rs isn't indexed in this stride.
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int __jcst_totalTriplets = config.strideSize * config.strideCount;
            int __jcst_strideSize = config.strideSize;
            int evbelix_current_triplet;
            int ts_mine, ts_my_check;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to slot 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync ws;
            while (true) {
                ws = workerSync;
                ts_mine = 0;
                for (evbelix_current_triplet = 0; evbelix_current_triplet < __jcst_totalTriplets; evbelix_current_triplet += __jcst_strideSize) {
                    evbelix_stride_actor4(evbelix_current_triplet, evbelix_current_triplet + __jcst_strideSize);

                    ts_mine += 4;
                    ts_my_check = ts_mine;
                    ws.awaitCheckpoint(ts_my_check);
                }
                if (ws.stopping) {
                    // Chunk 3 ends exactly at totalTriplets, since (3+1)*total/4 equals total, so
                    // the last index is always covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, __jcst_totalTriplets, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, __jcst_totalTriplets, 3);
                if (ws.tryStartUpdate()) {
                    // requests reinstating
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int __jcst_current_test, int __jcst_endTest) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S1__S1_L2__S2__S2_Test t;
            for (int evbelix_current_test = __jcst_current_test; evbelix_current_test < __jcst_endTest; evbelix_current_test++) {
                t = ss[evbelix_current_test];

                // actor4 takes no result argument, so rs isn't indexed in this stride.
                t.actor4();
            }
        }

        @Override
        public void purge() {
            // Drops the array references so the finished thread no longer holds the instances.
            ss = null;
            rs = null;
            t = null;
        }
    }
}
