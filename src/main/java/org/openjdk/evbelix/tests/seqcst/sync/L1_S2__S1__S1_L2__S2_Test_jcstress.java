/*
 * Runs the four actor methods of L1_S2__S1__S1_L2__S2_Test at the same time against shared arrays
 * of test instances and IIII_Result objects, and tallies each instance's arbiter outcome in a
 * Counter. sanityCheck first drives a single instance through all four actors on short-lived
 * threads. It then hands a TestResourceEstimator to the config so the run can be sized from
 * measured allocation and time. internalRun allocates strideSize * strideCount instances, starts
 * one worker per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * Workers step through the arrays stride by stride, meeting at WorkerSync checkpoints; after each
 * full pass every worker arbitrates, records and resets its own quarter of the indices, and one of
 * them installs a fresh WorkerSync for the next pass.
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
 * The worker thread classes further down are inner classes because they read this runner's config,
 * control and workerSync through the outer instance.
 */
public final class L1_S2__S1__S1_L2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current round, shared by all four workers. It is volatile because the worker
     * that wins tryStartUpdate replaces it, and the other workers reread it at the top of their
     * loops.
     */
    volatile WorkerSync workerSync;
    public L1_S2__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor is thrown out of sanityCheck
        // before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance s, writing into the shared result r. The caller
     * reads throwable() after join to see whether the run failed.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

    	public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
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
     * Runs actor2 once. actor2 takes no result argument, so this thread works only on the shared
     * test instance s.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

    	public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor3 once against the shared instance s, writing into the shared result r, like the
     * actor1 thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

    	public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor4 once. Like actor2 it takes no result, so it works only on s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

    	public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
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
     * All four threads share one test instance and one result, so the actors really run against
     * each other. The joins happen in order, and the first stored throwable found is rethrown.
     * When that happens, the later threads are neither joined nor purged, and no outcome is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1_L2__S2_Test s = new L1_S2__S1__S1_L2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // writes. The single outcome is recorded with weight 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over indices 0 to size-1 and returns the allocation delta measured around that
     * loop. runWith adds this delta into out[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

    	public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

    	@Override
    	public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
    	    return b - a;
    	}

        private void evbelix_check_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread for actor2. It passes no result, because actor2
     * takes none.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

    	public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

    	@Override
    	public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
    	    return b - a;
    	}

        private void evbelix_check_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Counterpart of the actor1 resource thread for actor3, which writes into rs[c] at each index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

    	public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

    	@Override
    	public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
    	    return b - a;
    	}

        private void evbelix_check_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread for actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

    	public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

    	@Override
    	public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
    	    return b - a;
    	}

        private void evbelix_check_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Performs one trial run of a given size. The outcomes of each trial are recorded into the
     * counter passed from sanityCheck, so trial results are counted too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] out) {
            // out is added to rather than assigned, so repeated calls accumulate: out[0] gathers
            // bytes and out[1] gathers nanoseconds. With size 0 the arrays are empty and the
            // threads make no actor calls, so only setup and thread costs are measured.
            long startNanos = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1__S1_L2__S2_Test[] ss = new L1_S2__S1__S1_L2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            // Every index gets its own fresh test instance and result, so no state is shared
            // between indices.
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_L2__S2_Test s = new L1_S2__S1__S1_L2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's byte count is then not added and the
            // thread is not purged, and the method goes on to the next thread.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                out[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after every actor thread has been joined or its join
            // interrupted. All arbiter calls finish before any outcome is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endNanos = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // The end-to-end allocation delta covers array setup, arbitration and recording. It is
            // added on top of the per-thread deltas summed above.
            out[0] += endBytes - startBytes;
            out[1] += endNanos - startNanos;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // internalRun later reads config.strideSize and config.strideCount, so any change the
        // config makes while running this estimator decides the sizes of the arrays allocated
        // there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // Example: strideSize 4 and strideCount 3 give 12 instances, and each worker then makes 3
        // stride passes of 4 indices per round.
        int totalSize = strideSize * strideCount;

        L1_S2__S1__S1_L2__S2_Test[] ss = new L1_S2__S1__S1_L2__S2_Test[totalSize];
        IIII_Result[] es = new IIII_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2__S1__S1_L2__S2_Test();
            es[c] = new IIII_Result();
        }

        // Built with stopping false and 4 parties, one per worker started below. control.stopping
        // is reset so that replacements built by the workers also start as not stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // affinity binding is best-effort
            }
        }

        // All four workers get the same ss and es arrays. They split the arbitration work by role
        // index 0 to 3, not by array.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, es, null));
        threads.add(new EvbelixThread_actor2(ss, es, null));
        threads.add(new EvbelixThread_actor3(ss, es, null));
        threads.add(new EvbelixThread_actor4(ss, es, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // If config.time is zero or less, the stop flag is raised at once. Workers still check for
        // stopping only after finishing a full pass over all strides.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly. It reaches them when a worker builds the next
        // round's WorkerSync from control.stopping.
        control.stopping = true;

        // The threads are returned while still running. Each one returns its counter only after a
        // round whose WorkerSync reports stopping.
        return threads;
    }

    /**
     * Final consumption arbitrates and records this role's quarter without resetting anything,
     * because the caller returns right after it. Example with count 10: roles 0 to 3 take indices
     * [0,2), [2,5), [5,7) and [7,10), so the slices are contiguous and cover each index once. The
     * products are computed in int, so 4 * count must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> ctr, L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test dummy, int count, int role) {
        int startId = count * role / 4;
        int stopId  = count * (role + 1) / 4;
        for (int c = startId; c < stopId; c++) {
            L1_S2__S1__S1_L2__S2_Test s = ss[c];
            IIII_Result r = rs[c];
            s.arbiter(r);
            ctr.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, so each index is consumed by exactly one role per
     * round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> ctr, L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test dummy, int count, int role) {
        int startId = count * role / 4;
        int stopId  = count * (role + 1) / 4;
        for (int c = startId; c < stopId; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S1_L2__S2_Test s = ss[c];
            // arbiter runs before x1 and x2 are zeroed, so it evaluates the state this round left
            // behind.
            s.arbiter(r);
            // Only x1 and x2 of the test instance and r1 to r4 of the result are reset here,
            // before the next round reuses the same objects.
            s.x1 = 0;
            s.x2 = 0;
            ctr.record(r, 1);
            // The result fields are cleared only after record, so the counter sees this round's
            // values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for role 0. It runs actor1 across the shared arrays and binds to localAffinityMap[0]
     * when local affinity is on. It returns its own Counter once a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2__S2_Test ds;

        public EvbelixThread_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ds) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ds = ds;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int strideSize = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideSize;
            int strideCount = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            int totalSize = strideCount * strideSize;

            // Each worker fills a private counter, so recording needs no coordination between
            // workers.
            Counter<IIII_Result> ctr = new Counter<>();

            if (L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Reread on every round because a worker may have replaced workerSync at the end
                // of the previous round. The local copy keeps this round's checkpoints and
                // postUpdate on one object.
                WorkerSync ws = L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
                int sw = 0;
                // sw grows by 4 per stride, so with strideCount 3 every worker awaits checkpoints
                // 4, 8 and 12 in the same order.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    sw += 4;
                    ws.awaitCheckpoint(sw);
                }

                // Do we need to stop?
                if (ws.stopping) {
                    // Role index 0 selects the first quarter of the arrays for the final
                    // arbitration.
                    evbelix_ni_consume_final(ctr, ss, rs, ds, totalSize, 0);
                    return ctr;
                }

                // Consume the completed stride. Reinit the state and cleanup before checkpoint.
                evbelix_consume_reinit(ctr, ss, rs, ds, totalSize, 0);

                // Get ready for stride update.
                if (ws.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true builds the
                    // replacement, and it captures control.stopping at this moment. The other
                    // workers keep using ws until they loop.
                    L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker, including the one that installed the replacement, calls postUpdate
                // on the old object before rereading workerSync at the top of the loop.
                ws.postUpdate();
            }
        }

        /**
         * Covers indices start up to but excluding stop; the result at each index receives
         * actor1's writes.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_S2__S1__S1_L2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int anchor = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references so the finished thread object no longer keeps the shared
         * arrays reachable.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.ds = null;
        }
    }

    /**
     * Worker for role 1, bound to localAffinityMap[1]. Its stride calls actor2, which takes no
     * result, and its arbitration uses the second quarter of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2__S2_Test ds;

        public EvbelixThread_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ds) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ds = ds;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int strideSize = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideSize;
            int strideCount = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            int totalSize = strideCount * strideSize;

            Counter<IIII_Result> ctr = new Counter<>();

            if (L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync ws = L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
                int sw = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sw += 4;
                    ws.awaitCheckpoint(sw);
                }

                // Do we need to stop?
                if (ws.stopping) {
                    // Role index 1 selects the second quarter, for example [2,5) when totalSize is
                    // 10.
                    evbelix_ni_consume_final(ctr, ss, rs, ds, totalSize, 1);
                    return ctr;
                }

                // Consume the completed stride. Reinit the state and cleanup before checkpoint.
                evbelix_consume_reinit(ctr, ss, rs, ds, totalSize, 1);

                // Get ready for stride update.
                if (ws.tryStartUpdate()) {
                    // Same rule as for role 0: only the winner of tryStartUpdate installs the next
                    // WorkerSync.
                    L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * Calls actor2 on each index of the stride. Nothing is written to rs here.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.ds = null;
        }
    }

    /**
     * Worker for role 2, bound to localAffinityMap[2]. Its stride calls actor3, which writes into
     * the result at each index, and its arbitration uses the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2__S2_Test ds;

        public EvbelixThread_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ds) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ds = ds;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int strideSize = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideSize;
            int strideCount = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            int totalSize = strideCount * strideSize;

            Counter<IIII_Result> ctr = new Counter<>();

            if (L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync ws = L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
                int sw = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sw += 4;
                    ws.awaitCheckpoint(sw);
                }

                // Do we need to stop?
                if (ws.stopping) {
                    // Role index 2 selects the third quarter, for example [5,7) when totalSize is
                    // 10.
                    evbelix_ni_consume_final(ctr, ss, rs, ds, totalSize, 2);
                    return ctr;
                }

                // Consume the completed stride. Reinit the state and cleanup before checkpoint.
                evbelix_consume_reinit(ctr, ss, rs, ds, totalSize, 2);

                // Get ready for stride update.
                if (ws.tryStartUpdate()) {
                    L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * Covers indices start up to but excluding stop; actor3 writes into the matching rs entry.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_S2__S1__S1_L2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int anchor = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.ds = null;
        }
    }

    /**
     * Worker for role 3, bound to localAffinityMap[3]. Its stride calls actor4, which takes no
     * result, and its arbitration uses the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1_L2__S2_Test ds;

        public EvbelixThread_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ds) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.ds = ds;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int strideSize = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideSize;
            int strideCount = L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            int totalSize = strideCount * strideSize;

            Counter<IIII_Result> ctr = new Counter<>();

            if (L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync ws = L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
                int sw = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    sw += 4;
                    ws.awaitCheckpoint(sw);
                }

                // Do we need to stop?
                if (ws.stopping) {
                    // Role index 3 takes the last slice up to totalSize, for example [7,10) when
                    // totalSize is 10.
                    evbelix_ni_consume_final(ctr, ss, rs, ds, totalSize, 3);
                    return ctr;
                }

                // Consume the completed stride. Reinit the state and cleanup before checkpoint.
                evbelix_consume_reinit(ctr, ss, rs, ds, totalSize, 3);

                // Get ready for stride update.
                if (ws.tryStartUpdate()) {
                    L1_S2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * Calls actor4 on each index of the stride. Like actor2 it touches only the test
         * instances.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the references after the thread is done, matching the other workers.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.ds = null;
        }
    }
}
