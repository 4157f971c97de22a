/*
 * Runs a four-actor concurrency test on instances of S1__S1__S1_L2_S1__S2_Test and tallies their
 * outcomes as LLL_Result objects. sanityCheck first runs each actor once on one shared instance in
 * plain threads, then hands a resource estimator to config.adjustStrideCount, which can run the
 * test in batches and measure the cost. internalRun builds shared arrays of test and result
 * objects, starts four CounterThread workers, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker walks the arrays stride by stride and meets the others at
 * WorkerSync checkpoints. At the end of every round each worker judges and counts its own quarter
 * of the results, and the volatile workerSync is replaced by whichever worker wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

/**
 * Runner specialised to three-field results. The worker classes further down are non-static so
 * they can read this runner's config, control and workerSync directly.
 */
public final class S1__S1__S1_L2_S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLL_Result> {
    
    /**
     * Barrier for the current round of the four workers. It is created in internalRun before any
     * worker starts and is replaced at the end of each round by the worker whose tryStartUpdate
     * succeeds. It is volatile so a worker starting a new round reads the replacement rather than
     * a stale round's object.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1__S1_L2_S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> results) throws java.lang.Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Plain thread that calls actor1 once on the shared instance s. internalRun reads only s,
     * while t and r are stored and later cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so that the test instance and
            // result can be collected.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Same shape as the other API-check threads, except that this is the only one that passes the
     * shared result r to its actor.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Single-shot run on one test instance. All four threads start before any is joined, so the
     * actors may overlap. Joins go in actor order, and the first non-null throwable found is
     * rethrown, which leaves any later threads unjoined and unpurged. Only after all four joins
     * does arbiter fill r, and the outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> results) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test t = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test();
        org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();

        // The first constructor argument is null because these threads read only s and r.
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t4 = new EvbelixThread_APICheck_actor4(null, t, r);

        evbelix_t1.start();
        evbelix_t2.start();
        evbelix_t3.start();
        evbelix_t4.start();

        evbelix_t1.join();
        if (evbelix_t1.throwable() != null) { throw evbelix_t1.throwable(); }
        evbelix_t1.purge();

        evbelix_t2.join();
        if (evbelix_t2.throwable() != null) { throw evbelix_t2.throwable(); }
        evbelix_t2.purge();

        evbelix_t3.join();
        if (evbelix_t3.throwable() != null) { throw evbelix_t3.throwable(); }
        evbelix_t3.purge();

        evbelix_t4.join();
        if (evbelix_t4.throwable() != null) { throw evbelix_t4.throwable(); }
        evbelix_t4.purge();

        // arbiter runs after every join has returned, so all four actors have finished when it
        // reads the instance.
        t.arbiter(r);
        results.record(r, 1);
    }

    /**
     * Runs actor1 on every instance in ss. It returns the bytes this thread allocated during the
     * loop, taken as the difference of two AllocProfileSupport.getAllocatedBytes readings around
     * the call.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int totalIterations;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.totalIterations = totalIterations;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, totalIterations);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            // ss must hold at least totalIterations entries; runWith passes the array length for
            // both.
            for (int evbelix_i1 = 0; evbelix_i1 < totalIterations; evbelix_i1++) {
                ss[evbelix_i1].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int totalIterations;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.totalIterations = totalIterations;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, totalIterations);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            for (int evbelix_i1 = 0; evbelix_i1 < totalIterations; evbelix_i1++) {
                ss[evbelix_i1].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int totalIterations;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.totalIterations = totalIterations;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, totalIterations);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        /**
         * This is the only resource-check loop that reads rs. It passes result i together with
         * instance i, so rs must be at least as long as ss.
         */
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            for (int evbelix_i1 = 0; evbelix_i1 < totalIterations; evbelix_i1++) {
                ss[evbelix_i1].actor3(rs[evbelix_i1]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int totalIterations;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.totalIterations = totalIterations;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, totalIterations);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int totalIterations) {
            for (int evbelix_i1 = 0; evbelix_i1 < totalIterations; evbelix_i1++) {
                ss[evbelix_i1].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator that runs one complete batch of the test per call to runWith. It adds the batch's
     * cost into the caller's values array and records every outcome into the counter it was built
     * with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] values) {
            long time1 = System.nanoTime();
            long mem1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[size];
            // Each index gets a fresh instance and a fresh result. Every worker then runs its
            // actor over the whole batch, so index i is touched by all four actors.
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test();
                rs[i] = new org.openjdk.evbelix.infra.results.LLL_Result();
                ss[i] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before the first join, so actors working on the same index
            // can overlap.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped, and the method moves on to the next thread.
            try {
                t1.join();
                values[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException ex) {
                // do nothing
            }
            try {
                t2.join();
                values[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException ex) {
                // do nothing
            }
            try {
                t3.join();
                values[0] += t3.result();
                t3.purge();
            } catch (java.lang.InterruptedException ex) {
                // do nothing
            }
            try {
                t4.join();
                values[0] += t4.result();
                t4.purge();
            } catch (java.lang.InterruptedException ex) {
                // do nothing
            }

            // Arbitration happens only after all joins, and each result is then counted exactly
            // once.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // The closing readings are taken after counting, so the totals cover array setup, the
            // four runs, arbitration and counting.
            long time2 = System.nanoTime();
            long mem2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            values[0] += (mem2 - mem1);
            values[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> results) throws java.lang.Throwable {
        // Passes an estimator bound to results into config.adjustStrideCount. Any outcomes
        // recorded through runWith land in the same counter as the API check's single outcome.
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> internalRun() {
        int iters = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[iters];
        org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[iters];

        for (int i = 0; i < iters; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test();
            org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
            ss[i] = s;
            rs[i] = r;
        }


        // Initial round barrier for 4 parties, created in the not-stopping state. It must exist
        // before the workers start, because each worker reads workerSync at the top of its loop.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored and the run continues without affinity for this thread.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // do not care
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>>(4);
        // The third argument is null because the workers iterate over ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> t : threads) {
            t.start();
        }
        // With config.time at zero or below, the stop flag is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and counts this actor's slice of the arrays without resetting anything; it is used on
     * the last round. Workers pass the whole array length as stride_size, and the slice is
     * [actor*n/4, (actor+1)*n/4). For n = 10 the four actors take indices 0..1, 2..4, 5..6 and
     * 7..9, so every index is covered exactly once and the remainder is spread by integer
     * division.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, int stride_size, int actor) {
        int base = (actor) * (stride_size) / 4;
        int off = (actor + 1) * (stride_size) / 4;
        for (int i = base; i < off; i++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
            ss[i].arbiter(r);
            evbelix_counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s, int stride_size, int actor) {
        // Uses the same partition as evbelix_ni_consume_final, so a round consumes every index
        // once whichever path the actors take.
        int base = (actor) * (stride_size) / 4;
        int off = (actor + 1) * (stride_size) / 4;
        for (int i = base; i < off; i++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test sLocal = ss[i];
            // arbiter is given the instance and result before any of their fields are cleared
            // below.
            sLocal.arbiter(r);
            // Reset the test and result fields for the next iteration.
            sLocal.x1 = null;
            sLocal.x2 = null;
            // record is called while r still holds this round's values, and the result fields are
            // nulled only after it, so the pair starts the next round with no carried-over values.
            evbelix_counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker for actor1. It binds to localAffinityMap[0] when local affinity is on, runs actor1
     * over the shared arrays stride by stride, and returns a Counter holding only the outcomes
     * from its own quarter, index 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one round over all size entries. The round's WorkerSync
         * is read once into sync, so every checkpoint in the round uses the same object even if
         * another worker publishes a replacement meanwhile. runId rises by 4 per stride, matching
         * the 4 parties; with strideCount 3, for example, the checkpoints are 4, 8 and 12.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int runId = 0;
                int base = 0;

                while (base < size) {
                    // Each stride covers base to base+strideSize-1. Because size is strideSize
                    // times strideCount, the last stride ends exactly at size.
                    evbelix_stride_actor1(base, base+strideSize);
                    runId += 4;
                    sync.awaitCheckpoint(runId);
                    base += strideSize;
                }

                // The stop decision is read from this round's sync. When it is set, this round's
                // results are judged and counted without any reset and the worker leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_results, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_results, ss, rs, null, size, 0);
                }

                // Only the worker whose tryStartUpdate succeeds publishes the next round's
                // WorkerSync, which carries the value of control.stopping at that moment. Every
                // worker calls postUpdate, whether or not it won.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_results;
        }

        /**
         * Runs actor1 for indices base to off-1 after copying the array fields into locals.
         */
        private void evbelix_stride_actor1(int base, int off) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = base; i < off; i++) {
                ss[i].actor1();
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
     * Same round structure as EvbelixThread_actor1, using index 1 for the affinity map entry and
     * for the consume slice.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int runId = 0;
                int base = 0;

                while (base < size) {
                    evbelix_stride_actor2(base, base+strideSize);
                    runId += 4;
                    sync.awaitCheckpoint(runId);
                    base += strideSize;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_results, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_results, ss, rs, null, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_results;
        }

        private void evbelix_stride_actor2(int base, int off) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = base; i < off; i++) {
                ss[i].actor2();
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
     * Same round structure as EvbelixThread_actor1, using index 2 for affinity and the consume
     * slice. Its stride also passes the result object to actor3.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int runId = 0;
                int base = 0;

                while (base < size) {
                    evbelix_stride_actor3(base, base+strideSize);
                    runId += 4;
                    sync.awaitCheckpoint(runId);
                    base += strideSize;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_results, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_results, ss, rs, null, size, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_results;
        }

        /**
         * Unlike the other strides, this one reads rs as well, pairing result i with instance i
         * for each actor3 call.
         */
        private void evbelix_stride_actor3(int base, int off) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = base; i < off; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
                // Touch the result before the actor runs.
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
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
     * Same round structure as EvbelixThread_actor1, using index 3 for the affinity map entry and
     * for the last quarter of the arrays in each consume.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int runId = 0;
                int base = 0;

                while (base < size) {
                    evbelix_stride_actor4(base, base+strideSize);
                    runId += 4;
                    sync.awaitCheckpoint(runId);
                    base += strideSize;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_results, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_results, ss, rs, null, size, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return evbelix_results;
        }

        /**
         * Runs actor4 for indices base to off-1; the iteration loop keeps off at or below size.
         */
        private void evbelix_stride_actor4(int base, int off) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = base; i < off; i++) {
                ss[i].actor4();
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
