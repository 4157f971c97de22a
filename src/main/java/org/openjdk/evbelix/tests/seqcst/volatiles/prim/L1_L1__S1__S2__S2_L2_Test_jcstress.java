/*
 * Runs the L1_L1__S1__S2__S2_L2_Test state class under four concurrent actor threads and counts
 * the IIIII_Result outcomes that each arbiter call leaves behind. sanityCheck first runs one
 * instance through all four actors and the arbiter. It then hands a TestResourceEstimator, which
 * measures allocated bytes and elapsed nanoseconds, to config.adjustStrideCount. internalRun
 * allocates strideSize*strideCount state/result pairs, publishes a shared WorkerSync, starts the
 * four EvbelixThread_actorN workers, sleeps for config.time and then raises control.stopping. Each
 * worker walks every element stride by stride, passing a checkpoint between strides, then
 * arbitrates and records its own quarter of the arrays; it either resets that quarter for another
 * round or, once its round's WorkerSync carries the stop flag, returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner over IIIII_Result outcomes; the four worker threads it starts share the same ss/rs arrays
 * plus this object's workerSync, config and control, which is why those workers are inner classes
 * and the check threads are static.
 */
public final class L1_L1__S1__S2__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {

    /**
     * Each worker reads this once at the top of every round, and the worker that wins
     * tryStartUpdate replaces it; volatile makes the replacement visible to the other workers'
     * next read, so the stop flag travels through it.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter passed in, so any outcomes they produce are tallied
     * alongside each other; the API check runs first, then the resource sizing.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Check thread that calls actor1 once on the single shared instance; actor1 and actor4 are the
     * only actors that receive the result object, actor2 and actor3 take none.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s;

        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
         * Drops the references after the thread has been joined so the instance and result can be
         * collected; the joining code calls this only after checking throwable().
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s;

        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s;

        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, and like it passes the result object, here to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s;

        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs exactly one instance through all four actors and then the arbiter, recording a single
     * outcome; an exception in any actor is rethrown from here.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        // One state and one result shared by all four threads, so the actors really touch the same
        // fields concurrently.
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so their actor calls may overlap in any
        // order.
        evbelix_t1.start();
        evbelix_t2.start();
        evbelix_t3.start();
        evbelix_t4.start();
        // Joins run in actor order; the first thread found with a throwable has it rethrown at
        // once, so threads later in that order are not joined or purged on that path.
        evbelix_t1.join();
        if (evbelix_t1.throwable() != null) {
            throw evbelix_t1.throwable();
        }
        evbelix_t1.purge();
        evbelix_t2.join();
        if (evbelix_t2.throwable() != null) {
            throw evbelix_t2.throwable();
        }
        evbelix_t2.purge();
        evbelix_t3.join();
        if (evbelix_t3.throwable() != null) {
            throw evbelix_t3.throwable();
        }
        evbelix_t3.purge();
        evbelix_t4.join();
        if (evbelix_t4.throwable() != null) {
            throw evbelix_t4.throwable();
        }
        evbelix_t4.purge();
        // The arbiter runs only after all four joins, so it sees every write the actors made; the
        // outcome is then recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that calls actor1 on every element and returns, as its long result,
     * the change in getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken just around the actor loop, so thread start and setup are
            // outside this measured delta.
            long t = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            // size is the iters value runWith passes in, giving one actor1 call per pre-built
            // state/result pair.
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread but calls actor2, which needs no result, so rs is held
     * only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as the actor2 resource thread, calling actor3 on each state with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, passing each element's result to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Estimator handed to adjustStrideCount; each runWith call runs iters full rounds of the test
     * and adds the measured bytes and nanoseconds into the caller's res array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] accumulates byte deltas and res[1] accumulates elapsed nanoseconds; both are
         * added to, not overwritten, so repeated calls with the same array sum up.
         */
        @Override
        public void runWith(int iters, long[] res) {
            // Timing and allocation baselines are taken before the arrays are built, so setup
            // allocation and time fall inside the measured totals.
            long tAll = System.nanoTime();
            long aAll = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[iters];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[iters];
            // Every index gets its own fresh state and result, so no two rounds share fields; with
            // iters = 3 the four threads later share three such pairs.
            for (int i = 0; i < iters; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test();
                rs[i] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[i] = s;
            }

            // All four threads receive the same arrays and the same length, so each actor visits
            // every element.
            org.openjdk.evbelix.infra.runners.LongThread evbelix_t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread evbelix_t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread evbelix_t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread evbelix_t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            evbelix_t1.start();
            evbelix_t2.start();
            evbelix_t3.start();
            evbelix_t4.start();
            // An InterruptedException on a join is swallowed, which skips that thread's byte
            // result and its purge, but the later joins and the arbiter pass still run.
            try {
                evbelix_t1.join();
                res[0] += evbelix_t1.result();
                evbelix_t1.purge();
            } catch (InterruptedException e) { }

            try {
                evbelix_t2.join();
                res[0] += evbelix_t2.result();
                evbelix_t2.purge();
            } catch (InterruptedException e) { }

            try {
                evbelix_t3.join();
                res[0] += evbelix_t3.result();
                evbelix_t3.purge();
            } catch (InterruptedException e) { }

            try {
                evbelix_t4.join();
                res[0] += evbelix_t4.result();
                evbelix_t4.purge();
            } catch (InterruptedException e) { }

            // Arbitration waits until all joins are done so each result reflects every actor's
            // writes.
            for (int i = 0; i < iters; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                s.arbiter(r);
            }

            // Outcomes are recorded into the shared counter, so estimator runs add to the same
            // tallies as the API check.
            for (int i = 0; i < iters; i++) {
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                counter.record(r, 1);
            }

            long tAll_ = System.nanoTime();
            long aAll_ = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // res[0] ends up with the four per-thread deltas plus the whole-run delta; res[1] gets
            // the wall time from before allocation to after recording.
            res[0] += (aAll_ - aAll);
            res[1] += (tAll_ - tAll);
        }
    }

    /**
     * Passes a fresh estimator bound to the counter; how many times runWith is called and how
     * strideCount is changed is decided by adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the four workers and returns them still running after the timed sleep; no join
     * happens here, so collecting the returned Counters is left to the caller of this method.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        // Total elements per round; for example strideSize 100 and strideCount 3 give 300 pairs,
        // and each worker does three strides per round.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[size];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
        // All pairs are built up front and reused across rounds, with consume_reinit zeroing them
        // between rounds.
        for (int cnt = 0; cnt < size; cnt++) {
            ss[cnt] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test();
            rs[cnt] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }
        // Created before any worker starts because each worker reads workerSync on entering its
        // loop; the false stop flag lets the first round continue.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; replacement syncs copy this flag when they are built.
        control.stopping = false;
        // A failure to bind here is ignored and the run goes on unbound; each worker still binds
        // itself when localAffinity is set.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore affinity setup problems
            }
        }
        // Capacity 4 matches the four actors; the list order is actor1 to actor4, which matches
        // local ids 0 to 3.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> tasks = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>>(4);
        // Add evbelix tasks to the task list
        tasks.add(new EvbelixThread_actor1(ss, rs, null));
        tasks.add(new EvbelixThread_actor2(ss, rs, null));
        tasks.add(new EvbelixThread_actor3(ss, rs, null));
        tasks.add(new EvbelixThread_actor4(ss, rs, null));
        // Threads start only after the list is complete, so the list returned holds every started
        // worker.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : tasks) {
            t.start();
        }
        // A non-positive time skips the sleep, so stopping is raised almost at once; an interrupt
        // just ends the sleep early.
        if (this.config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException ex) {
               // do nothing
            }
        }
        // Workers do not read this directly; it takes effect when a worker builds the next
        // WorkerSync at a round boundary, and that sync's stopping flag then ends the round after
        // it.
        control.stopping = true;
        // The threads may still be mid-round when this returns.
        return tasks;
    }

    /**
     * Final pass for one worker: arbitrates and records its quarter without resetting, since no
     * further round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless, int size, int local_id) {
        // Quarter bounds use integer division; with size 10 the ids 0 to 3 get [0,2), [2,5), [5,7)
        // and [7,10), covering each index exactly once even when size is not a multiple of 4.
        int start = (local_id * size) / 4;
        int end = ((local_id + 1) * size) / 4;
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but it also resets each state and result so the
     * next round starts from zeroed fields. Threads reset disjoint quarters, so no two threads
     * write the same element here.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless, int size, int local_id) {
        int start = (local_id * size) / 4;
        int end = ((local_id + 1) * size) / 4;
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s = ss[i];
            // The arbiter must read x1 and x2 before they are zeroed, so it runs first.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // The outcome is recorded before the result fields are cleared, so the counter sees
            // this round's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1; it runs rounds over all elements until a round's WorkerSync reports
     * stopping, then returns its own Counter of outcomes from quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.useless = useless;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            // Read from the outer config on each call, so stride settings must be fixed before the
            // workers start.
            int size = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                // Actors 1 to 4 bind to localAffinityMap entries 0 to 3, so that map needs at
                // least four entries when localAffinity is set.
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Captured once per round, so a replacement published by another worker mid-round
                // does not change the sync this round uses for checkpoints, the stop test and
                // postUpdate.
                WorkerSync sync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int check = 0;
                // steps over main work body
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor1(s, s + stride);
                    // The target grows by 4 per stride, the worker count given to WorkerSync, so
                    // after stride k every worker passes the same value 4k regardless of which
                    // actor it is.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // The stop test reads the flag of this round's sync, which was fixed when that
                // sync was built from control.stopping.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, useless, size, 0);
                    return counter;
                } else {
                    // Consumes and resets quarter 0 only; the other quarters are handled by the
                    // other workers with ids 1 to 3.
                    evbelix_consume_reinit(counter, ss, rs, useless, size, 0);
                    // Only the worker for which tryStartUpdate returns true publishes the next
                    // sync, so one replacement is built per round from the current
                    // control.stopping value.
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    // Every worker calls this on the old sync whether or not it built the
                    // replacement, before looping back to read workerSync again.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on every element from s up to but not including e; the other three workers
         * cover the same indices at the same time, which is what makes the actors contend on each
         * state.
         */
        private void evbelix_stride_actor1(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s0 = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r0 = rs[c];
                int v = r0.evbelix_trap;
                s0.actor1(r0);
            }
        }

        /**
         * Clears the arrays once the worker has returned, so the thread object does not keep the
         * test data alive.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.useless = null;
        }

    }

    /**
     * Worker for actor2; same round, checkpoint and stop logic as actor1, but it binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.useless = useless;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            int size = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int check = 0;
                // steps over main work body
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor2(s, s + stride);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Final consume for quarter 1, from start = size/4 to end = 2*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, useless, size, 1);
                    return counter;
                } else {
                    // Resets quarter 1 so the next round starts from zeroed state and results in
                    // that range.
                    evbelix_consume_reinit(counter, ss, rs, useless, size, 1);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on each state in [s, e); actor2 takes no result, so rs is not read here.
         */
        private void evbelix_stride_actor2(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s0 = ss[c];
                s0.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.useless = null;
        }

    }

    /**
     * Worker for actor3; same round logic, bound to localAffinityMap[2] and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.useless = useless;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            int size = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int check = 0;
                // steps over main work body
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor3(s, s + stride);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Final consume for quarter 2, from 2*size/4 to 3*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, useless, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, useless, size, 2);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on each state in [s, e) with no result argument.
         */
        private void evbelix_stride_actor3(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s0 = ss[c];
                s0.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.useless = null;
        }

    }

    /**
     * Worker for actor4; same round logic, bound to localAffinityMap[3] and consuming the last
     * quarter, which ends exactly at size.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss;

        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test useless) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.useless = useless;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            int size = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int stride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int check = 0;
                // steps over main work body
                for (int s = 0; s < size; s+= stride) {
                    evbelix_stride_actor4(s, s + stride);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Final consume for quarter 3; its end, 4*size/4, equals size, so the last
                    // element is always included.
                    evbelix_ni_consume_final(counter, ss, rs, useless, size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, useless, size, 3);
                    if (sync.tryStartUpdate()) {
                        L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on each state in [s, e), passing that element's result object, as actor1
         * does.
         */
        private void evbelix_stride_actor4(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__S1__S2__S2_L2_Test s0 = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r0 = rs[c];
                int v = r0.evbelix_trap;
                s0.actor4(r0);
            }
        }

        /**
         * Clears the array references after the thread finishes, matching the other three workers.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.useless = null;
        }

    }

}
