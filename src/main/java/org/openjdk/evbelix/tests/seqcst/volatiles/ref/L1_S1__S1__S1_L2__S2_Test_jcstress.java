/*
 * Stress-runs four actor methods of L1_S1__S1__S1_L2__S2_Test at the same time and tallies the
 * LLLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on its own
 * thread against one shared instance, then gives the config a TestResourceEstimator that times and
 * sizes batches. internalRun allocates one test and one result per slot, starts four
 * CounterThreads and, after the configured time, raises control.stopping. Each worker sweeps every
 * slot in strides and meets the others at checkpoints of the shared volatile WorkerSync. After a
 * sweep, each worker arbiters, records and clears its own quarter of the slots, while one worker
 * installs a fresh WorkerSync for the next sweep.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * The config and control used below are not declared here, so they come from the Runner side.
 * Every Counter in this runner records LLLL_Result values.
 */
public final class L1_S1__S1__S1_L2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four workers and replaced between sweeps. It is volatile so that each worker,
     * which rereads it at the top of its loop, sees the instance the winning updater stored. It
     * stays null until internalRun assigns it.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails the test before
     * any batch sizing or timing starts.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Wraps a single actor1 call so that it can run on its own thread. purge drops the references
     * once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, LLLL_Result r) {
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
     * Same pattern as the actor1 wrapper, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, LLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S1_L2__S2_Test t;
        L1_S1__S1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_L2__S2_Test t, L1_S1__S1__S1_L2__S2_Test s, LLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Creates one test and one result, runs all four actors on separate threads at once, then
     * joins them in order. The first throwable seen in join order, starting with actor1, is
     * rethrown, and any later threads are left unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        L1_S1__S1__S1_L2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1__S1_L2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t0,t1,t2,t3;
        t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        t1 = new EvbelixThread_APICheck_actor2(null, s, r);
        t2 = new EvbelixThread_APICheck_actor3(null, s, r);
        t3 = new EvbelixThread_APICheck_actor4(null, s, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        t0.join();
        if (t0.throwable() != null) throw t0.throwable();
        t0.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // arbiter runs only after all four joins, so it sees the finished actors. The single
        // outcome is recorded with count 1.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots for the resource estimate. It returns the allocation
     * delta that AllocProfileSupport reports around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The measurement brackets only the actor loop, so thread start-up falls outside it.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i=0; i<size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * actor2 takes no result, so rs is never indexed here.
         */
        private void evbelix_check_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i=0; i<size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i=0; i<size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i=0; i<size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Lets the config probe how much time and allocation a batch of n slots costs. Every outcome
     * it produces is also recorded into the sanity counter cnt.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLL_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds into out rather than overwriting it: out[0] gains allocated bytes and out[1] gains
         * elapsed nanoseconds, so repeated calls sum up.
         */
        @Override
        public void runWith(int n, long[] out) {
            long t_start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S1_L2__S2_Test[] ss = new L1_S1__S1__S1_L2__S2_Test[n];
            LLLL_Result[] rs = new LLLL_Result[n];
            for (int i = 0; i < n; i++) {
                L1_S1__S1__S1_L2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1__S1_L2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // Unlike the main run, these four threads share no WorkerSync, so each one sweeps all
            // n slots at its own pace.
            LongThread t0,t1,t2,t3;
                t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
                t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
                t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
                t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
                t0.start();
                t1.start();
                t2.start();
                t3.start();
                // An interrupted join skips that thread's result and purge, but the code still
                // moves on to the next thread.
                try {
                    t0.join();
                    out[0] += t0.result();
                    t0.purge();
                } catch (InterruptedException e) { /* do nothing */ }
                try {
                    t1.join();
                    out[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException e) { /* do nothing */ }
                try {
                    t2.join();
                    out[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException e) { /* do nothing */ }
                try {
                    t3.join();
                    out[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException e) { /* do nothing */ }
            // Arbitration and recording wait until every thread has been joined. They are done in
            // two separate passes over all n slots.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < n; i++) {
                cnt.record(rs[i], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // This second delta covers the whole call, including array setup, arbitration and
            // recording. It is added on top of the per-thread deltas added above.
            out[0] += stopAlloc - startAlloc;
            out[1] += stopTime - t_start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        // cnt is passed through the estimator, so every outcome seen while sizing batches still
        // lands in the sanity counter.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // n is the total slot count that every worker sweeps each round. For example, strideSize
        // 10 and strideCount 5 give 50 slots, and the workers later tally the ranges [0,12),
        // [12,25), [25,37) and [37,50).
        int n = config.strideSize * config.strideCount;
        L1_S1__S1__S1_L2__S2_Test[] ss = new L1_S1__S1__S1_L2__S2_Test[n];
        LLLL_Result[] rs = new LLLL_Result[n];
        for (int i = 0; i < n; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1__S1_L2__S2_Test();
            rs[i] = new LLLL_Result();
        }
        // A fresh WorkerSync is built before any worker starts, so each worker's first read of the
        // field sees it. The 4 matches the number of workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the start, so any WorkerSync built during the run copies false until the
        // sleep ends.
        control.stopping = false;
        // A failure to bind here is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Order matters: index k holds the thread for actor k+1, which binds to
        // localAffinityMap[k] and tallies quarter k of the slots.
        ArrayList<CounterThread<LLLL_Result>> r = new ArrayList<>(4);
        {
                r.add(new EvbelixThread_actor1(ss, rs, null));
                r.add(new EvbelixThread_actor2(ss, rs, null));
                r.add(new EvbelixThread_actor3(ss, rs, null));
                r.add(new EvbelixThread_actor4(ss, rs, null));
        }
        for (CounterThread<LLLL_Result> t : r) {
            t.start();
        }
        // With a time of 0 or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* do nothing */ }
        }
        // Raised while the workers may still be running. It reaches them only through the next
        // WorkerSync built from control.stopping, and the threads are returned unjoined.
        control.stopping = true;
        return r;
    }

    /**
     * Final tally for worker i: each slot in its quarter is arbitered and recorded, with no
     * clearing, since no sweep follows. Integer division splits n with no gap or overlap; for n =
     * 10 the worker ranges are [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s, int n, int i) {
        int init = i * n / 4;
        int link = (i + 1) * n / 4;
        for (int j = init; j < link; j++) {
            LLLL_Result r = rs[j];
            ss[j].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Per-round tally for worker i over the same quarter as the final tally. Afterwards it resets
     * the test's x1 and x2 and the result's r1 to r4 to null, so the next sweep starts from that
     * state. The clearing comes after cnt.record has been called with r.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s, int n, int i) {
        int init = i * n / 4;
        int link = (i + 1) * n / 4;
        for (int j = init; j < link; j++) {
            LLLL_Result r = rs[j];
            L1_S1__S1__S1_L2__S2_Test test = ss[j];
            test.arbiter(r);
            test.x1 = null;
            test.x2 = null;
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

/**
 * Worker for actor1. It is non-static so it can read and replace the enclosing runner's
 * workerSync. It sweeps all slots each round but tallies only quarter 0.
 */
public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

    L1_S1__S1__S1_L2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1__S1__S1_L2__S2_Test s;

    public EvbelixThread_actor1(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public Counter<LLLL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor1() {
        int cs = config.strideSize * config.strideCount;
        // This int ss shadows the array field ss, which is why the consume calls below pass
        // this.ss.
        int ss = config.strideSize;
        Counter<LLLL_Result> cnt = new Counter<>();

            // Pins this worker using the entry localAffinityMap[0].
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
        while (true) {
            // Read once per round into a local, so the sweep, the stopping check and postUpdate
            // all use the same instance even if another worker swaps the field.
            WorkerSync workerSync = L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int j = 0;
            // After each stride the checkpoint value rises by 4, one per worker. With strideCount
            // 3 it takes the values 4, 8 and 12 within a round, then restarts from 0 in the next
            // round.
            for (int c = 0; c < cs; c += ss) {
                evbelix_stride_actor1(c, c + ss);
                j += 4;
                workerSync.awaitCheckpoint(j);
            }
            // Checked only after a full sweep, so a round that has begun always runs all of its
            // strides before exiting. The flag reflects control.stopping as it stood when this
            // WorkerSync was built, or false for the first one.
            if (workerSync.stopping) {
                break;
            }
            // Only quarter 0 is tallied here, and the other three workers handle theirs, so each
            // slot is counted once per round.
            evbelix_consume_reinit(cnt, this.ss, rs, null, cs, 0);
            // Only the worker that wins tryStartUpdate installs the next WorkerSync, seeding it
            // from control.stopping.
            if (workerSync.tryStartUpdate()) {
                L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Every worker calls this, winner or not, after its tally and before rereading
            // workerSync at the top of the loop.
            workerSync.postUpdate();
        }
    // Runs once the loop breaks. The last round's results are tallied without clearing, and the
    // Counter is returned from internalRun.
    evbelix_ni_consume_final(cnt, this.ss, rs, null, cs, 0);
        return cnt;
    }

    /**
     * Calls actor1 with each slot's own result over the half-open range from c to ce.
     */
    private void evbelix_stride_actor1(int c, int ce) {
        L1_S1__S1__S1_L2__S2_Test[] tests = this.ss;
        LLLL_Result[] r = this.rs;

        for (int c1 = c; c1 < ce; c1++) {
            L1_S1__S1__S1_L2__S2_Test s = tests[c1];
            LLLL_Result r1 = r[c1];
            int trap = r1.evbelix_trap;
            s.actor1(r1);
            }
        }


    /**
     * Drops this thread's references to the shared arrays.
     */
    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
}

/**
 * Same loop as the actor1 worker, but it uses affinity entry 1 and tallies quarter 1 of the slots.
 */
public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

    L1_S1__S1__S1_L2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1__S1__S1_L2__S2_Test s;

    public EvbelixThread_actor2(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public Counter<LLLL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor2() {
        int cs = config.strideSize * config.strideCount;
        int ss = config.strideSize;
        Counter<LLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
        while (true) {
            WorkerSync workerSync = L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int j = 0;
            for (int c = 0; c < cs; c += ss) {
                evbelix_stride_actor2(c, c + ss);
                j += 4;
                workerSync.awaitCheckpoint(j);
            }
            if (workerSync.stopping) {
                break;
            }
            evbelix_consume_reinit(cnt, this.ss, rs, null, cs, 1);
            if (workerSync.tryStartUpdate()) {
                L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    evbelix_ni_consume_final(cnt, this.ss, rs, null, cs, 1);
        return cnt;
    }

    /**
     * actor2 takes no result, so this stride touches only the test objects.
     */
    private void evbelix_stride_actor2(int c, int ce) {
        L1_S1__S1__S1_L2__S2_Test[] tests = this.ss;
        LLLL_Result[] r = this.rs;

        for (int c1 = c; c1 < ce; c1++) {
            tests[c1].actor2();
            }
        }


    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
}

/**
 * Mirror of the actor1 worker, using affinity entry 2 and tallying quarter 2. actor3 is handed
 * each slot's result.
 */
public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

    L1_S1__S1__S1_L2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1__S1__S1_L2__S2_Test s;

    public EvbelixThread_actor3(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public Counter<LLLL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor3() {
        int cs = config.strideSize * config.strideCount;
        int ss = config.strideSize;
        Counter<LLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
        while (true) {
            WorkerSync workerSync = L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int j = 0;
            for (int c = 0; c < cs; c += ss) {
                evbelix_stride_actor3(c, c + ss);
                j += 4;
                workerSync.awaitCheckpoint(j);
            }
            if (workerSync.stopping) {
                break;
            }
            // Each worker passes its own index, here 2, so the four tallies cover disjoint
            // quarters.
            evbelix_consume_reinit(cnt, this.ss, rs, null, cs, 2);
            if (workerSync.tryStartUpdate()) {
                L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    evbelix_ni_consume_final(cnt, this.ss, rs, null, cs, 2);
        return cnt;
    }

    private void evbelix_stride_actor3(int c, int ce) {
        L1_S1__S1__S1_L2__S2_Test[] tests = this.ss;
        LLLL_Result[] r = this.rs;

        for (int c1 = c; c1 < ce; c1++) {
            L1_S1__S1__S1_L2__S2_Test s = tests[c1];
            LLLL_Result r1 = r[c1];
            int trap = r1.evbelix_trap;
            s.actor3(r1);
            }
        }


    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
}

/**
 * Worker for actor4, using affinity entry 3 and tallying the last quarter. That quarter ends at n,
 * because (3+1)*n/4 equals n.
 */
public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

    L1_S1__S1__S1_L2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1__S1__S1_L2__S2_Test s;

    public EvbelixThread_actor4(L1_S1__S1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S1_L2__S2_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    public Counter<LLLL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor4() {
        int cs = config.strideSize * config.strideCount;
        int ss = config.strideSize;
        Counter<LLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
        while (true) {
            WorkerSync workerSync = L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int j = 0;
            for (int c = 0; c < cs; c += ss) {
                evbelix_stride_actor4(c, c + ss);
                j += 4;
                workerSync.awaitCheckpoint(j);
            }
            if (workerSync.stopping) {
                break;
            }
            evbelix_consume_reinit(cnt, this.ss, rs, null, cs, 3);
            if (workerSync.tryStartUpdate()) {
                L1_S1__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    evbelix_ni_consume_final(cnt, this.ss, rs, null, cs, 3);
        return cnt;
    }

    /**
     * Like the actor2 stride, this touches only the test objects, since actor4 takes no result.
     */
    private void evbelix_stride_actor4(int c, int ce) {
        L1_S1__S1__S1_L2__S2_Test[] tests = this.ss;
        LLLL_Result[] r = this.rs;

        for (int c1 = c; c1 < ce; c1++) {
            tests[c1].actor4();
            }
        }


    /**
     * Releases the arrays once the thread is done with them.
     */
    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
}

}
