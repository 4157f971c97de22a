/*
 * Runs a four-actor concurrency test on L1_S2__L1_S2__S1__S1_Test instances. actor1 and actor2
 * each receive an IIII_Result, actor3 and actor4 take none, and arbiter fills the result before it
 * is counted. sanityCheck first runs every actor once on a shared instance so exceptions surface,
 * then gives a TestResourceEstimator to config.adjustStrideCount for trial runs that measure bytes
 * and time. internalRun allocates strideSize * strideCount instance/result pairs and starts four
 * CounterThreads. It lets them run for config.time milliseconds and then raises control.stopping.
 * Each actor thread works through all strides in step with the shared volatile WorkerSync, then
 * arbitrates, records and resets its own quarter of the indices before one thread installs the
 * next WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The actor threads are non-static inner classes because they read config, control and workerSync
 * from this runner. The API and resource check threads are static and receive everything through
 * their constructors.
 */
public final class L1_S2__L1_S2__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Synchronizer for the current round, created with four parties. It is volatile so that the
     * replacement installed by whichever actor wins tryStartUpdate is seen by the others when they
     * read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes the forked config to the base Runner; its config field later supplies stride sizes,
     * affinity settings and run time.
     */
    public L1_S2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /* --------------------------- API checks --------------------------- */

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> result) throws Throwable {
        // The API check runs first, so an actor or arbiter that throws fails here before any
        // stride sizing is attempted.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s with result r; purge clears the references after
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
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
     * Runs actor2 once on the shared instance s with result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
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
     * Runs actor3, which takes no result argument, once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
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
     * Runs actor4, which takes no result argument, once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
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

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // Check the actor methods and arbiter can run
        L1_S2__L1_S2__S1__S1_Test s = new L1_S2__L1_S2__S1__S1_Test();
        IIII_Result r = new IIII_Result();
        // All four threads share one instance and one result, so the actors run concurrently
        // against the same state, as they do in a real iteration.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order. The first thread found with a throwable has it rethrown,
        // and any threads after it are then neither joined nor purged.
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
        // arbiter runs only after all four joins have returned, so it sees every actor's finished
        // effects; the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /* --------------------------- Resource checks --------------------------- */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        /**
         * Number of leading entries of ss and rs to run; both arrays must hold at least this many.
         */
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            // Returns the change in AllocProfileSupport.getAllocatedBytes across the loop, which
            // covers the actor calls plus the loop itself.
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        /**
         * Calls actor1 on each index from 0 to iters-1 in turn, each instance with its own result.
         */
        private void evbelix_check_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Drops the array references once the caller has read result().
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 check thread, driving actor2 with each index's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement, driving actor3 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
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
     * Same measurement, driving actor4 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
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
     * Trial run used during stride sizing. Each runWith call performs iters full iterations, adds
     * byte deltas into counts[0] and elapsed nanoseconds into counts[1], and records every outcome
     * into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] counts) {
            // The start time and byte count are taken before the arrays are built, so the totals
            // include setup, the actor runs, arbitration and recording.
            long t = System.nanoTime();
            long v = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];
            for (int c = 0; c < iters; c++) {
                L1_S2__L1_S2__S1__S1_Test s = new L1_S2__L1_S2__S1__S1_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }
            // Each thread walks all iters indices, so every instance gets all four actors running
            // concurrently.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's byte count and purge, and the method moves
            // on to the next thread.
            try {
                t1.join();
                // Each actor thread's own allocation delta goes into counts[0], on top of the
                // overall delta added at the end.
                counts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                counts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                counts[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                counts[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until all four threads are joined and then runs serially on this
            // thread.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            long t2_ = System.nanoTime();
            long v2 = AllocProfileSupport.getAllocatedBytes();

            // Example: if the threads report 100, 200, 0 and 0 bytes and v2 - v is 5000, counts[0]
            // grows by 5300. counts[1] grows by the wall time of the whole call.
            counts[0] += (v2 - v);
            counts[1] += (t2_ - t);
        }

    }

    /**
     * Hands the estimator to the config; internalRun later reads config.strideSize and
     * config.strideCount from the same config.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /* --------------------------- Main test workflow --------------------------- */

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total index slots per round. For example, strideSize 100 and strideCount 5 give 500
        // instances and 500 results, all allocated up front and reused in every round.
        int iters = config.strideSize * config.strideCount;
        L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[iters];
        IIII_Result[] rs = new IIII_Result[iters];
        for (int c = 0; c < iters; c++) {
            ss[c] = new L1_S2__L1_S2__S1__S1_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync has four parties, one per actor thread, and stopping false. Every
        // thread therefore finishes at least one full round with reinit before a stop can take
        // effect.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is copied into a WorkerSync only when a round ends. Raising it below
        // therefore stops the threads at a round boundary, never in the middle of a stride.
        control.stopping = false;

        // A failed affinity bind is ignored and the test continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no actions
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Threads start only after the arrays and workerSync are ready, because each thread's loop
        // begins by reading workerSync and indexing the arrays.
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // If config.time is zero or less there is no sleep and stopping is raised at once. The
        // threads still complete the first round under the initial WorkerSync, then one more round
        // under the replacement that carries stopping, and only then do their final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Not expected
            }
        }
        control.stopping = true;
        // The threads are returned while they may still be running; each one yields its own
        // Counter from internalRun when it finishes.
        return threads;
    }

    /**
     * Arbitrates and records this actor's quarter of the indices without resetting them; it is
     * used once, after the last round. With iters 10, actorIds 0 to 3 give [0,2), [2,5), [5,7) and
     * [7,10). Neighbouring actors compute their shared boundary with the same expression, so every
     * index is covered exactly once. The products stay exact only while 4 * iters fits in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s, int iters, int actorId) {
        final int stride_start = actorId * iters / 4;
        final int stride_end = (actorId + 1) * iters / 4;
        for (int c = stride_start; c < stride_end; c++) {
            strideBodyEvbelixConsume(counter, ss, rs, s, c);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s, int iters, int actorId) {
        // Same quarter split as evbelix_ni_consume_final, so each index is arbitrated, recorded
        // and reset once per round.
        final int stride_start = actorId * iters / 4;
        final int stride_end = (actorId + 1) * iters / 4;
        for (int c = stride_start; c < stride_end; c++) {
            strideBodyEvbelixReinit(counter, ss, rs, s, c);
        }
    }

    /**
     * Records the outcome exactly as arbiter left it; the instance and result are left untouched.
     */
    private static void strideBodyEvbelixConsume(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s, int c) {
        IIII_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1);
    }

    /**
     * arbiter must run before the fields are reset, and record must run before the result is
     * zeroed, or the counter would see cleared values. Zeroing x1, x2 and r1 to r4 prepares the
     * slot for the next round, which reuses the same objects.
     */
    private static void strideBodyEvbelixReinit(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s, int c) {
        IIII_Result r = rs[c];
        L1_S2__L1_S2__S1__S1_Test ss2 = ss[c];
        ss2.arbiter(r);
        ss2.x1 = 0;
        ss2.x2 = 0;
        counter.record(r, 1);
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
    }

    /**
     * Thread for actor1. It returns its own Counter holding the outcomes from its quarter of the
     * indices; internalRun passes s as null.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s) {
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
            // Recomputed from config. It must match the size internalRun used for ss and rs, or
            // the stride loop would index past the arrays.
            int iters = config.strideSize * config.strideCount;

            int stride_size = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Pins this thread to entry 0 of the affinity map; the threads for actors 2 to 4
                // use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per round, so all strides and the stop check below use the same
                // synchronizer even if another thread publishes a new one.
                WorkerSync sync = workerSync;
                int sync_cp = 0;
                // Run the strides
                for (int stride_start = 0; stride_start < iters; stride_start += stride_size) {
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor1(stride_start, stride_end);
                    // The checkpoint target rises by 4 per stride, one per actor; with strideCount
                    // 3 the targets are 4, 8 and 12. No actor starts its next stride until the
                    // wait for the previous target returns.
                    sync_cp += 4;
                    sync.awaitCheckpoint(sync_cp);
                }
                // stopping was fixed when this WorkerSync was built, and all four threads read it
                // from the same object, so they all make the same choice for the round.
                if (sync.stopping) {
                    // Consume the last iteration: the test left it in the intermediate state
                    evbelix_ni_consume_final(counter, ss, rs, s, iters, 0);
                    break;
                }

                // Consume whatever is available now
                evbelix_consume_reinit(counter, ss, rs, s, iters, 0);

                // Only the thread for which tryStartUpdate returns true builds the replacement,
                // copying the current control.stopping into it. Every thread then calls postUpdate
                // on the old synchronizer before starting its next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on indices [stride_start, stride_end), each with its matching result, after
         * copying the arrays into locals.
         */
        private void evbelix_stride_actor1(int stride_start, int stride_end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int trap;
            for (int c = stride_start; c < stride_end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                IIII_Result r = rs[c];
                trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Called after the thread finishes; clears the references so the thread object no longer
         * holds the arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Thread for actor2, which arbitrates, records and resets quarter 1 of the indices each round.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s) {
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
            int iters = config.strideSize * config.strideCount;

            int stride_size = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                // Same round protocol as EvbelixThread_actor1.
                WorkerSync sync = workerSync;
                int sync_cp = 0;
                // Run the strides
                for (int stride_start = 0; stride_start < iters; stride_start += stride_size) {
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor2(stride_start, stride_end);
                    sync_cp += 4;
                    sync.awaitCheckpoint(sync_cp);
                }
                // Final consume without reinit, as in EvbelixThread_actor1.
                if (sync.stopping) {
                    // Consume the last iteration: the test left it in the intermediate state
                    evbelix_ni_consume_final(counter, ss, rs, s, iters, 1);
                    break;
                }

                // Consume whatever is available now
                evbelix_consume_reinit(counter, ss, rs, s, iters, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on indices [stride_start, stride_end), each with its matching result.
         */
        private void evbelix_stride_actor2(int stride_start, int stride_end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int trap;
            for (int c = stride_start; c < stride_end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                IIII_Result r = rs[c];
                trap = r.evbelix_trap;
                s.actor2(r);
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
     * Thread for actor3. Its strides call actor3 without a result, yet it still arbitrates and
     * records quarter 2 of the indices each round.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s) {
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
            int iters = config.strideSize * config.strideCount;

            int stride_size = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Binds to entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                // Same round protocol as EvbelixThread_actor1.
                WorkerSync sync = workerSync;
                int sync_cp = 0;
                // Run the strides
                for (int stride_start = 0; stride_start < iters; stride_start += stride_size) {
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor3(stride_start, stride_end);
                    sync_cp += 4;
                    sync.awaitCheckpoint(sync_cp);
                }
                // Final consume without reinit, as in EvbelixThread_actor1.
                if (sync.stopping) {
                    // Consume the last iteration: the test left it in the intermediate state
                    evbelix_ni_consume_final(counter, ss, rs, s, iters, 2);
                    break;
                }

                // Consume whatever is available now
                evbelix_consume_reinit(counter, ss, rs, s, iters, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only ss is indexed in the loop.
         */
        private void evbelix_stride_actor3(int stride_start, int stride_end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                ss[c].actor3();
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
     * Thread for actor4, which handles quarter 3 of the indices, ending at iters.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test s) {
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
            int iters = config.strideSize * config.strideCount;

            int stride_size = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Binds to entry 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                // Same round protocol as EvbelixThread_actor1.
                WorkerSync sync = workerSync;
                int sync_cp = 0;
                // Run the strides
                for (int stride_start = 0; stride_start < iters; stride_start += stride_size) {
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor4(stride_start, stride_end);
                    sync_cp += 4;
                    sync.awaitCheckpoint(sync_cp);
                }
                // Final consume without reinit, as in EvbelixThread_actor1.
                if (sync.stopping) {
                    // Consume the last iteration: the test left it in the intermediate state
                    evbelix_ni_consume_final(counter, ss, rs, s, iters, 3);
                    break;
                }

                // Consume whatever is available now
                evbelix_consume_reinit(counter, ss, rs, s, iters, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 takes no result, so only ss is indexed in the loop.
         */
        private void evbelix_stride_actor4(int stride_start, int stride_end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                ss[c].actor4();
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
