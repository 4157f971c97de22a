/*
 * Runs the L1_L2__S1__S2__S2_S2_Test actors concurrently on four threads, collects one IIII_Result
 * per test instance and counts the outcomes. sanityCheck first runs each actor once on a single
 * instance. It then has the config size the stride count through TestResourceEstimator, which
 * times the actors and measures their allocation over arrays of fresh instances. internalRun
 * builds strideSize * strideCount instances, starts the four EvbelixThread_actorN workers and lets
 * them run for config.time milliseconds. The workers share the volatile workerSync: in each round
 * every worker runs its actor over the whole array stride by stride, then judges and records its
 * own quarter of the results. A round that starts after control.stopping is set ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * Runner's type argument fixes IIII_Result as the outcome type that every Counter in this class
 * records.
 */
public final class L1_L2__S1__S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Volatile because any of the four workers may publish a replacement between rounds, and each
     * of the others reads it again at the start of its next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public L1_L2__S1__S2__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call in a VoidThread for the API check; VoidThread reports a failure
     * through throwable() instead of throwing it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that receives the result object; the other three actors
            // take no argument.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the join lets the test instance and result be
            // collected while the caller goes on.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but it calls actor2 and never reads its r field.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same shape as the actor1 wrapper, calling actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs each of the four actors exactly once, all on the same fresh instance and result, then
     * judges and records that single outcome.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        // The first constructor argument is null, so t inside these wrappers stays unset; only s
        // and r are used.
        org.openjdk.evbelix.infra.runners.VoidThread EvbelixThread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread EvbelixThread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread EvbelixThread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread EvbelixThread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four threads start before any is joined, so the actors can overlap on the shared
        // instance.
        EvbelixThread_actor1.start();
        EvbelixThread_actor2.start();
        EvbelixThread_actor3.start();
        EvbelixThread_actor4.start();
        // Joins happen in actor order; a failure in an earlier actor is rethrown before the later
        // threads are joined or purged.
        EvbelixThread_actor1.join();
        if (EvbelixThread_actor1.throwable() != null) {
            throw EvbelixThread_actor1.throwable();
        }

        EvbelixThread_actor1.purge();
        EvbelixThread_actor2.join();
        if (EvbelixThread_actor2.throwable() != null) {
            throw EvbelixThread_actor2.throwable();
        }

        EvbelixThread_actor2.purge();
        EvbelixThread_actor3.join();
        if (EvbelixThread_actor3.throwable() != null) {
            throw EvbelixThread_actor3.throwable();
        }

        EvbelixThread_actor3.purge();
        EvbelixThread_actor4.join();
        if (EvbelixThread_actor4.throwable() != null) {
            throw EvbelixThread_actor4.throwable();
        }

        EvbelixThread_actor4.purge();
        // arbiter runs only after all four joins, so it reads the instance after every actor has
        // finished.
        t.arbiter(r);
        // Records the one outcome with a count of 1.
        counter.record(r, 1L);

    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the bytes allocated
     * while it did so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read just before and just after the loop, so the returned
            // difference covers only the actor calls, not the thread setup.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int i) {
            // Only indices 0 to i - 1 are visited; i is the size given to the constructor, which
            // runWith sets to the array length.
            for (int c = 0; c < i; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is left as it is; only the array references are dropped.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        /**
         * Each index gets one actor2 call, in ascending order.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int i) {
            for (int c = 0; c < i; c++) {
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
     * Same as the actor1 resource thread, but calls actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        /**
         * Each index gets one actor3 call, in ascending order.
         */
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int i) {
            for (int c = 0; c < i; c++) {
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
     * Same as the actor1 resource thread, but calls actor4 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        /**
         * Each index gets one actor4 call, in ascending order.
         */
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int i) {
            for (int c = 0; c < i; c++) {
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
     * Does one sizing trial for config.adjustStrideCount, and every outcome it produces is also
     * recorded in the counter passed to the constructor.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int i, long[] bins) {
            // The clock and allocation readings are taken before the arrays are built, so the
            // totals include creating the instances as well as running them.
            long startTime = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[i];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[i];
            // Each index gets its own fresh instance and result, so no actor call ever sees state
            // left over from an earlier index.
            for (int c = 0; c < i; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r;
                ss[c] = t;
            }
            // All four threads share the same two arrays; each one walks every index, so every
            // instance is touched by all four actors.
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, i);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, i);
            // All four start before any join, so the actors run over the arrays at the same time.
            EvbelixThread_actor1.start();
            EvbelixThread_actor2.start();
            EvbelixThread_actor3.start();
            EvbelixThread_actor4.start();
            // Each thread's allocation delta is added to bins[0]; if the join is interrupted, that
            // thread's result is not added and it is not purged.
            try { EvbelixThread_actor1.join(); bins[0] += EvbelixThread_actor1.result(); EvbelixThread_actor1.purge(); } catch (InterruptedException e) { }
            try { EvbelixThread_actor2.join(); bins[0] += EvbelixThread_actor2.result(); EvbelixThread_actor2.purge(); } catch (InterruptedException e) { }
            try { EvbelixThread_actor3.join(); bins[0] += EvbelixThread_actor3.result(); EvbelixThread_actor3.purge(); } catch (InterruptedException e) { }
            try { EvbelixThread_actor4.join(); bins[0] += EvbelixThread_actor4.result(); EvbelixThread_actor4.purge(); } catch (InterruptedException e) { }
            // Judging happens only after all four threads have been joined, so arbiter reads each
            // instance after all four actors have finished with it.
            for (int c = 0; c < i; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                s.arbiter(r);
            }
            // A separate pass records each judged result with a count of 1 into the shared
            // counter.
            for (int c = 0; c < i; c++) {
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                counter.record(r, 1L);
            }
            long stopTime = System.nanoTime();
            long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // bins[0] gets the whole-method allocation on top of the four per-thread deltas added
            // above; bins[1] gets the elapsed time of the full trial.
            bins[0] += (stopBytes - startBytes);
            bins[1] += (stopTime - startTime);
        }

    }

    /**
     * Hands the estimator to the config, which decides how often runWith is called and with which
     * sizes.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Uses the stride values as they stand after the sanity check's adjustment; with
        // strideSize 3 and strideCount 2 there are 6 instances.
        int size = (config.strideSize * config.strideCount);
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[size];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
        for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // Starts with stopping false and four parties, one for each worker thread below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                false,
                4,
                config.spinLoopStyle
        );
        // Cleared before the threads start, so no replacement sync built during the run sees a
        // leftover true.
        control.stopping = false;
        // The same null instance is passed to every worker and on into both consume methods.
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t = null;
        // A failed bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The list holds the workers in actor order, so list index k runs actor k + 1 with
        // threadId k.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> list = new java.util.ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, t));
        list.add(new EvbelixThread_actor2(ss, rs, t));
        list.add(new EvbelixThread_actor3(ss, rs, t));
        list.add(new EvbelixThread_actor4(ss, rs, t));
        // All four are started here, and the method returns them without joining any of them.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> thread : list) {
            thread.start();
        }
        // A config.time of zero or less skips the sleep, so stopping is set almost at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // can safely ignore
            }
        }
        // Workers do not read this flag directly; a replacement WorkerSync copies it when it is
        // built, and the round that runs on that replacement is the last one.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass for one worker: judges and records its quarter of the results without resetting
     * them, since no later round will reuse them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, int size, int threadId) {
        int chunk = 4;
        // Quarters are computed as threadId * size / 4 up to (threadId + 1) * size / 4; for size
        // 10 the workers get [0,2), [2,5), [5,7) and [7,10). One quarter ends where the next
        // begins, so every index is handled exactly once. The products must stay within int range.
        int begin = (threadId * size) / chunk;
        int end = ((threadId + 1) * size) / chunk;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Judges and records one worker's quarter, then zeroes the touched fields so the same
     * instances can be reused in the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t, int size, int threadId) {
        int chunk = 4;
        // Uses the same split as the final pass, so each index is always owned by the same worker.
        int begin = (threadId * size) / chunk;
        int end = ((threadId + 1) * size) / chunk;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ss[c];
            // arbiter runs before x1 and x2 are cleared, so it still sees this round's values.
            s.arbiter(r);
            // Only x1 and x2 on the test instance are reset; any other field keeps whatever the
            // last round left.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1 to r4 are zeroed, so the counter receives this round's
            // outcome.
            counter.record(r, 1L);
            // With all four result fields set back to 0, the next round starts from the same
            // values as a newly created result.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1: each round it runs actor1 over every index, stride by stride, and returns
     * its own Counter once a stopping round ends.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t) {

            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.t = t;

        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {

            // Recomputed from config inside the thread; it matches the array length only if
            // strideSize and strideCount have not changed since internalRun sized the arrays.
            int totalSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            // Each worker fills its own counter, so recording needs no lock between the workers.
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Slot 0 of the affinity map is this worker's slot; the other workers use slots 1, 2
            // and 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Read once per round, so the checkpoints and the stopping check within a round
                // all use the same sync, even if another worker publishes a new one in the
                // meantime.
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                // With strideSize 3 and totalSize 6 this runs strides [0,3) and [3,6), passing
                // checkpoints 4 and then 8.
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, (c + stride));
                    // The checkpoint grows by the worker count, 4, after each stride, so all
                    // workers pass the same sequence of values.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is the value copied when this sync was built, so the round that sees
                // true is the one that began after control.stopping was set.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);
                    // Only a call that returns true builds the replacement; postUpdate is still
                    // called either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        private void evbelix_stride_actor1(int begin, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ssL = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rsL = this.rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ssL[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rsL[c];
                int trap = r.evbelix_trap;
                // Each index gets one actor1 call, writing into its own result at the same index.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor2; it follows the same round loop as the actor1 worker with threadId 1 and
     * affinity slot 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t) {

            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.t = t;

        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {

            int totalSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Slot 1 of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, (c + stride));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Consumes quarter 1 of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        /**
         * Calls actor2 once for each index in [begin, end); actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ssL = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rsL = this.rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ssL[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor3; it follows the same round loop with threadId 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t) {

            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.t = t;

        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {

            int totalSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Slot 2 of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, (c + stride));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Consumes quarter 2 of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        /**
         * Calls actor3 once for each index in [begin, end); actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int begin, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ssL = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rsL = this.rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ssL[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor4; it follows the same round loop with threadId 3 and affinity slot 3, and
     * it owns the last quarter up to totalSize.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test t) {

            super("EvbelixThread_actor4");

            this.ss = ss;
            this.rs = rs;
            this.t = t;

        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {

            int totalSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Slot 3 of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, (c + stride));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Quarter 3 ends at exactly totalSize, so the indices left after the integer
                    // division fall to this worker.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                                control.stopping,
                                4,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            } while (true);

            return counter;
        }

        /**
         * Calls actor4 once for each index in [begin, end); actor4 takes no result argument.
         */
        private void evbelix_stride_actor4(int begin, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test[] ssL = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rsL = this.rs;
            for (int c = begin; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2__S2_S2_Test s = ssL[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
