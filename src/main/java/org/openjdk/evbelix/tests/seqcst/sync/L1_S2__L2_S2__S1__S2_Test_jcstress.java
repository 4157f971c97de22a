/*
 * Drives a four-actor concurrency test over L1_S2__L2_S2__S1__S2_Test objects: actors 1 and 2
 * write into an IIII_Result, and actors 3 and 4 take no result. sanityCheck first runs each actor
 * once on one shared object and result. It then hands the config a ResourceEstimator that times
 * batches of pairs and measures their allocation. internalRun allocates strideSize * strideCount
 * object/result pairs, starts four worker threads that each walk every pair in strides, sleeps for
 * config.time milliseconds when that is positive, and then sets control.stopping. Each round, the
 * workers wait at WorkerSync checkpoints, and each one arbitrates and counts its own quarter of
 * the pairs; the volatile workerSync field is swapped for a fresh sync, and a sync created after
 * stopping was set ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * INIT RUNNER
 */
public final class L1_S2__L2_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by internalRun and the four worker threads. Each worker reads it once at the top of
     * every round, and a worker whose tryStartUpdate returns true replaces it with a new
     * WorkerSync whose stopping flag copies control.stopping. It is volatile so a replacement
     * written by one worker is visible to the others on their next read.
     */
    volatile WorkerSync workerSync;

    /**
     * The config handed to Runner is read later as config, for stride sizes, run time, affinity
     * and spin style.
     */
    public L1_S2__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. A throwable from any actor in the API check
     * propagates out of here, and the resource check is then never reached.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* ------------------------------- THREAD DEFINING CLASSES ------------------------------- */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Acts on the one object and result built by the API check, so all four check threads
            // act on the same instance.
            s.actor1(r);
        }

        /**
         * Drops the references after the thread has been joined, so the thread object no longer
         * holds the test object or the result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2, which also writes into the shared
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * Calls actor3, which takes no result, so r is held here only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * Calls actor4, which, like actor3, takes no result; r is kept only for purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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

    /* ------------------------------- API CHECKERS ------------------------------- */

    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        // Builds one test object and one result that all four threads share, so each actor method
        // runs exactly once against the same state.
        L1_S2__L2_S2__S1__S2_Test s = new L1_S2__L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any is joined, so the actors may overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order. If several actors failed, the throwable of the lowest-numbered
        // one is thrown, and the later threads are left unjoined and unpurged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made. The
        // single resulting outcome is recorded once in the shared counter.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /* ------------------------------- THREAD DEFINING CLASSES ------------------------------- */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * All four resource threads receive the same arrays; size is how many leading pairs to
         * walk.
         */
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The thread's allocation is the difference of two AllocProfileSupport readings taken
            // just before and just after the loop.
            long result = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - result;
        }

        @SuppressWarnings("unused")
        private void evbelix_check_actor1(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Walks pairs 0 to size-1 in order, giving each object the result at the same index;
            // with size 0 the loop does nothing and the difference is taken over an empty span.
            for (int n = 0; n < size; n++) {
                ss[n].actor1(rs[n]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with each matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long result = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - result;
        }

        @SuppressWarnings("unused")
        private void evbelix_check_actor2(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int n = 0; n < size; n++) {
                ss[n].actor2(rs[n]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor3 on every object; the results array is held only so that purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long result = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - result;
        }

        @SuppressWarnings("unused")
        private void evbelix_check_actor3(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int n = 0; n < size; n++) {
                ss[n].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor4 on every object; as with actor3, the results array is kept only for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long result = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - result;
        }

        @SuppressWarnings("unused")
        private void evbelix_check_actor4(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int n = 0; n < size; n++) {
                ss[n].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of i object/result pairs: results[0] accumulates allocated bytes and
     * results[1] accumulates elapsed nanoseconds. Outcomes are recorded into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * results needs at least two slots. Values are added rather than stored, so one array can
         * sum over several calls.
         */
        @Override
        public void runWith(int i, long[] results) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Every pair is created before any thread starts, so the measured time and allocation
            // include this setup.
            L1_S2__L2_S2__S1__S2_Test[] ss = new L1_S2__L2_S2__S1__S2_Test[i];
            IIII_Result[] rs = new IIII_Result[i];
            for (int c = 0; c < i; c++) {
                L1_S2__L2_S2__S1__S2_Test s = new L1_S2__L2_S2__S1__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, i);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, i);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt during a join is swallowed. That thread's allocation is then not added
            // and the thread is not purged, and the estimator moves on to the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
            }
            // All arbiter calls come after all joins, so each pair is judged only after every
            // actor has finished with it. The outcomes are then recorded one by one.
            for (int n = 0; n < i; n++) {
                ss[n].arbiter(rs[n]);
            }
            for (int n = 0; n < i; n++) {
                counter.record(rs[n], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // This adds the allocation of the whole call, including setup, arbitration and
            // recording, on top of the per-thread amounts already added.
            results[0] += alloc2 - alloc1;
            results[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Outcomes from any batch this estimator runs go into the same counter used by the API
        // check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /* ------------------------------- ITERATION ------------------------------- */

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 pairs; every worker walks all 200 of
        // them in four strides of 50.
        int totalObjects = config.strideSize * config.strideCount;
        L1_S2__L2_S2__S1__S2_Test[] ss = new L1_S2__L2_S2__S1__S2_Test[totalObjects];
        IIII_Result[] rs = new IIII_Result[totalObjects];
        for (int c = 0; c < totalObjects; c++) {
            L1_S2__L2_S2__S1__S2_Test s = new L1_S2__L2_S2__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync starts with stopping false. Later syncs are built by the workers and copy
        // control.stopping at the moment they are built.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the threads start, so syncs that workers build early in the run do not
        // end it at once.
        control.stopping = false;
        if (config.localAffinity) {
            // Any failure to bind is ignored, and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The s argument is always null here. Each worker gets the full arrays and picks objects
        // by index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With config.time zero or negative there is no sleep, so stopping is set almost at once
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the stopping value copied into the next WorkerSync. Each
        // of them therefore finishes at least the round run with that sync before returning.
        control.stopping = true;

        return threads;
    }

    /* ------------------------------- REUSABLE METHODS ------------------------------- */

    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s, int size, int actor) {
        // Splits [0, size) into four slices by actor index using integer division, and consecutive
        // slices share their boundaries, so together they cover every pair once. Example: size 10
        // gives actor 0 pairs 0-1, actor 1 pairs 2-4, actor 2 pairs 5-6 and actor 3 pairs 7-9. The
        // workers call it only on the stopping round, so pairs are left as the actors set them.
        int base = actor * size / 4;
        int max = (actor + 1) * size / 4;
        for (int c = base; c < max; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same four-way split as evbelix_ni_consume_final, then readies each pair for another
     * round. The resets of x1, x2 and r1 to r4 come after arbiter and record, so both of those see
     * the values the actors left.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s, int size, int actor) {
        int base = actor * size / 4;
        int max = (actor + 1) * size / 4;

        for (int c = base; c < max; c++) {
            IIII_Result r = rs[c];
            L1_S2__L2_S2__S1__S2_Test t = ss[c];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /* ------------------------------- THREAD DEFINING CLASSES ------------------------------- */

    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        /**
         * An inner, non-static class so the loop can read the runner's config, control and
         * workerSync fields. s is always passed as null.
         */
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all pairs in strides, waiting at a checkpoint after each stride. It
         * then either arbitrates its quarter and returns, or arbitrates and resets its quarter and
         * moves on to a fresh sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress = 0;
            Counter<IIII_Result> cnt = new Counter<>();

            // Each worker binds to its own slot of localAffinityMap: slot 0 here, and slots 1 to 3
            // for actors 2 to 4.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every stride in the round uses one sync even if another
                // worker swaps the field meanwhile.
                WorkerSync workerSync = L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync;
                // progress equals totalSize after each full round, so it is reset to walk the
                // arrays again from the start.
                if (progress >= totalSize) {
                    progress = 0;
                }

                int stride = 0;
                while (progress < totalSize) {
                    // Arguments are evaluated left to right, so base is the old progress and max
                    // is the advanced one. Example: strideSize 50 and totalSize 200 give calls
                    // (0,50), (50,100), (100,150) and (150,200).
                    evbelix_stride_actor1(progress, (progress += strideSize));
                    // The checkpoint value grows by the thread count, 4, per stride (4, 8, 12 and
                    // so on), giving the same sequence in all four workers. With totalSize 0 this
                    // loop never runs and no checkpoint is awaited.
                    stride += 4;
                    workerSync.awaitCheckpoint(stride);
                }

                // A sync built after control.stopping was set ends the run here. The quarter is
                // counted but not reset, since no further round uses it.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                    return cnt;
                }

                // The quarter index 0 passed here is what keeps this worker's arbitration and
                // reset apart from the other three workers' slices.
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);

                // Only a worker for which tryStartUpdate returns true builds the next sync.
                // postUpdate is then called by every worker on the old sync captured at the top of
                // the round, not on the new one.
                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        @SuppressWarnings("unused")
        private void evbelix_stride_actor1(int base, int max) {
            L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // Handles pairs base to max-1, giving each object the result at the same index.
            for (int c = base; c < max; c++) {
                L1_S2__L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int d = r.evbelix_trap; // acquire INIT trap
                s.actor1(r);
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
     * Same loop as actor1, with affinity slot 1 and quarter index 1; its strides call actor2 with
     * the matching result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress = 0;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync;
                if (progress >= totalSize) {
                    progress = 0;
                }

                int stride = 0;
                while (progress < totalSize) {
                    evbelix_stride_actor2(progress, (progress += strideSize));
                    stride += 4;
                    workerSync.awaitCheckpoint(stride);
                }

                if (workerSync.stopping) {
                    // Quarter index 1 here. Each worker passes its own index, so the four quarters
                    // never overlap.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);

                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        @SuppressWarnings("unused")
        private void evbelix_stride_actor2(int base, int max) {
            L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = base; c < max; c++) {
                L1_S2__L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int d = r.evbelix_trap; // acquire INIT trap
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
     * Same loop, with affinity slot 2 and quarter index 2; its strides call actor3, which takes no
     * result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress = 0;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync;
                if (progress >= totalSize) {
                    progress = 0;
                }

                int stride = 0;
                while (progress < totalSize) {
                    evbelix_stride_actor3(progress, (progress += strideSize));
                    stride += 4;
                    workerSync.awaitCheckpoint(stride);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 2);

                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        @SuppressWarnings("unused")
        private void evbelix_stride_actor3(int base, int max) {
            L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // actor3 gets no result, so only the object array is indexed.
            for (int c = base; c < max; c++) {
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
     * Same loop, with affinity slot 3 and quarter index 3; that quarter ends exactly at totalSize.
     * Its strides call actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress = 0;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync;
                if (progress >= totalSize) {
                    progress = 0;
                }

                int stride = 0;
                while (progress < totalSize) {
                    evbelix_stride_actor4(progress, (progress += strideSize));
                    stride += 4;
                    workerSync.awaitCheckpoint(stride);
                }

                if (workerSync.stopping) {
                    // As the last quarter, this slice picks up any remainder left by the integer
                    // division, so no pair at the end is skipped.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 3);

                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        @SuppressWarnings("unused")
        private void evbelix_stride_actor4(int base, int max) {
            L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            // As with actor3, only the object array is indexed, since actor4 takes no result.
            for (int c = base; c < max; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Drops the arrays, so this thread object no longer keeps the pairs reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
