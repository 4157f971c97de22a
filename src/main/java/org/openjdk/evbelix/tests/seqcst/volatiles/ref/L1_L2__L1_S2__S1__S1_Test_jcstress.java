/*
 * Runs a four-thread concurrency stress test on the test class: threads call actor1, actor2,
 * actor3 and actor4 on shared instances, then arbiter finalises each LLLLL_Result and a Counter
 * tallies the outcomes. sanityCheck first runs the actors once on a single instance, then drives a
 * resource estimator through config.adjustStrideCount. internalRun allocates strideSize *
 * strideCount instance/result pairs and starts four worker threads. The workers walk the arrays
 * stride by stride, meeting at WorkerSync checkpoints, and at the end of each round each consumes
 * its quarter of the arrays. One worker swaps in a fresh WorkerSync through the volatile
 * workerSync field until a sync marked stopping ends the loop.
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

/**
 * Drives one test kind; the actor threads are inner classes that read config, control and
 * workerSync from this runner.
 */
public final class L1_L2__L1_S2__S1__S1_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Shared by the four workers: each reads it once per round, and only the worker that wins
     * tryStartUpdate replaces it. Being volatile lets the other workers see the new instance when
     * they start their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r; the t field is carried but not
     * read by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 thread but calls actor2, which also takes the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor3, which takes no result argument; r is held only so purge can clear it like the
     * others.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor4, which, like actor3, takes no result; only actor1 and actor2 write into r
     * directly.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four actors share one test instance and one result and start back to back, so they
     * really run concurrently. arbiter runs only after every join, so it observes what all actors
     * wrote, and the single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // A throwable captured inside the thread is rethrown here, before purge, so the first
        // failing actor aborts sanityCheck and the later threads are not purged.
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

        // arbiter has to wait for all four joins; calling it earlier could read a result that some
        // actor is still writing.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check version of actor1: runs the actor over the first count pairs and returns the
     * bytes it allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Allocation is measured around the loop only, so the returned value excludes thread
            // startup. For example, readings of 1000 before and 1480 after return 480.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Indexes both arrays with the same c, so pair i always means test sss[i] with result
         * rss[i]; count must not exceed either array length.
         */
        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S1_Test[] sss, LLLLL_Result[] rss, int count) {
            for (int i = 0; i < count; i++) {
                L1_L2__L1_S2__S1__S1_Test s = sss[i];
                LLLLL_Result r = rss[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, applied to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S1_Test[] sss, LLLLL_Result[] rss, int count) {
            for (int i = 0; i < count; i++) {
                L1_L2__L1_S2__S1__S1_Test s = sss[i];
                LLLLL_Result r = rss[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement applied to actor3; the result array is passed in but the loop touches only
     * the test instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S1_Test[] sss, LLLLL_Result[] rss, int count) {
            for (int i = 0; i < count; i++) {
                L1_L2__L1_S2__S1__S1_Test s = sss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement applied to actor4, which, like actor3, uses only the test instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S1_Test[] sss, LLLLL_Result[] rss, int count) {
            for (int i = 0; i < count; i++) {
                L1_L2__L1_S2__S1__S1_Test s = sss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measurement hook for stride tuning: each runWith call performs one full mini-round on count
     * fresh pairs and adds the cost into the caller's results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Outcomes of every estimator run go into this counter, the same one passed to
         * sanityCheck.
         */
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] results) {
            long iteration_start = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();

            // Fresh pairs for every call, so runs never share state from an earlier call.
            L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[count];
            LLLLL_Result[] rs = new LLLLL_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join is wrapped separately. An interrupt during one join skips only that
            // thread's byte count and purge; the remaining threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Arbitration runs only after all joins, over every pair, and all arbiters finish
            // before any recording starts.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }

            long iteration_end = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // results[0] receives both the per-thread allocation sums and this thread's own
            // allocation across the whole call, including the arrays and objects made above.
            results[0] += (after - before);
            results[1] += (iteration_end - iteration_start);
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount. Every runWith it performs records into the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator user = new TestResourceEstimator(counter);
        config.adjustStrideCount(user);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One test/result pair per slot. For example, strideSize 10 and strideCount 3 give 30
        // pairs that every worker walks in the same order.
        L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[config.strideSize * config.strideCount];
        LLLLL_Result[] rs = new LLLLL_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new L1_L2__L1_S2__S1__S1_Test();
            rs[c] = new LLLLL_Result();
        }

        // The 4 matches the number of worker threads added below. This first sync is built with
        // stopping false, and later ones take control.stopping at the moment they are created.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start so a value left over from a previous run does not reach
        // the next WorkerSync.
        control.stopping = false;
        // Binding is attempted for the calling thread; any exception is swallowed and the test
        // proceeds without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> t = new ArrayList<>(4);
        // Every worker is handed the same two arrays; the third argument is null for all four.
        t.add(new EvbelixThread_actor1(ss, rs, null));
        t.add(new EvbelixThread_actor2(ss, rs, null));
        t.add(new EvbelixThread_actor3(ss, rs, null));
        t.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLL_Result> r : t) {
            r.start();
        }

        // The calling thread sleeps for the configured test time. With time 0 or less, stopping is
        // raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                
            }
        }
        // Workers never read control.stopping directly. It reaches them only when some worker
        // builds the next WorkerSync, so the current round always completes first.
        control.stopping = true;

        // The threads are still running when they are returned; their per-thread counters come
        // from each internalRun.
        return t;
    }

    /**
     * Final pass for one worker. It arbitrates and records its slice [sum*workerId/4,
     * sum*(workerId+1)/4). With sum 30, workers 0..3 get 0-7, 7-15, 15-22 and 22-30. Each end
     * equals the next start, so the four slices cover every index exactly once. sum * 4 must fit
     * in an int for the bounds to hold.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t, int sum, int workerId) {
        int start = sum * workerId / 4;
        int end = sum * (workerId + 1) / 4;
        for (int c = start; c < end; c++) {
            // Fields are left as they are here, since no round follows.
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * End-of-round pass over the same quarter slice as the final pass. It arbitrates, records,
     * then nulls the test's x1/x2 and the result's r1..r5 so the next round starts from cleared
     * state.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t, int sum, int workerId) {
        int start = sum * workerId / 4;
        int end = sum * (workerId + 1) / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            // Cleared only after arbiter has read this pair, so arbitration sees the round's
            // values.
            ss[c].x1 = null;
            
            ss[c].x2 = null;
            
            // Recording comes before the result fields are nulled below, so r still holds this
            // round's values when it is passed to the counter.
            counter.record(r, 1L);
            rs[c].r1 = null;
            rs[c].r2 = null;
            rs[c].r3 = null;
            rs[c].r4 = null;
            rs[c].r5 = null;
            
        }
    }

    /**
     * Worker 0; non-static so it can read config, control and the shared workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test t;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int sum = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // Kept per thread, so the workers never contend on one counter while recording.
            Counter<LLLLL_Result> localCounter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 of the affinity map matches this worker's slice id 0 below.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint in the round uses the same sync even if
                // another worker installs a new one meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Walks the whole array in strides. With sum 30 and stride 10, nn is 0, 10 and 20,
                // and checkpoint reaches 4, 8 and 12. Each step adds 4, the worker count given to
                // WorkerSync.
                for (int nn = 0; nn < sum; nn += stride) {
                    int localEnd = nn + stride;
                    evbelix_stride_actor1(nn, localEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping flag belongs to the sync used this round, so all four workers read
                // the same value and take the same branch together.
                if (sync.stopping) {
                    evbelix_ni_consume_final(localCounter, ss, rs, null, sum, 0);
                    break;
                }
                // Each worker consumes and clears only its own quarter, so no two workers write to
                // the same pair here.
                evbelix_consume_reinit(localCounter, ss, rs, null, sum, 0);

                // Only the worker that gets true installs the next sync, which inherits the
                // current control.stopping. postUpdate is then called by every worker, winner or
                // not.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        private void evbelix_stride_actor1(int nn, int localEnd) {
            // Copies the fields into locals for the inner loop.
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = nn; c < localEnd; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

    /**
     * Worker 1: same round structure as worker 0, but it calls actor2 and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test t;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int sum = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLLL_Result> localCounter = new Counter<>();
            if (config.localAffinity) {
                // Index 1 pairs this thread with the second affinity entry, matching its slice id.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int nn = 0; nn < sum; nn += stride) {
                    int localEnd = nn + stride;
                    evbelix_stride_actor2(nn, localEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Slice id 1 gives, for sum 30, indexes 7 to 14.
                    evbelix_ni_consume_final(localCounter, ss, rs, null, sum, 1);
                    break;
                }
                evbelix_consume_reinit(localCounter, ss, rs, null, sum, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        private void evbelix_stride_actor2(int nn, int localEnd) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = nn; c < localEnd; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

    /**
     * Worker 2: calls actor3, which takes no result, and consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test t;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int sum = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLLL_Result> localCounter = new Counter<>();
            if (config.localAffinity) {
                // Index 2 pairs this thread with the third affinity entry.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int nn = 0; nn < sum; nn += stride) {
                    int localEnd = nn + stride;
                    evbelix_stride_actor3(nn, localEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Slice id 2 gives, for sum 30, indexes 15 to 21.
                    evbelix_ni_consume_final(localCounter, ss, rs, null, sum, 2);
                    break;
                }
                evbelix_consume_reinit(localCounter, ss, rs, null, sum, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        /**
         * Only the test instances are touched; the result array is loaded but the actor gets no
         * result.
         */
        private void evbelix_stride_actor3(int nn, int localEnd) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = nn; c < localEnd; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

    /**
     * Worker 3: calls actor4 and consumes the last slice, which always ends at sum because sum*4/4
     * equals sum.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test t;

        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int sum = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLLL_Result> localCounter = new Counter<>();
            if (config.localAffinity) {
                // Index 3 is the last entry this runner reads from the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int nn = 0; nn < sum; nn += stride) {
                    int localEnd = nn + stride;
                    evbelix_stride_actor4(nn, localEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Slice id 3 gives, for sum 30, indexes 22 to 29.
                    evbelix_ni_consume_final(localCounter, ss, rs, null, sum, 3);
                    break;
                }
                evbelix_consume_reinit(localCounter, ss, rs, null, sum, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return localCounter;
        }

        /**
         * Like actor3, actor4 takes no result, so only the test array is used.
         */
        private void evbelix_stride_actor4(int nn, int localEnd) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = nn; c < localEnd; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

}
