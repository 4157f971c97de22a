/*
 * Runs a stress test in which four actor threads repeatedly call actor1 and actor2 (which write
 * into an LLLL_Result) and actor3 and actor4 (which take no result) on shared test instances.
 * Afterwards arbiter fills in each result, and a Counter tallies how often each outcome appears.
 * sanityCheck first runs every actor once on one instance, then times a small batch through
 * TestResourceEstimator so the config can adjust its stride count. internalRun builds stride =
 * strideSize * strideCount instances, starts the four CounterThread workers, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks the whole array in
 * strideSize chunks, meeting the others at WorkerSync checkpoints, and after each round scores and
 * resets its own quarter of the array until that round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Results are typed as LLLL_Result. The four measured worker classes further down are inner,
 * non-static classes because they read config, control and workerSync from this runner.
 */
public final class L1_S1__S1_L1__S2__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Volatile because a worker replaces it at the end of each round, and every worker reads it
     * again at the start of the next round. internalRun sets the first instance before any worker
     * is started.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The one-instance API check runs before the resource check. Any throwable rethrown by the
     * first ends this method before the second begins.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check wrapper that calls actor1 once on the shared instance s with result r. t is stored
     * only to be cleared in purge, and evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor1(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s,
                org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same wrapper for actor2, which also receives r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor2(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s,
                org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Wrapper for actor3, which takes no result, so r is held here only to be released in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor3(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s,
                org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Wrapper for actor4, built the same way as the actor3 wrapper.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor4(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s,
                org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one fresh result, then arbiter,
     * and records that single outcome once. An exception from any actor therefore surfaces before
     * the timed runs start.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can run at the same time on the
        // shared s and r.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4, and the first stored throwable found in that order
        // is rethrown. Once one is rethrown, the later threads are neither joined nor purged.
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
        // arbiter runs only after all four joins have returned, so it works on the values every
        // actor has left in s and r.
        s.arbiter(r);

        // This outcome goes into the same counter that the resource check fills next.
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first size instances and returns the bytes
     * this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Allocation is sampled right before and right after the loop, so thread start-up is
            // left out of the returned delta. For example, 1200 bytes before and 1500 after
            // returns 300.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        /**
         * Clears the arrays once the estimator has read result(); size stays set.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor2 counterpart of the thread above, passing rs[i] into each call.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 counterpart. rs is carried, but its loop calls the no-argument actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor4 counterpart, with the same shape as the actor3 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith builds size fresh instances, runs
     * all four actors over them on separate threads, scores them, then adds bytes to results[0]
     * and nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] results) {
            // The start time and allocation mark are taken before the arrays are built, so both
            // totals include allocating the size instances and results.
            long start = System.nanoTime();
            long allocated = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // Each thread receives the same two arrays and the same size, so every instance is
            // touched by all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is wrapped on its own. If one is interrupted, its allocation count is not
            // added and its purge is skipped, but the remaining threads are still joined.
            try {
                t1.join();
                // results[0] first receives the per-thread allocation deltas. The main thread's
                // own delta is added at the end, so results[0] holds both.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // arbiter runs for every instance only after all four threads have been joined or
            // interrupted, and every arbiter call finishes before any result is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // Example: with an allocation mark of 10000 before and 14000 after, and thread deltas
            // of 500 each, results[0] grows by 2000 + 4000 = 6000. results[1] grows by the elapsed
            // nanoseconds.
            long end = System.nanoTime();
            long afterAllocated = AllocProfileSupport.getAllocatedBytes();
            results[0] += afterAllocated - allocated;
            results[1] += end - start;
        }
    }

    /**
     * The estimator records into the caller's counter, so outcomes from these trial batches are
     * counted too.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one measured run and returns the started workers without joining them. It returns
     * right after raising control.stopping once the sleep ends.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // All workers size their loops from this same product. For example, strideSize 100 and
        // strideCount 4 give 400 instances, walked in four chunks of 100.
        int stride = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[stride];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // The first sync is created with stopping false and four parties before any worker starts,
        // because each worker reads workerSync as the first step of a round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset to false here, so any sync a worker builds before the sleep ends carries false.
        control.stopping = false;

        // A failure to bind is ignored, and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new java.util.ArrayList<>(4);
        // Every worker gets null for t and the same shared arrays, and runs its actor over every
        // index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> t : threads) {
            t.start();
        }
        // With a time of 0 or less there is no sleep and stopping is raised at once. The first
        // round still runs under the initial sync carrying false, so workers end only after a
        // later round whose sync was built after the flag was set.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag in their loop. It reaches them through the next
        // WorkerSync, built by the worker that wins tryStartUpdate.
        control.stopping = true;
        return threads;
    }

    /**
     * Final scoring of one quarter of the array, chosen by style 0 to 3. It runs arbiter on each
     * instance and records the result without resetting anything, since no further round follows.
     * t is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t, int stride, int style) {
        // Multiplying before dividing makes each quarter end exactly where the next begins, so the
        // four quarters cover 0 to stride once even when stride is not a multiple of 4. For stride
        // 50 the bounds are 0, 12, 25, 37 and 50.
        int st = style * stride / 4;
        int end = (style+1) * stride / 4;
        for (int index = st; index < end; index++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
            ss[index].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Per-round scoring of one quarter, using the same bounds as evbelix_ni_consume_final. It also
     * resets state so the next round starts from null references in both the instance and the
     * result.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t, int stride, int style) {
        int st = style * stride / 4;
        int end = (style+1) * stride / 4;
        for (int index = st; index < end; index++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test lt = ss[index];
            // arbiter must run before x1 and x2 are cleared, since it works on the instance as the
            // actors left it.
            lt.arbiter(r);
            lt.x1 = null;
            lt.x2 = null;
            // record is called before r1 to r4 are nulled, so the counted result still carries
            // this round's values.
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and scoring quarter 0. The other three workers
     * follow the same round structure, each with its own actor, slot and quarter.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            // stride and interval are read again from config here. They must match the array
            // length built in internalRun, or the chunk loop indexes past the arrays.
            int stride = config.strideSize * config.strideCount;
            int interval = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            // The binding is made on this worker thread itself, before its first round.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so all checkpoints and the stop check of a round use the
                // same sync, even if another worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Example: stride 400 and interval 100 run chunks [0,100), [100,200), [200,300)
                // and [300,400), and await checkpoints 4, 8, 12 and 16.
                for (int base = 0; base < stride; base += interval) {
                    evbelix_stride_actor1(base, base + interval);
                    // Steps by 4, the party count given to WorkerSync, once per finished chunk.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision is taken from this round's sync, not from control.stopping
                // directly.
                if (sync.stopping) {
                    // each actor consumes its own quarter of the results
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 0);
                    return cnt;
                }

                // Otherwise this quarter is scored and reset so the next round reuses the same
                // instances and results.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 0);

                // the thread that wins the update publishes the next sync
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping as it stands at this moment, so raising
                    // the flag takes effect for a round after this one.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, winner or not, after the possible replacement.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices base up to max - 1 of the shared arrays, each index with its own
         * instance and result.
         */
        private void evbelix_stride_actor1(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = ss[index];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears all three references, so this worker cannot run its loop again afterwards.
         */
        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

    /**
     * actor2 worker: the same loop as the actor1 worker, with affinity slot 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int interval = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += interval) {
                    evbelix_stride_actor2(base, base + interval);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // each actor consumes its own quarter of the results
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, stride, 1);

                // the thread that wins the update publishes the next sync
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on [base, max), passing each index's own result.
         */
        private void evbelix_stride_actor2(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = ss[index];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

    /**
     * actor3 worker with slot 2 and quarter 2. Its chunk loop never reads rs, since actor3 takes
     * no result, yet it still scores and resets quarter 2 of the results.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int interval = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += interval) {
                    evbelix_stride_actor3(base, base + interval);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // each actor consumes its own quarter of the results
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, stride, 2);

                // the thread that wins the update publishes the next sync
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Only the instance is fetched for each index.
         */
        private void evbelix_stride_actor3(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = ss[index];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

    /**
     * actor4 worker with slot 3 and quarter 3, built like the actor3 worker.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int interval = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < stride; base += interval) {
                    evbelix_stride_actor4(base, base + interval);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // each actor consumes its own quarter of the results
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 3);
                    return cnt;
                }

                // Quarter 3 ends at stride itself; for stride 50 it covers indices 37 to 49.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 3);

                // the thread that wins the update publishes the next sync
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on [base, max) without touching rs.
         */
        private void evbelix_stride_actor4(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test[] ss  = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1_L1__S2__S2_Test s = ss[index];
                s.actor4();
            }
        }

        /**
         * Clears references as the other workers do.
         */
        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }

}
