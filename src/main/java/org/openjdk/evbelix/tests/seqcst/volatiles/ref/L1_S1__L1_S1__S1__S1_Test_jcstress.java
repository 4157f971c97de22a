/*
 * Runs four actor methods of L1_S1__L1_S1__S1__S1_Test concurrently over arrays of test and
 * LLL_Result objects, and counts how often each result appears. sanityCheck first runs the four
 * actors once on a single shared instance and rethrows any failure. It then hands an estimator to
 * the config that measures allocated bytes and elapsed time for a given stride count. internalRun
 * allocates strideSize * strideCount slots and starts four worker threads that sweep all slots in
 * strides, waiting on a shared WorkerSync checkpoint after each stride. After each full pass every
 * worker judges and records its own quarter of the slots, and the pass ends when stopping has
 * reached the current WorkerSync generation.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

/**
 * Each public worker class is an inner class, so workers read config, control and workerSync from
 * this runner instance.
 */
public final class L1_S1__L1_S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLL_Result> {

    /**
     * Barrier for the current pass, shared by all four workers. It is volatile because any worker
     * may replace it between passes and the others must see the new instance at the start of their
     * next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__L1_S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the API check runs first on a single instance, and only then is the resource
     * estimator handed to config. Both checks record their outcomes into the same counter r.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> r) throws Throwable {
        // Sanity checks, if test mis-specifies things:
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }
    

    /*********************************/
    //            API Checks
    /*********************************/
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * In the API check threads t is only stored and cleared, and the caller passes null for
         * it; every actor call goes through s.
         */
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // All four API-check threads share this one s and r, so actor1 and actor2 write into
            // the same result object that arbiter later completes.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references so the thread object keeps nothing alive after it has been
            // joined.
            t = null;
            s = null;
            r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 and actor4 take no result argument; only actor1, actor2 and arbiter receive
            // r.
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Runs one instance of each actor on its own thread against one test object and one result,
     * then completes the result with arbiter and records it once. A failure in any actor is
     * rethrown to the caller of sanityCheck.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> r) throws Throwable {
        // API check uses the API consuming methods.
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S1__S1_Test ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.LLL_Result res = new org.openjdk.evbelix.infra.results.LLL_Result();

        // The first constructor argument is passed as null because internalRun calls only s.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, res);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, res);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, ss, res);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, ss, res);

        // All four threads start before any join, so the actors can overlap instead of running one
        // after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order, and each throwable is checked right after its join. If t1
        // failed, its throwable is thrown at once, and t2 to t4 are neither joined nor purged.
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

        // arbiter runs only after all four joins, so it sees every actor's effect on ss and res.
        ss.arbiter(res);
        // A single observation is recorded with count 1.
        r.record(res, 1L);
    }
    
    // ************************************************************************************************
    // ********************************  RESOURCE ACCOUNTING TESTS  ***********************************
    // ************************************************************************************************
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * The same ss and rs arrays are shared by all four resource-check threads. Index c pairs
         * test object ss[c] with result rs[c].
         */
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes reported allocated across the loop, so only the actor calls and
            // the loop itself are measured, not the thread setup.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            // Walks slots 0 to size-1 in order. size equals the array length that runWith passes
            // as strides.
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
    
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // This loop makes no use of rs because actor3 takes no result.
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // As with actor3, only the test object is touched.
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
     * Estimates the cost of one run with a given number of slots. It adds allocated bytes to
     * result[0] and elapsed nanoseconds to result[1], and records the judged results into counter
     * as a side effect.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strides, long[] result) {
            // Both baselines are taken before the arrays and threads are created, so the totals
            // computed at the end include that setup.
            long currentTime = System.nanoTime();
            long currentHeap = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // A fresh test object and result are allocated for each slot. For strides 3 that is
            // three of each, indexed 0 to 2.
            L1_S1__L1_S1__S1__S1_Test[] ss   = new L1_S1__L1_S1__S1__S1_Test[strides];
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[strides];
            for (int c = 0; c < strides; c++) {
                L1_S1__L1_S1__S1__S1_Test s = new L1_S1__L1_S1__S1__S1_Test();
                org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share ss and rs and loop over the same strides slots, so slot c
            // sees all four actors.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If the join is interrupted, this thread's allocation figure is not added and its
            // purge is skipped. The method then moves on to the next thread.
            try {
                t1.join();
                // Each thread's own allocation delta is added to result[0]. The whole-run heap
                // delta is added to result[0] again further down.
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) { /* continue */ }

            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) { /* continue */ }

            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) { /* continue */ }

            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) { /* continue */ }

            // Judging starts only after all joins have been attempted, so every actor has normally
            // finished with slot c.
            for (int c = 0; c < strides; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each slot is recorded with count 1. For strides 3, the counter receives three
            // observations.
            for (int c = 0; c < strides; c++) {
                counter.record(rs[c], 1L);
            }

            // Both values are turned from start marks into deltas measured from the baselines at
            // the top of the method.
            currentTime = (System.nanoTime() - currentTime);
            currentHeap = (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - currentHeap);

            // The += means repeated calls on the same result array add up rather than overwrite.
            result[0] += currentHeap;
            result[1] += currentTime;

        }

    }
    
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> r) throws Throwable {
        // The estimator carries r, so any run that config makes through it adds observations to
        // the same counter used by the API check.
        config.adjustStrideCount(new TestResourceEstimator(r));
    }
    // ************************************************************************************************

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> internalRun() {
        // The total slot count is shared by every worker. For example, strideSize 5 and
        // strideCount 2 give 10 slots, swept as two strides per pass.
        int size = config.strideSize * config.strideCount;
        L1_S1__L1_S1__S1__S1_Test[] ss   = new L1_S1__L1_S1__S1__S1_Test[size];
        org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1__L1_S1__S1__S1_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.LLL_Result();
        }
        // The first generation of the barrier is created not stopping and sized for 4 workers. It
        // must exist before the threads start, because each worker reads it at the top of its
        // first pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; workers copy this flag into each new WorkerSync they
        // create.
        control.stopping = false;
        // Any exception from tryBind is swallowed, and the run continues without that binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort, failures are ignored
            }
        }
        // The list holds the four worker threads in actor order. The caller receives them from
        // this method.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> threads = new java.util.ArrayList<>(4);
        // test is passed as null; the workers use only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread t : threads) {
            t.start();
        }
        // The run length is set by the sleep alone. With config.time at zero or below, the workers
        // start and stopping is raised immediately.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* just continue */ }
        }
        // Raising this does not halt the workers at once. The next worker to win tryStartUpdate
        // builds a WorkerSync whose stopping is true, and every worker exits at the end of the
        // pass run on that generation.
        control.stopping = true;
        return threads;
    }

    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        /**
         * Held and cleared by purge but not read by the worker loop.
         */
        L1_S1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor1() {
            // Same slot count as internalRun. Every worker must use this value so that the
            // checkpoint counts and partition bounds agree.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Actor 1 binds to entry 0 of the affinity map; actors 2 to 4 use entries 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per pass. A replacement made by another worker
                // mid-pass then cannot split this worker's checkpoints across two barrier
                // instances.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int pos = 0;
                int check = 0;
                // Each stride is followed by a checkpoint whose target grows by 4, matching the 4
                // workers the WorkerSync was built for. With size 10 and stride 5, the targets are
                // 4 and 8.
                while (pos < size) {
                    evbelix_stride_actor1(pos, pos + stride);
                    pos += stride;
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // The stop decision is read from the pass's own WorkerSync, not from control. All
                // four workers therefore decide together on the same generation.
                if (s.stopping) {
                    // The final consume judges and records this worker's quarter but does not
                    // reset it, since no further pass will reuse the slots.
                    L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // Judges, records and resets this worker's quarter so that the next pass starts
                // from cleared fields.
                L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true publishes the next
                // generation, copying control.stopping into it at that moment.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker whether or not it created the new barrier. Skipping it in
                // any worker would change how WorkerSync sees this update.
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int stop) {
            // The fields are copied to locals once per stride, not read again on every slot.
            L1_S1__L1_S1__S1__S1_Test[] lss = ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] lrs = rs;
            for (int c = start; c < stop; c++) {
                L1_S1__L1_S1__S1__S1_Test l = lss[c];
                org.openjdk.evbelix.infra.results.LLL_Result r = lrs[c];
                // Trap. We can freely use its value
                int t = r.evbelix_trap;
                l.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Actor 2 binds to the second affinity map entry.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int pos = 0;
                int check = 0;
                while (pos < size) {
                    evbelix_stride_actor2(pos, pos + stride);
                    pos += stride;
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    // With id 1, the final consume covers the second quarter of the slots.
                    L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // Each worker passes its own id, so the four quarters are judged, recorded and
                // reset by different threads with no overlap.
                L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int stop) {
            L1_S1__L1_S1__S1__S1_Test[] lss = ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] lrs = rs;
            for (int c = start; c < stop; c++) {
                L1_S1__L1_S1__S1__S1_Test l = lss[c];
                org.openjdk.evbelix.infra.results.LLL_Result r = lrs[c];
                // Trap. We can freely use its value
                int t = r.evbelix_trap;
                l.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Actor 3 binds to the third affinity map entry.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int pos = 0;
                int check = 0;
                while (pos < size) {
                    evbelix_stride_actor3(pos, pos + stride);
                    pos += stride;
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    // With id 2, the final consume covers the third quarter of the slots.
                    L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int stop) {
            L1_S1__L1_S1__S1__S1_Test[] lss = ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] lrs = rs;
            for (int c = start; c < stop; c++) {
                L1_S1__L1_S1__S1__S1_Test l = lss[c];
                // actor3 takes no result, so this loop reads no result slot and no trap field.
                l.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Actor 4 binds to the fourth affinity map entry.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int pos = 0;
                int check = 0;
                while (pos < size) {
                    evbelix_stride_actor4(pos, pos + stride);
                    pos += stride;
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    // With id 3, this range ends at size, so any remainder of the division falls
                    // to this worker.
                    L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                L1_S1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int stop) {
            L1_S1__L1_S1__S1__S1_Test[] lss = ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] lrs = rs;
            for (int c = start; c < stop; c++) {
                L1_S1__L1_S1__S1__S1_Test l = lss[c];
                // actor4 also takes no result.
                l.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test, int size, int id) {
        // Splits [0, size) into four contiguous ranges by integer division. For size 10 the ranges
        // are 0-2, 2-5, 5-7 and 7-10, taking 0 to 1, 2 to 4, 5 to 6 and 7 to 9. Neighbouring ids
        // share an endpoint, so together the ranges cover every slot exactly once.
        int from = id * size / 4;
        int to = (id + 1) * size / 4;

        // Each slot is completed by arbiter and then recorded with count 1.
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, L1_S1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_S1__L1_S1__S1__S1_Test test, int size, int id) {
        // Uses the same partition as evbelix_ni_consume_final, so a worker always judges the same
        // quarter on every pass.
        int from = id * size / 4;
        int to = (id + 1) * size / 4;

        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[c];
            L1_S1__L1_S1__S1__S1_Test s = ss[c];
            // arbiter and record run before any field is reset, so they see the values this pass
            // produced.
            s.arbiter(r);
            // Clears x1 on the test object so that the next pass over this slot starts from null.
            s.x1 = null;
            counter.record(r, 1L);
            // Clears all three result fields back to null before the slot is reused in the next
            // pass.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

}
