/*
 * Drives four concurrent actors against arrays of shared test states and tallies each state's
 * result through a Counter. sanityCheck first runs every actor once on a single state so that
 * exceptions surface. It then hands a TestResourceEstimator to the config, which uses measured
 * allocation and time to size the stride count. internalRun allocates strideSize times strideCount
 * states and results, starts four CounterThread workers, sleeps for the configured time and then
 * sets control.stopping. Each worker walks the arrays stride by stride, meeting the others at
 * WorkerSync checkpoints. It then arbitrates and records its quarter of the states, and resets
 * them unless the round was marked stopping.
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

public final class L1_L2__L1_S2__S1__S1_Test_jcstress extends Runner<IIIII_Result> {
    public L1_L2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Barrier for the current round, reached by all four workers through the enclosing instance.
     * It is volatile because one worker replaces it at the end of each round, and the others must
     * read the new instance at the start of the next.
     */
    volatile WorkerSync workerSync;

    /**
     * The API check runs before the resource check. An exception thrown by any actor in the API
     * check propagates out of here, and the resource sizing never runs.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once against the single state and result supplied by evbelix_sanityCheck_API.
     * purge drops the references only after a join that found no throwable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
     * actor3 is called without the result, so r is only stored and later cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
     * actor4, like actor3, is called without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
     * All four actors share one state and one result here, so their calls overlap as in the real
     * run, but only once.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();

        IIIII_Result r = new IIIII_Result();

        VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tactor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        tactor1.start();
        tactor2.start();
        tactor3.start();
        tactor4.start();

        // Threads are joined in actor order. The first one found with a stored throwable is
        // rethrown, which leaves the later threads unjoined and unpurged.
        tactor1.join();
        if (tactor1.throwable() != null) throw tactor1.throwable(); else tactor1.purge();
        tactor2.join();
        if (tactor2.throwable() != null) throw tactor2.throwable(); else tactor2.purge();
        tactor3.join();
        if (tactor3.throwable() != null) throw tactor3.throwable(); else tactor3.purge();
        tactor4.join();
        if (tactor4.throwable() != null) throw tactor4.throwable(); else tactor4.purge();

        // The arbiter runs only after all four joins, so it follows every actor's calls. The
        // outcome is then recorded with a count of one.
        s.arbiter(r);
        counter.record(r, 1);

    }


    /**
     * Resource-sizing worker for actor1. It calls actor1 on every state in index order and reports
     * the change in AllocProfileSupport's allocated-byte reading across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Holds the allocated-byte reading taken before the loop. The difference after the
            // loop becomes this thread's result, which runWith adds to out[0].
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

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
     * Same as the actor1 sizing worker, but calls actor2 on each state with its matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 takes no result, so rs is carried but never indexed in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];

                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor4 also takes no result; only ss is indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];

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
     * Measures one trial of a given size for config.adjustStrideCount. out[0] collects allocated
     * bytes and out[1] elapsed nanoseconds. Both are added to rather than overwritten, so totals
     * passed in by the caller carry over across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] out) {
            long start = System.nanoTime();
            long started_bytes = AllocProfileSupport.getAllocatedBytes();

            // Each trial allocates fresh states and results, so this allocation also falls inside
            // the started_bytes to finished_bytes window.
            L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();

                IIIII_Result r = new IIIII_Result();

                ss[c] = s;
                rs[c] = r;

            }

            LongThread tactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread tactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread tactor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            tactor1.start();
            tactor2.start();
            tactor3.start();
            tactor4.start();

            // An interrupted join is swallowed. That thread's allocation is then not added to
            // out[0] and the thread is not purged, but the remaining threads are still joined.
            try {
                tactor1.join();
                out[0] += tactor1.result();
                tactor1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                tactor2.join();
                out[0] += tactor2.result();
                tactor2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                tactor3.join();
                out[0] += tactor3.result();
                tactor3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                tactor4.join();
                out[0] += tactor4.result();
                tactor4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Arbitration starts only after all four joins, and outcomes are recorded in a
            // separate pass. With size zero, these loops and the actor loops do nothing, and only
            // the fixed overhead is measured.
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < size; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long finish = System.nanoTime();
            long finished_bytes = AllocProfileSupport.getAllocatedBytes();

            // The whole-trial allocation is added on top of the per-thread figures already added
            // to out[0].
            out[0] += (finished_bytes - started_bytes);
            out[1] += (finish - start);
        }
    }

    /**
     * The estimator records its trial outcomes into the same counter passed to sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The arrays are built once and shared by every worker, so state c is touched by all four
     * actors within the same stride.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int s;
        // Example: strideSize 100 and strideCount 5 give 500 states, walked in five strides of
        // 100.
        s = config.strideSize * config.strideCount;

        L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[s];
        IIIII_Result[] rs = new IIIII_Result[s];
        for (int c = 0; c < s; c++) {
            L1_L2__L1_S2__S1__S1_Test s0 = new L1_L2__L1_S2__S1__S1_Test();

            IIIII_Result r = new IIIII_Result();

            ss[c] = s0;
            rs[c] = r;
        }

        // The first barrier starts with stopping false and four parties. Every later one is
        // created by a worker at the end of a round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This is cleared before the threads start, because a worker copies control.stopping into
        // each new WorkerSync it publishes.
        control.stopping = false;

        // Any exception from tryBind is ignored, and setup continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // safe to swallow here
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // The workers are inner classes, so they read config, control and workerSync from this
        // runner rather than from constructor arguments.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }
        // With time zero or below, the sleep is skipped and stopping is set at once. Workers still
        // finish the round in progress and one more, because the flag reaches them only through
        // the next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Just stop early
            }
        }
        // Workers never read this flag directly. It is copied into the WorkerSync created at the
        // end of the current round, and the round run under that barrier is the last.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits [0, to) into four slices by worker id, and for each index in this worker's slice runs
     * the arbiter, then records the result once without resetting anything. Example with to 10:
     * ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so each index falls in exactly one slice.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> c, L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s0, int to, int id) {
        int start = id * to / 4;
        int end = (id + 1) * to / 4;

        for (int c0 = start; c0 < end; c0++) {
            IIIII_Result r = rs[c0];

            L1_L2__L1_S2__S1__S1_Test s = ss[c0];
            s.arbiter(r);
            c.record(r, 1);

        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but each state and result is also reset to zero
     * after it is recorded, so the next round starts from the initial values. The arbiter must run
     * before x1 and x2 are cleared, and record must run before r1 to r5 are cleared. Otherwise the
     * recorded outcome would show the reset values.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> c, L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s0, int to, int id) {
        int start = id * to / 4;
        int end = (id + 1) * to / 4;

        for (int c0 = start; c0 < end; c0++) {
            IIIII_Result r = rs[c0];

            L1_L2__L1_S2__S1__S1_Test s = ss[c0];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            c.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1. It keeps a private Counter and returns it from internalRun once a round
     * under a stopping barrier has been consumed.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride of the shared arrays, then consumes slice 0 of the results.
         * Rounds repeat under freshly published WorkerSync objects until one marked stopping is
         * reached.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int total;
            int stride;

            total = config.strideSize * config.strideCount;
            stride = config.strideSize;

            Counter<IIIII_Result> c = new Counter<>();

            // Binds this thread to entry 0 of localAffinityMap; the other workers use entries 1 to
            // 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once per round, so every checkpoint and the stopping check
                // in this round use the same instance, even after another worker publishes the
                // next one.
                WorkerSync s0 = workerSync;

                int e = 0;

                for (int c0 = 0; c0 < total; c0 += stride) {
                    evbelix_stride_actor1(c0, c0 + stride);
                    // The awaited count grows by four per stride, matching the four parties given
                    // to WorkerSync. With strideCount 3 the awaited values are 4, 8 and 12.
                    e += 4;
                    s0.awaitCheckpoint(e);
                }

                // A stopping round records without resetting, since no later round reuses these
                // states.
                if (s0.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, total, 0);
                    return c;
                }

                // Runs only after the round's last checkpoint has been awaited, so the arbiter and
                // the resets come after that checkpoint.
                evbelix_consume_reinit(c, ss, rs, null, total, 0);
                // Only the worker whose tryStartUpdate succeeds publishes the next barrier,
                // copying the current control.stopping into it. Every worker then calls
                // postUpdate, whether or not it published.
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();

            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The array fields are copied to locals before looping over [from, to), which excludes
            // to.
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

                int x = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, but consumes slice 1 and binds to localAffinityMap entry
         * 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int total;
            int stride;

            total = config.strideSize * config.strideCount;
            stride = config.strideSize;

            Counter<IIIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Reads the shared barrier at the top of each round; the stopping and update steps
            // below match actor1's.
            while (true) {
                WorkerSync s0 = workerSync;

                int e = 0;

                for (int c0 = 0; c0 < total; c0 += stride) {
                    evbelix_stride_actor2(c0, c0 + stride);
                    e += 4;
                    s0.awaitCheckpoint(e);
                }

                if (s0.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, total, 1);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, null, total, 1);
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();

            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

                int x = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, but consumes slice 2 and binds to localAffinityMap entry
         * 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int total;
            int stride;

            total = config.strideSize * config.strideCount;
            stride = config.strideSize;

            Counter<IIIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s0 = workerSync;

                int e = 0;

                for (int c0 = 0; c0 < total; c0 += stride) {
                    evbelix_stride_actor3(c0, c0 + stride);
                    e += 4;
                    s0.awaitCheckpoint(e);
                }

                if (s0.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, total, 2);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, null, total, 2);
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();

            }
        }

        /**
         * actor3 takes no result, so the result array is not read in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];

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

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test s;

        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, but consumes slice 3 and binds to localAffinityMap entry
         * 3.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int total;
            int stride;

            total = config.strideSize * config.strideCount;
            stride = config.strideSize;

            Counter<IIIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s0 = workerSync;

                int e = 0;

                for (int c0 = 0; c0 < total; c0 += stride) {
                    evbelix_stride_actor4(c0, c0 + stride);
                    e += 4;
                    s0.awaitCheckpoint(e);
                }

                if (s0.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, total, 3);
                    return c;
                }

                // Even though actor4 writes no result, this worker still arbitrates, records and
                // resets its quarter of the states and results.
                evbelix_consume_reinit(c, ss, rs, null, total, 3);
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s0.postUpdate();

            }
        }

        /**
         * actor4 takes no result, so only the state array is indexed here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[c];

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
