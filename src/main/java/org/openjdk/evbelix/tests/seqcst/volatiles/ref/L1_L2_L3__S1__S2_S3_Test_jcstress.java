/*
 * Drives a three-actor concurrency test over L1_L2_L3__S1__S2_S3_Test state objects and counts the
 * outcomes as LLLLLL_Result values. sanityCheck first runs each actor once on a single state. It
 * then gives TestResourceEstimator to config.adjustStrideCount, and the estimator times batches of
 * states and measures their allocation. internalRun allocates strideSize * strideCount state and
 * result pairs that all three worker threads share. Each worker runs its actor over every index in
 * strides and meets the others at WorkerSync checkpoints; it then arbitrates and records only its
 * own third of the indices. The volatile workerSync is replaced each round, and control.stopping,
 * raised after config.time milliseconds, ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

public final class L1_L2_L3__S1__S2_S3_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLLLL_Result> {
    /**
     * Each worker reads this once per round, and the worker that wins tryStartUpdate replaces it,
     * so the next round starts on a fresh barrier. It is volatile so the other workers see the
     * replacement.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2_L3__S1__S2_S3_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state for the API check and passes it the shared result
     * object.
     */
    static private class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s;
        org.openjdk.evbelix.infra.results.LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s, org.openjdk.evbelix.infra.results.LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the state and result are no longer reachable through this thread
         * object.
         */
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Unlike actor1, actor2 is called without the result object.
     */
    static private class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s;
        org.openjdk.evbelix.infra.results.LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s, org.openjdk.evbelix.infra.results.LLLLLL_Result r) {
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
     * Runs actor3 once on the shared state, also without the result object.
     */
    static private class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s;
        org.openjdk.evbelix.infra.results.LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s, org.openjdk.evbelix.infra.results.LLLLLL_Result r) {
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
     * Runs the three actors concurrently, once each, on one state and one result, then runs the
     * arbiter and records that single outcome with count 1. The threads are joined in actor order,
     * so an exception from actor1 is thrown before actor2 and actor3 are joined.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test();
        org.openjdk.evbelix.infra.results.LLLLLL_Result r = new org.openjdk.evbelix.infra.results.LLLLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor1.join();
        // throwable() holds what the worker's internalRun threw, and rethrowing it makes
        // sanityCheck fail with the actor's own exception.
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        // The arbiter runs only after all three joins, so it reads the state after every actor's
        // writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size states and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop as its long result.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Samples are taken just around the loop, so the setup done before start is outside
            // the measured difference.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int k) {
            for (int i = 0; i < k; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, calling actor2 on each of the first size states.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int k) {
            for (int i = 0; i < k; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement again, calling actor3 on each of the first size states.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, int k) {
            for (int i = 0; i < k; i++) {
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
     * Measures one batch of k fresh state and result pairs run end to end, adding bytes to cnt[0]
     * and nanoseconds to cnt[1]. The outcomes it produces are recorded into the counter handed in
     * by the sanity check.
     */
    static private class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnt is added to, not overwritten, so repeated calls sum up. For example, k = 1000 builds
         * 1000 pairs, runs each actor over all 1000 on its own thread, then arbitrates and records
         * 1000 outcomes.
         */
        @Override
        public void runWith(int k, long[] cnt) {
            long startTime = System.nanoTime();
            // The start samples come before the arrays are allocated, so the final cnt[0]
            // difference covers the arrays, the objects, the threads and the arbiter pass.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss = new L1_L2_L3__S1__S2_S3_Test[k];
            org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLLLL_Result[k];

            for (int i = 0; i < k; i++) {
                L1_L2_L3__S1__S2_S3_Test s = new L1_L2_L3__S1__S2_S3_Test();
                org.openjdk.evbelix.infra.results.LLLLLL_Result r = new org.openjdk.evbelix.infra.results.LLLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, k);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, k);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, k);
            actor1.start();
            actor2.start();
            actor3.start();
            try {
                actor1.join();
                // Each actor thread's own allocation difference is added on top of the whole-batch
                // difference that is added at the end.
                cnt[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ie) { /* pass */ }
            try {
                actor2.join();
                cnt[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ie) { /* pass */ }
            try {
                actor3.join();
                cnt[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ie) { /* pass */ }
            
            // Arbitration runs after all the joins, in one pass. A second pass then records every
            // result with count 1.
            for (int i = 0; i < k; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < k; i++) {
                counter.record(rs[i], 1);
            }
            
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            cnt[0] += (endAlloc - startAlloc);
            // cnt[1] gets the wall-clock nanoseconds of the whole batch, from array allocation
            // through recording.
            cnt[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator's runWith records into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays and starts the three workers, then sleeps config.time milliseconds
     * and raises control.stopping. It returns the started threads.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result>> internalRun() {
        // Every worker walks all strideLimit indices. For example, strideSize 4 and strideCount 3
        // give 12 pairs, covered as strides [0,4), [4,8) and [8,12).
        int strideLimit = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[strideLimit];
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLLLL_Result[strideLimit];
        for (int i = 0; i < strideLimit; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.LLLLLL_Result();
        }
        // The first barrier is built for 3 workers with stopping false. control.stopping is reset
        // so that barriers built from it later also start false.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Exceptions from tryBind are swallowed, so the run goes ahead unbound. Each worker later
        // binds to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result>>(3);
        // Each worker gets null as its test argument and works only from the shared ss and rs.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread t : list) {
            t.start();
        }

        // The first barrier has stopping false, and the next one is built only after that round's
        // consume step. So even with config.time at zero or below, every worker runs at least two
        // rounds.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only when one of them builds the next WorkerSync, so the round in
        // progress always finishes before stopping takes effect.
        control.stopping = true;

        return list;
    }
    /**
     * Arbitrates and records this thread's third of the last round's results, without clearing any
     * fields. Integer division makes the three slices cover [0, strideLimit) exactly once:
     * strideLimit 10 gives [0,3), [3,6) and [6,10) for tidx 0, 1 and 2.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test ___unused, int strideLimit, int tidx) {
        int absoluteTidx = tidx;
        int start = (absoluteTidx * strideLimit) / 3;
        int end = ((absoluteTidx + 1) * strideLimit) / 3;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.LLLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Worker for actor1. It is an inner class because it reads the runner's config, workerSync and
     * control. The Counter returned from internalRun holds the outcomes of slice 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test;
        public EvbelixThread_actor1(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();            
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> evbelix_iteration_actor1() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result>();

            // Binds to localAffinityMap[0]. The other workers use entries 1 and 2.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stopping check in this round
                // use the same barrier, even after another worker replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncCounter = 0;
                // Runs actor1 on every index one stride at a time and waits after each stride.
                // With 3 strides the checkpoint targets are 3, 6 and 9, growing by the worker
                // count passed to WorkerSync.
                for (int a = 0; a < strideLimit; a += strideSize) {
                    evbelix_stride_actor1(a, a + strideSize);
                    syncCounter += 3;
                    sync.awaitCheckpoint(syncCounter);
                }

                // Checked only after the full pass, so the final round's results go to
                // evbelix_ni_consume_final below instead of being reset.
                if (sync.stopping) {
                    break;
                }

                // Arbitrates, records and clears slice 0 while the other workers do slices 1 and
                // 2, so each index is consumed once per round.
                evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 0);

                // Only the winner of tryStartUpdate publishes the next barrier, carrying the
                // current control.stopping. All three workers then call postUpdate on the old
                // barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Stopping: consume this thread's share of the final results.
            evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices from up to to, passing each state its own result object. The
         * arrays are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLLLL_Result r = rs[c];
                // Touch the result object before running the actor.
                int x = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2. It binds to localAffinityMap[1] and consumes slice 1 of the results each
     * round.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test;
        public EvbelixThread_actor2(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();            
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> evbelix_iteration_actor2() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncCounter = 0;
                for (int a = 0; a < strideLimit; a += strideSize) {
                    evbelix_stride_actor2(a, a + strideSize);
                    syncCounter += 3;
                    sync.awaitCheckpoint(syncCounter);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Stopping: consume this thread's share of the final results.
            evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so only the states are walked.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss = this.ss;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s = ss[c];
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
     * Worker for actor3. It binds to localAffinityMap[2] and consumes slice 2, the last third,
     * which ends at strideLimit.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test;
        public EvbelixThread_actor3(L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();            
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> evbelix_iteration_actor3() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncCounter = 0;
                for (int a = 0; a < strideLimit; a += strideSize) {
                    evbelix_stride_actor3(a, a + strideSize);
                    syncCounter += 3;
                    sync.awaitCheckpoint(syncCounter);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Stopping: consume this thread's share of the final results.
            evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 2);
            return counter;
        }

        /**
         * actor3 takes no result either, so only the states are walked.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss = this.ss;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s = ss[c];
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
     * Per-round counterpart of evbelix_ni_consume_final over the same slice. It also resets each
     * state and result to nulls so the next round starts from them.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.LLLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test ___unused, int strideLimit, int tidx) {
        int absoluteTidx = tidx;
        int start = (absoluteTidx * strideLimit) / 3;
        int end = ((absoluteTidx + 1) * strideLimit) / 3;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.LLLLLL_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_L3__S1__S2_S3_Test s = ss[c];
            // The arbiter has to read x1, x2 and x3 before they are cleared, or it would record
            // nulls for r4 to r6.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            // Recorded while r still holds all six values. The r fields are cleared only
            // afterwards.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

}
