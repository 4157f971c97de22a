/*
 * Drives the AddAndGet_GetAndSet test's actor1 and actor2 from two threads against shared S
 * objects and JJ_Result slots, and tallies the outcomes in Counter instances. sanityCheck first
 * runs both actors once on a single S, rethrowing any throwable. It then hands a
 * TestResourceEstimator to config.adjustStrideCount, so trial runs of given sizes report allocated
 * bytes and nanoseconds. internalRun allocates strideSize * strideCount pairs, starts one
 * CounterThread per actor, sleeps config.time milliseconds and then raises control.stopping. Each
 * worker walks the arrays stride by stride and meets the other at a WorkerSync checkpoint after
 * each stride; at the end of a pass it records and resets its half of the results, and a fresh
 * WorkerSync is installed for the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Replaced once per pass by whichever worker wins tryStartUpdate. It is volatile so the other
     * worker's read at the top of its next pass sees the new instance. internalRun seeds it before
     * any worker starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: a throwable from the API check propagates out of this method, so resource
     * estimation is never reached when an actor fails.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the S and result it shares with EvbelixThread_APICheck_actor2. The
     * caller inspects throwable() after join instead of receiving a value.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Called only after the caller has joined and checked this thread, so the finished thread
         * object stops keeping the test, S and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same as the actor1 thread but calls actor2, so the pair races on one S and one JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both actors get fresh shared objects and are joined in order. A throwable from actor1 is
     * thrown before actor2's is examined, so when both fail only the first one surfaces. The
     * single outcome is recorded once, after both threads have finished writing r.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet();

        org.openjdk.evbelix.infra.runners.VoidThread a0 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_APICheck_actor2(t, s, r);

        // Both threads are started before either is joined, so actor1 and actor2 can overlap in
        // time.
        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index of arrays it shares with EvbelixThread_ResourceCheck_actor2. It
     * returns the difference of the getAllocatedBytes readings taken around that loop; for
     * example, readings of 1000 and 1640 give 640.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * One AddAndGet_GetAndSet instance serves all indices. c runs from 0 to size - 1, so both
         * arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet();

            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 over the same arrays and reports its
     * own byte difference.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet();

            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Lets config.adjustStrideCount try a batch size. runWith builds size fresh S and JJ_Result
     * pairs, runs both actors over all of them in parallel and adds the byte and time costs into
     * cnts.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] gets the bytes reported by each worker plus the bytes measured here around the
         * whole run, and cnts[1] gets the elapsed nanoseconds. Both are added to rather than
         * overwritten, so repeated calls accumulate. With size 0 no actor call happens and only
         * the setup cost is counted.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = java.lang.System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet();

            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread a0 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // An interrupted join skips both adding this worker's byte count and its purge; the
            // results are still recorded below.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (java.lang.InterruptedException e) {
                // Ignore
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (java.lang.InterruptedException e) {
                // Ignore
            }

            // Each result slot is recorded once after the joins, so outcomes of the estimation
            // runs also reach the counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = java.lang.System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }

    }

    /**
     * The estimator keeps this counter, so outcomes of the trial runs land in the same counter as
     * the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.TestResourceEstimator(counter));
    }

    /**
     * len stays fixed for the whole run; for example, strideSize 4 and strideCount 3 give 12
     * slots, walked as strides [0,4), [4,8) and [8,12). The returned threads may still be running
     * when this method returns.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet();

        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }

        // The first sync is built with false, so the first pass ends in re-initialisation rather
        // than the final tally, even when config.time is 0 and control.stopping is raised at once.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Later WorkerSync instances receive control.stopping as their first argument, so the flag
        // must be false before the workers start building them.
        control.stopping = false;

        // Failures of tryBind are swallowed, which leaves affinity at best effort here; each
        // worker still calls bind on its own entry.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // Ignore
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);

        threads.add(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_actor1(ls, lr, test));
        threads.add(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less the sleep is skipped and stopping is raised immediately; an
        // interrupted sleep just ends the run early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // Carry on, nobody cares.
            }
        }
        // Workers never read this flag directly. It reaches them only through the next WorkerSync
        // a worker builds, and they finish on a pass whose sync reports stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally for worker a: records each result in its half without resetting it. The halves
     * come from integer division; for example, len 7 gives [0,3) for a 0 and [3,7) for a 1, so the
     * two workers together cover every index once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test, int len, int a) {
        int left = a * len  / 2;
        int right = (a + 1) * len / 2;

        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in worker a's half, then clears r1 and r2 for the next pass. The record
     * must come before the reset, or zeros would be counted. Each S in the half is replaced by a
     * newly allocated S.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test, int len, int a) {
        int left = a * len  / 2;
        int right = (a + 1) * len / 2;

        // "Deep" re-initialization: we do re-allocate here in order
        // to reset the false sharing patters.
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
cnt.record(r,1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static so it can read config, control and the enclosing workerSync. internalRun hands
     * back this worker's own Counter to the caller.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride in order and waits at checkpoints 2, 4, 6 and so on; with
         * strideCount 3 the pass ends at checkpoint 6. The sync is read once per pass, so the
         * whole pass uses one instance even after the other worker replaces the field.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();

            // Binds to the first entry of localAffinityMap; EvbelixThread_actor2 uses the second.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.this.workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is read from this pass's sync, which was built from control.stopping,
                // not from control itself.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                    // One of the workers installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    // Only publish after the new workerSync is in place.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on slots start to end - 1. Copying the fields into locals means they are
         * read once per stride instead of once per slot.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the arrays and test once the caller is done with this worker, so the thread
         * object no longer pins them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to localAffinityMap[1] and consumes
     * the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1, so both workers wait on the same checkpoint numbers
         * stride for stride.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.this.workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Passes a = 1, so this worker tallies indices from len / 2 (integer division)
                    // up to len - 1.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                    // One of the workers installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndSet_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    // Only publish after the new workerSync is in place.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on the same slots that actor1 handles in its matching stride, so each pair
         * of calls races on one S and one JJ_Result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndSet lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears the arrays and test once the caller is done with this worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
