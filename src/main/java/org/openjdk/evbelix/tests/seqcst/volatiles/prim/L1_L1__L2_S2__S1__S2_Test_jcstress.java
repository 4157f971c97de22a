/*
 * Drives four concurrent actor methods over shared instances of L1_L1__L2_S2__S1__S2_Test and
 * collects results whose fields are r1 to r5. internalRun allocates strideSize*strideCount
 * instance/result pairs, installs a WorkerSync for four parties, starts one CounterThread per
 * actor, sleeps for config.time milliseconds and then raises control.stopping. Each worker walks
 * every instance stride by stride calling its own actor, then arbitrates and records one quarter
 * of the pairs into a thread-local Counter, resetting them for reuse unless the current sync
 * reports stopping. sanityCheck first runs all four actors once on a single instance, then hands a
 * TestResourceEstimator to the config so stride counts can be tuned from measured allocation and
 * time.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * config and control, used throughout, are not declared here, so they come from the Runner
 * superclass chain.
 */
public final class L1_L1__L2_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
    /**
     * Shared by all four workers: each reads it once at the start of every round, and a worker
     * replaces it between rounds. Volatile makes that replacement visible to the other workers
     * when they next read the field.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L1__L2_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimation, so an exception from the API check
     * propagates and the estimation is not reached.
     */
    @Override public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once with the single shared instance and result; the caller checks throwable()
     * after joining this thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
         * Clears the references once the caller has joined and checked the thread, so the finished
         * thread object no longer keeps the instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread but calls actor2, which also receives the shared
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * actor3 takes no argument, so the result object is touched only later by arbiter.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Counterpart for actor4, which like actor3 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs every actor once, concurrently, on one fresh instance and result, then arbitrates and
     * records that single outcome into counter with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test();

        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();


        // All four threads share s and r, so actor1 and actor2 receive the same result object that
        // arbiter completes later.
        org.openjdk.evbelix.infra.runners.VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // Every thread is started before any join, so the four actor calls can overlap.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();

        // Joins go in actor order and each throwable is rethrown right after its join, so the
        // first failure in actor order is the one reported.
        t_actor1.join();
        if (t_actor1.throwable() != null)
            throw t_actor1.throwable();
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null)
            throw t_actor2.throwable();
        t_actor2.purge();

        t_actor3.join();
        if (t_actor3.throwable() != null)
            throw t_actor3.throwable();
        t_actor3.purge();

        t_actor4.join();
        if (t_actor4.throwable() != null)
            throw t_actor4.throwable();
        t_actor4.purge();

        // arbiter runs only after all four joins returned without a throwable, and join gives it
        // visibility of every actor's writes to s and r.
        s.arbiter(r);

        counter.record(r, 1);

    }

    /**
     * Resource-check worker for actor1: runs the actor over every pair in the batch and returns
     * the difference of two getAllocatedBytes readings this thread takes before and after that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long prev = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long curr = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return curr - prev;
        }

        /**
         * Pairs index c of ss with index c of rs, so both arrays must hold at least size elements;
         * runWith builds them with exactly size.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];

                s.actor1(r);
            }
        }

        /**
         * Drops the array references once runWith has read result(); size is a primitive and needs
         * no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Identical to the actor1 resource thread except that each call is actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long prev = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long curr = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return curr - prev;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];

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
     * Works like the actor1 resource thread, but the loop indexes only ss because actor3 takes no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long prev = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long curr = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return curr - prev;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];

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
     * Same measurement wrapper for actor4, which also runs without results.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long prev = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long curr = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return curr - prev;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];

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
     * Estimator handed to config.adjustStrideCount. Each runWith call pushes a full batch of fresh
     * pairs through all four actors and records the outcomes into the counter it was built with,
     * so estimation runs also add results to that counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }


        /**
         * Adds to allocBuffer rather than overwriting it, so the buffer needs at least two slots:
         * [0] collects byte deltas from getAllocatedBytes and [1] collects elapsed nanoseconds.
         * Repeated calls on the same buffer add up.
         */
        @Override
        public void runWith(int size, long[] allocBuffer) {
            // Both start readings come before the arrays and pairs are allocated, so those
            // allocations count toward the calling thread's delta added at the end.
            long realTimeStart = System.nanoTime();
            long threadTimeStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];

            // Every slot gets its own fresh instance and result, so no pair carries state from a
            // previous call.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();

                ss[c] = s;
                rs[c] = r;
            }

            // All four threads receive the same arrays, so for each index the four actors act on
            // the same instance concurrently.
            org.openjdk.evbelix.infra.runners.LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each worker's own allocation delta is added after its join. Worked example: worker
            // deltas of 120, 0, 80 and 0 bytes plus 4000 from the calling thread's readings raise
            // allocBuffer[0] by 4200 in one call.
            try {
                t_actor1.join();
                allocBuffer[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor2.join();
                allocBuffer[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor3.join();
                allocBuffer[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor4.join();
                allocBuffer[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {}


            // Arbitration for the whole batch happens on the calling thread after the join block,
            // and every pair is arbitrated before any is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each result is recorded with weight 1, one record per pair in the batch.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // End readings come after recording, so the time added to [1] spans allocation, thread
            // start, actor runs, joins, arbitration and recording.
            long realTimeEnd = System.nanoTime();
            long threadTimeEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            allocBuffer[0] += threadTimeEnd - threadTimeStart;
            allocBuffer[1] += realTimeEnd - realTimeStart;
        }
    }

    /**
     * The counter is wired into the estimator here; how often runWith is called and with what size
     * is decided by config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the timed run and returns the four running threads without joining them; collecting
     * their Counters is left to the caller.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        int stride_size = config.strideSize;
        int stride_count = config.strideCount;

        // Worked example: strideSize 100 and strideCount 3 give scAll 300 pairs; each worker makes
        // three passes of 100 per round and calls awaitCheckpoint with 4, 8 and 12.
        int scAll = stride_size * stride_count;

        // One array pair is shared by all four workers for the whole run; later rounds reuse these
        // objects through evbelix_consume_reinit instead of allocating new ones.
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[scAll];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[scAll];

        for (int c = 0; c < scAll; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }

        // The sync is installed and control.stopping cleared before any worker starts, because
        // each worker reads workerSync at the top of its first round. The 4 matches the number of
        // worker threads added below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind here is ignored; each worker still binds itself separately to its own
        // entry in localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        // Capacity 4 matches the four workers added in actor order.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> result = new ArrayList<>(4);

        // The single-instance argument is null for every worker; they work only from ss and rs.
        result.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        result.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        result.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        result.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : result) {
            t.start();
        }

        // With config.time of zero or less the sleep is skipped and stopping is raised right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // continue
            }
        }

        // Workers never read control.stopping directly: it is read only when a worker constructs
        // the next WorkerSync, and a worker returns only when its round's sync.stopping is true.
        control.stopping = true;

        return result;
    }

    /**
     * Final drain for one worker: arbitrates and records pairs lo to hi into counter without
     * resetting them, since the worker returns right after this.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, int size, int c) {
        // Quarter split by integer division. Worked example with size 10: c=0 gives 0..2, c=1
        // gives 2..5, c=2 gives 5..7 and c=3 gives 7..10; each hi equals the next lo and c=3 ends
        // at size, so the four workers cover every index once with no overlap.
        int lo = c * size / 4;
        int hi = (c+1) * size / 4;
        for (int i = lo; i < hi; i++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final. This version also zeroes the instance and
     * result after recording, so the next round reuses the same objects without allocating. The
     * order matters: arbiter reads the state first, x1 and x2 are cleared only after that, and r
     * is recorded before r1..r5 are cleared.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s, int size, int c) {
        // Bounds use the same formula as the final drain, so a given pair is consumed by the same
        // worker in every round.
        int lo = c * size / 4;
        int hi = (c+1) * size / 4;
        for (int i = lo; i < hi; i++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s_local = ss[i];
            s_local.arbiter(r);
            s_local.x1 = 0;
            s_local.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    
    /**
     * Timed worker for actor1. As an inner class it reads config, control and workerSync of the
     * enclosing runner; it consumes quarter 0 of the pairs.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's sync reports stopping. Each round runs actor1 over all
         * pairs stride by stride, then arbitrates and records quarter 0 into the local counter lc,
         * which is returned once stopping is seen.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress run = org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.this;
            // Computed the same way as in internalRun, so the stride loop covers exactly the
            // arrays allocated there.
            int scAll = run.config.strideSize * run.config.strideCount;
            int stride_size = run.config.strideSize;

            // lc is private to this thread and accumulates over all rounds, so recording needs no
            // coordination with the other workers.
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> lc = new org.openjdk.evbelix.util.Counter<>();
            boolean affinity = run.config.localAffinity;
            // Slot 0 belongs to this worker and the other workers use slots 1 to 3, so the map
            // needs at least four entries when affinity is on.
            if (affinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(run.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, so a replacement of run.workerSync by another
                // worker mid-round does not change which sync this round uses.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = run.workerSync;

                int index = 0;
                // scAll is an exact multiple of stride_size, so the strides are contiguous and the
                // last one ends exactly at scAll.
                for (int c = 0; c < scAll; c += stride_size) {
                    int end = c + stride_size;
                    evbelix_stride_actor1(c, end);
                    // index grows by 4 per stride in every worker, so all four pass the same
                    // sequence of values to awaitCheckpoint.
                    index += 4;
                    sync.awaitCheckpoint(index);
                }

                // The stopping check comes after the full pass, so the last round still runs every
                // stride before the final drain.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(lc, ss, rs, null, scAll, 0);
                    return lc;
                }
                
                // In a continuing round the quarter is recorded and then reset, so the same
                // objects serve the next round.
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(lc, ss, rs, null, scAll, 0);
                // When tryStartUpdate returns true this worker installs the next round's sync,
                // passing in the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    run.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(run.control.stopping, 4, run.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it made the
                // replacement, before looping back to read run.workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Copies the array fields into locals before the loop so each step reads them from locals
         * rather than through this.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                
                // touching the result up front forces its null check before the actor runs
                int pending = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears only the references held by this thread object; the contents of the shared arrays
         * are left as they are.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

        /**
         * Worker for actor2 with quarter 1 and affinity slot 1; otherwise it follows the same
         * round, checkpoint and consume steps as actor1's worker.
         */
        public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Round loop identical to actor1's apart from the actor called and the quarter index 1
         * passed to both consume methods.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress run = org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.this;
            int scAll = run.config.strideSize * run.config.strideCount;
            int stride_size = run.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> lc = new org.openjdk.evbelix.util.Counter<>();
            boolean affinity = run.config.localAffinity;
            if (affinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(run.config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = run.workerSync;

                int index = 0;
                for (int c = 0; c < scAll; c += stride_size) {
                    int end = c + stride_size;
                    evbelix_stride_actor2(c, end);
                    index += 4;
                    sync.awaitCheckpoint(index);
                }

                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(lc, ss, rs, null, scAll, 1);
                    return lc;
                }
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(lc, ss, rs, null, scAll, 1);
                if (sync.tryStartUpdate()) {
                    run.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(run.control.stopping, 4, run.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 receives rs[c], the same result object actor1 receives for that index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                
                // touching the result up front forces its null check before the actor runs
                int pending = r.evbelix_trap;
                s.actor2(r);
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
         * Worker for actor3 with quarter 2 and affinity slot 2. actor3 takes no result, but this
         * worker still arbitrates, records and resets the results of its quarter.
         */
        public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress run = org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.this;
            int scAll = run.config.strideSize * run.config.strideCount;
            int stride_size = run.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> lc = new org.openjdk.evbelix.util.Counter<>();
            boolean affinity = run.config.localAffinity;
            if (affinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(run.config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = run.workerSync;

                int index = 0;
                for (int c = 0; c < scAll; c += stride_size) {
                    int end = c + stride_size;
                    evbelix_stride_actor3(c, end);
                    index += 4;
                    sync.awaitCheckpoint(index);
                }

                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(lc, ss, rs, null, scAll, 2);
                    return lc;
                }
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(lc, ss, rs, null, scAll, 2);
                if (sync.tryStartUpdate()) {
                    run.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(run.control.stopping, 4, run.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Indexes only ss, since actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                
                s.actor3();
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
         * Worker for actor4 with quarter 3 and affinity slot 3; its quarter always ends at scAll,
         * so it takes any remainder, for example indices 7..10 when scAll is 10.
         */
        public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * The four workers differ only in actor call, quarter index and affinity slot; their round
         * structure has to stay the same, since all four pass matching checkpoint values to the
         * shared sync.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress run = org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.this;
            int scAll = run.config.strideSize * run.config.strideCount;
            int stride_size = run.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> lc = new org.openjdk.evbelix.util.Counter<>();
            boolean affinity = run.config.localAffinity;
            if (affinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(run.config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = run.workerSync;

                int index = 0;
                for (int c = 0; c < scAll; c += stride_size) {
                    int end = c + stride_size;
                    evbelix_stride_actor4(c, end);
                    index += 4;
                    sync.awaitCheckpoint(index);
                }

                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(lc, ss, rs, null, scAll, 3);
                    return lc;
                }
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(lc, ss, rs, null, scAll, 3);
                if (sync.tryStartUpdate()) {
                    run.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(run.control.stopping, 4, run.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like actor3's stride, calls actor4 without a result for each index from start up to end.
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L2_S2__S1__S2_Test s = ss[c];
                
                s.actor4();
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
