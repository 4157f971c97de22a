/*
 * Runs a four-actor concurrency test over L1_L2__S1__S2__S2_S1_Test instances and tallies each
 * LLLL_Result outcome into Counter objects. sanityCheck first runs every actor once on a single
 * instance. It then hands config.adjustStrideCount a TestResourceEstimator, whose runWith measures
 * allocated bytes and elapsed time for a batch of a given size. internalRun allocates strideSize
 * times strideCount instance/result pairs, starts four CounterThreads that each call one actor
 * method over every pair stride by stride, sleeps config.time milliseconds and then raises
 * control.stopping. The workers share the volatile workerSync: after each full pass every worker
 * runs arbiter on its own quarter of the arrays and records it, and one worker swaps in a fresh
 * WorkerSync that carries the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

/**
 * config and control are not declared here, so they come from Runner. The CounterThread classes
 * below are inner, not static, because they read config, control and workerSync from this runner.
 */
public final class L1_L2__S1__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {
    /**
     * internalRun publishes it once, and between passes whichever worker wins sync.tryStartUpdate
     * replaces it. It is volatile so that every worker rereading it at the start of a pass sees
     * the replacement.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public L1_L2__S1__S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first. A Throwable from any of its actors propagates before the resource
     * measurement starts.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check: internalRun calls actor1 on the shared instance s with
     * the shared result r. It is the only actor here that receives the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t,
                                              org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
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
        /**
         * Drops the references so the finished thread object no longer keeps the test instance and
         * result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, except that actor2 is called with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t,
                                              org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
                                              org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t,
                                              org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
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
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t,
                                              org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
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
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Builds one instance and one result and runs all four actors on them concurrently. After
     * arbiter, it records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        // The first constructor argument is null; these threads' internalRun reads only s and r.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the one instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order, and the first throwable seen in that order is rethrown. A
        // throw here leaves the remaining threads unjoined and unpurged, and a later thread's
        // failure surfaces only if the earlier threads succeeded.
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
        // arbiter runs only after all four joins have returned, then exactly one result is
        // recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures the change in AllocProfileSupport.getAllocatedBytes while actor1 runs over the
     * first size pairs. internalRun returns that difference as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1
                (org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long faultStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long faultEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return faultEnd - faultStart;
        }

        /**
         * Indexes ss and rs by c up to size, so both arrays need at least size elements. With size
         * 0 nothing runs and the measured delta covers only the two reads.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                s.actor1(r);
            }
        }
        /**
         * size is left as it is; only the arrays are released.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 resource thread, but each pair gets actor2 with no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2
                (org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long faultStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long faultEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return faultEnd - faultStart;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
                s.actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3
                (org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long faultStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long faultEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return faultEnd - faultStart;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4
                (org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long faultStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long faultEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return faultEnd - faultStart;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                           int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
                s.actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the stride-count adjustment try a batch size. runWith builds size fresh pairs, runs the
     * four actors over all of them, then runs arbiter on every result and records it into the
     * counter given at construction.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            // Time and byte measurement start before the arrays are allocated, so both totals also
            // cover building the size pairs and recording their results.
            long timeStart = java.lang.System.nanoTime();
            long faultStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Fresh pairs are built on every call, so a batch shares no state with earlier batches
            // or with the arrays used by internalRun.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's bytes are then not added and it is
            // not purged, and the method carries on with the next join.
            try {
                t1.join();
                // counters[0] collects allocated bytes: each actor thread's own delta is added
                // here, and the whole-method delta is added at the end.
                counters[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException e) {}
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException e) {}
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (java.lang.InterruptedException e) {}
            try {
                t4.join();
                counters[0] += t4.result();
                t4.purge();
            } catch (java.lang.InterruptedException e) {}
            // arbiter runs for every pair before any recording, once all joins have returned or
            // been interrupted.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long timeEnd = java.lang.System.nanoTime();
            long faultEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // For example, if the four threads report 100, 0, 0 and 0 bytes and the method-wide
            // delta is 5000, counters[0] grows by 5100. counters[1] grows by the elapsed
            // nanoseconds.
            counters[0] += faultEnd - faultStart;
            counters[1] += timeEnd - timeStart;
        }
    }

    /**
     * The estimator records into the same counter the API check used, so measured batches add
     * their outcomes to the sanity results.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator((counter)));
    }

    /**
     * Returns the four actor threads while they are still running; it does not join them. Each
     * thread's internalRun returns its own Counter of recorded outcomes.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // For example, strideSize 64 and strideCount 10 give 640 pairs, and each worker pass
        // covers 10 strides of 64.
        int totalSize = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[totalSize];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // The first WorkerSync is built with stopping false. A stop request reaches the workers
        // through a later WorkerSync, which copies control.stopping when it is built.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, because workers copy it into each WorkerSync they
        // build.
        control.stopping = false;
        // An exception from tryBind is swallowed, so the run goes on with this thread unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // suppress
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>>(4);
        // Every worker gets the same arrays and a null t. Workers differ only in the actor they
        // call, the affinity slot they bind to and the quarter they consume.
        threads.add(new L1_L2__S1__S2__S2_S1_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new L1_L2__S1__S2__S2_S1_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new L1_L2__S1__S2__S2_S1_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new L1_L2__S1__S2__S2_S1_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> thread : threads) {
            thread.start();
        }
        // With config.time at 0 or below there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // bail out
            }
        }
        // Workers see this flag only through the next WorkerSync one of them builds, so they keep
        // running until a pass that uses such a sync completes.
        control.stopping = true;
        return threads;
    }

    /**
     * Runs arbiter and then records each pair in quarter number threads of the arrays, leaving the
     * fields as they are because the caller returns right after. With totalSize 10, worker 0 takes
     * indices 0 to 1, worker 1 takes 2 to 4, worker 2 takes 5 to 6 and worker 3 takes 7 to 9.
     * Neighbouring quarters share their bounds, so every index is consumed once. totalSize times 4
     * must fit in an int for these bounds to hold.
     */
    public static void evbelix_ni_consume_final(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
            int totalSize, int threads) {
        int from = (totalSize * threads) / 4;
        int to = (totalSize * (threads + 1)) / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but it also clears the fields so the next
     * round starts from null state.
     */
    public static void evbelix_consume_reinit(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s,
            int totalSize, int threads) {
        int from = (totalSize * threads) / 4;
        int to = (totalSize * (threads + 1)) / 4;
        // Same bounds as the final consume. Each pair goes through arbiter and is recorded before
        // its instance and result fields are set to null.
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1: it runs actor1 with each pair's result, stride by stride, over all pairs,
     * then consumes quarter 0 after every pass.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                      org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t) {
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
            // Sizes are read once per worker. totalSize is strideSize times strideCount, so the
            // last stride ends exactly at the array length.
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // One Counter per worker, kept across all passes and returned when the worker stops.
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                // Each worker binds to its own slot, 0 to 3, so localAffinityMap needs at least
                // four entries.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The shared field is reread each pass, so the replacement built by the winning
                // worker on the previous pass is picked up.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // checkpoint rises by 4, the worker count given to WorkerSync, after each
                    // stride. With 3 strides the values passed are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // A sync built after control.stopping became true carries true, which makes this
                // the last pass. This worker's quarter is consumed without clearing and its
                // Counter is returned.
                if (sync.stopping) {
                    L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    return counter;
                }
                // Otherwise this worker runs arbiter on its quarter, records it and clears it, so
                // the next pass starts fresh.
                L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping. Every worker then calls
                // postUpdate on the old sync.
                boolean res = sync.tryStartUpdate();
                if (res) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

            // from is inclusive and to is exclusive, so strides of 64 cover indices 0 to 63, then
            // 64 to 127, with no overlap.
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Nulls ss, rs and t, so any later stride loop on this thread would fail on null arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2: same loop as the actor1 worker, except that actor2 gets no result, the
     * affinity slot is 1 and the worker consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                      org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t) {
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
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // The last argument, 1, picks the second quarter of the arrays for this
                    // worker's final consume.
                    L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    return counter;
                }
                L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);
                boolean res = sync.tryStartUpdate();
                if (res) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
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
     * Worker for actor3: same loop as the actor1 worker, except that actor3 gets no result, the
     * affinity slot is 2 and the worker consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                      org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t) {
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
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 2);
                    return counter;
                }
                // All four workers clear their own quarter here, so together they reset every pair
                // before the next pass.
                L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, totalSize, 2);
                boolean res = sync.tryStartUpdate();
                if (res) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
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
     * Worker for actor4: same loop as the actor1 worker, except that actor4 gets no result, the
     * affinity slot is 3 and the worker consumes the last quarter, up to totalSize.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                      org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test t) {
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
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 3);
                    return counter;
                }
                // Quarter 3 runs to totalSize exactly, so any remainder left by the integer
                // division lands in this worker's share.
                L1_L2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, totalSize, 3);
                boolean res = sync.tryStartUpdate();
                if (res) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each pair in the range from to to, with to exclusive, so consecutive
         * strides never touch the same pair twice.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_S1_Test s = ss[c];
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
