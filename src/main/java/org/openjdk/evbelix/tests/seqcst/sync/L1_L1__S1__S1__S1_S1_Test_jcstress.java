/*
 * Runs a four-thread stress test over L1_L1__S1__S1__S1_S1_Test objects, collecting III_Result
 * outcomes into Counter tallies. sanityCheck goes first: it runs the four actors once on a single
 * shared instance, then hands a TestResourceEstimator to config.adjustStrideCount, which times
 * repeated batches. internalRun then fills strideCount * strideSize state/result pairs and starts
 * four CounterThreads that share one volatile WorkerSync per round. Each thread works through the
 * strides, meeting the others at checkpoints, then arbitrates, counts and resets its own quarter
 * of the arrays. When the run time ends, the stopping flag reaches the workers through the next
 * WorkerSync, and each one counts its quarter once more without resetting it.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Runner specialised for III_Result; config and control are inherited fields, and control.stopping
 * is how internalRun signals the end of the run.
 */
public final class L1_L1__S1__S1__S1_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Read once per round by each of the four workers and replaced by whichever worker wins
     * tryStartUpdate; volatile so the replacement made by one thread is seen by the other three in
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must come first: it runs each actor once on real threads and rethrows their
     * failures before any batch sizing or timing happens.
     */
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; t is stored but only s and r are used, and actor1 is the
     * only actor that receives the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // All four API-check threads receive the same s and r, so this single run exercises
            // all four actors on one instance at the same time.
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Builds one state and one result object, runs the four actors on them in parallel, then
     * arbitrates and records the outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
        III_Result r = new III_Result();

        VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread ct3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread ct4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        ct1.start();
        ct2.start();
        ct3.start();
        ct4.start();

        // Joins run in order ct1 to ct4, and the first stored throwable is rethrown at once;
        // threads after it are then neither joined nor purged.
        ct1.join();
        if (ct1.throwable() != null) {
            throw ct1.throwable();
        }
        ct1.purge();
        ct2.join();
        if (ct2.throwable() != null) {
            throw ct2.throwable();
        }
        ct2.purge();
        ct3.join();
        if (ct3.throwable() != null) {
            throw ct3.throwable();
        }
        ct3.purge();
        ct4.join();
        if (ct4.throwable() != null) {
            throw ct4.throwable();
        }
        ct4.purge();

        // Arbiter runs only after every actor thread has joined, so it sees all of their writes to
        // s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker: runs actor1 over every prepared instance and returns the
     * allocated-byte difference measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        /**
         * Only the actor loop lies between the two readings, because the arrays were filled before
         * the thread started; setup allocation is therefore not counted here.
         */
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Drops the array references so the finished thread stops holding the batch; iters is a
         * primitive and is left alone.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the actor1 resource worker, but actor2 takes no result argument, so rs is
     * carried only to keep the constructor uniform.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount; each runWith call runs a full batch of iters instances
     * and adds the measured cost to the caller's resources array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] collects allocated bytes and resources[1] elapsed nanoseconds, both added
         * to what is already there, so repeated calls accumulate.
         */
        public void runWith(int iters, long[] resources) {
            final long beforeTime = System.nanoTime();
            final long beforeMem = AllocProfileSupport.getAllocatedBytes();

            // Instance i and result i are paired by index, and every worker thread walks the same
            // arrays from 0 to iters - 1.
            L1_L1__S1__S1__S1_S1_Test[] ss = new L1_L1__S1__S1__S1_S1_Test[iters];
            III_Result[] rs = new III_Result[iters];
            for (int c = 0; c < iters; c++) {
                L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }
            LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread ct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread ct4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            ct1.start();
            ct2.start();
            ct3.start();
            ct4.start();

            // If a join is interrupted, the exception is caught, that thread's byte count is not
            // added and it is not purged; the remaining threads are still joined.
            try {
                ct1.join();
                // Per-thread allocation is added here, and the whole-batch difference is added
                // again at the end, so resources[0] contains both figures.
                resources[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException e) {
            }
            try {
                ct2.join();
                resources[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException e) {
            }
            try {
                ct3.join();
                resources[0] += ct3.result();
                ct3.purge();
            } catch (InterruptedException e) {
            }
            try {
                ct4.join();
                resources[0] += ct4.result();
                ct4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only once all four threads are joined or skipped, then every
            // result is recorded with count 1 in the sanity counter.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            final long afterTime = System.nanoTime();
            final long afterMem = AllocProfileSupport.getAllocatedBytes();
            // These differences span setup, threads, arbitration and counting, so the timing
            // covers the whole batch rather than just the actor loops.
            resources[0] += (afterMem - beforeMem);
            resources[1] += (afterTime - beforeTime);
        }
    }

    /**
     * The estimator records into the same counter the API check used, so sanity results include
     * every batch the sizing step runs.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every pair before starting any worker, starts the four threads, waits config.time
     * milliseconds and then raises the stop flag; the threads are returned without being joined.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give iters 500, which each worker covers as
        // five strides of 100.
        final int iters = config.strideCount * config.strideSize;
        L1_L1__S1__S1__S1_S1_Test[] ss = new L1_L1__S1__S1__S1_S1_Test[iters];
        III_Result[] rs = new III_Result[iters];
        for (int c = 0; c < iters; c++) {
            L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is made with stopping false and a party count of 4, matching the
        // four actor threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any thread starts, so a replacement WorkerSync made during the first
        // rounds carries false.
        control.stopping = false;

        // Binding is attempted only when local affinity is on, and any exception from tryBind is
        // discarded so the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Order matters: index 0 to 3 here matches threadNum 0 to 3 in the consume calls and
        // localAffinityMap[0] to [3] in the workers.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread thread : threads) {
            thread.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised almost at once and the
        // workers stop after the round that picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Setting stopping does not interrupt the workers; they see it only through the stopping
        // value of a later WorkerSync, so each finishes its current pass first.
        control.stopping = true;
        return threads;
    }

    /**
     * Consumes one worker's quarter of the arrays between rounds; the s argument is overwritten on
     * every pass and its incoming value is never read.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s, int iters, int threadNum) {
        // Integer division splits the indices into four contiguous ranges that together cover 0 to
        // iters - 1 exactly once; example: iters 10 gives 0-1, 2-4, 5-6 and 7-9 for threadNum 0 to
        // 3.
        for (int index = threadNum * iters / 4; index < (threadNum + 1) * iters / 4; index++) {
            III_Result r = rs[index];
            s = ss[index];
            // Arbiter runs before the reset, so it reads the values the actors left in this round.
            s.arbiter(r);
            {
                // Only x1 of the state and r1, r2, r3 of the result go back to 0, and the result
                // is cleared only after it is recorded, so the recorded value is the one this
                // round produced.
                s.x1 = 0;
                counter.record(r, 1);
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
            }
        }
    }
    /**
     * This is the same per-thread partition as evbelix_consume_reinit, but results are only
     * arbitrated and counted, never reset.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s, int iters, int threadNum) {
        for (int index = threadNum * iters / 4; index < (threadNum + 1) * iters / 4; index++) {
            III_Result r = rs[index];
            s = ss[index];
            s.arbiter(r);
            {
                counter.record(r, 1);
            }
        }
    }

    /**
     * Worker for actor1; an inner class, so it reads config and the shared workerSync of the
     * enclosing runner. The s passed in is null, and the consume helpers replace it on every call.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a round's WorkerSync reports stopping, then returns the tally of
         * the quarter this thread counted.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int iters = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            // Binds this thread to localAffinityMap[0]; the other workers use indexes 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round into a local, so a replacement made during this round by
                // another worker is used only from the next round.
                final WorkerSync workerSync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // The loop assumes iters is a whole multiple of stride, which holds because iters
                // is strideCount * strideSize; example: 500 and 100 give five strides, with index
                // reaching 400 last.
                for (int index = 0; index < iters; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // Each stride raises the checkpoint by 4, the worker count given to
                    // WorkerSync, so with five strides the checkpoints are 4, 8, 12, 16 and 20.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // In the stopping round the quarter is arbitrated and counted but not reset, and
                // the loop ends.
                if (workerSync.stopping) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, iters, 0);
                    break;
                }
                // Each thread handles only its own quarter, threadNum 0 here, so no two threads
                // arbitrate or reset the same index.
                L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, iters, 0);
                // Only the thread that wins tryStartUpdate builds the next WorkerSync. This is the
                // only place control.stopping is handed to the workers, by being passed into the
                // replacement.
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, winner or not, after its own quarter is consumed and any
                // replacement has been published.
                workerSync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on the instances from index from up to, but not including, to, each with its
         * paired result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);

            }
        }

        /**
         * Drops the arrays and the unused s reference once this thread no longer needs them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor2; same round, checkpoint and consume flow as the actor1 worker, using
     * threadNum 1 and affinity index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int iters = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync workerSync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int index = 0; index < iters; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, iters, 1);
                    break;
                }
                L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, iters, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }

        /**
         * actor2 takes no result argument, so only ss is read here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[c];
                s.actor2();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor3; same flow as the other workers, with threadNum 2 and affinity index 2,
     * consuming indices from 2 * iters / 4 up to 3 * iters / 4.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int iters = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync workerSync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int index = 0; index < iters; index += stride) {
                    evbelix_stride_actor3(index, index + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, iters, 2);
                    break;
                }
                L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, iters, 2);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }

        /**
         * actor3 is called only on state objects; results in this range are read later by arbiter.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[c];
                s.actor3();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor4; same flow, threadNum 3 and affinity index 3. Its quarter ends at 4 *
     * iters / 4, which equals iters, so the last index is always consumed.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test s;

        public EvbelixThread_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int iters = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync workerSync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int index = 0; index < iters; index += stride) {
                    evbelix_stride_actor4(index, index + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, iters, 3);
                    break;
                }
                L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, s, iters, 3);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }

        /**
         * actor4 touches only the state object, like actor2 and actor3.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[c];
                s.actor4();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
