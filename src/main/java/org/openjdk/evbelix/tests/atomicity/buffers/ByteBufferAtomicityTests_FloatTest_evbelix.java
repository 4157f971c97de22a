/*
 * Runs the two actors of the float buffer atomicity test concurrently and counts the J_Result
 * values they produce. A sanity pass first runs each actor once on a shared state, then measures
 * the allocation and time of batches through a resource estimator that adjusts the stride count.
 * The main run fills parallel arrays of states and results, starts two worker threads that sweep
 * every element stride by stride, and lets them run until a timed stop flag is raised. Each worker
 * keeps its own Counter and, after every full pass, records and resets only its own half of the
 * arrays.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

/**
 * Both actors call the same FloatTest instance on the same MyState and J_Result at each index, so
 * their effects meet in shared objects.
 */
public final class ByteBufferAtomicityTests_FloatTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.J_Result> {

    /**
     * Volatile because both workers read it at the top of each round, and whichever worker wins
     * tryStartUpdate replaces it with a fresh instance for the next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public ByteBufferAtomicityTests_FloatTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must finish before the resource check, since any exception from an actor is
     * rethrown there and ends the sanity pass early.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt) throws java.lang.Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the single state and result handed in by the API check, with no looping
     * or measurement.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
        org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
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
         * Drops the references once the thread has been joined, so the test objects can be
         * collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
        org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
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
     * One state and one result are shared by both threads, so this call exercises the real
     * concurrent path exactly once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
        org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest();
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // The threads are joined in order; if actor1 threw, that throwable propagates before
        // actor2 is joined or purged.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        // Only the single combined result is recorded, with a count of 1, after both actors have
        // written into it.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every element and returns the bytes allocated on this thread during the
     * run, measured as the difference of two readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
          org.openjdk.evbelix.infra.results.J_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings bracket only the actor loop, so creating the thread and its fields is
            // not counted in the returned delta.
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * The FloatTest is created inside the measured window, so its allocation is part of the
         * returned byte count.
         */
        private void evbelix_check_actor1( org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls,  org.openjdk.evbelix.infra.results.J_Result[] lr,
                int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest();
            for (int c = 0; c < size; c++) {
                 org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                 org.openjdk.evbelix.infra.results.J_Result r = lr[c];
                t.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 over the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
          org.openjdk.evbelix.infra.results.J_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        private void evbelix_check_actor2( org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls,  org.openjdk.evbelix.infra.results.J_Result[] lr,
                int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest();
            for (int c = 0; c < size; c++) {
                 org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                 org.openjdk.evbelix.infra.results.J_Result r = lr[c];
                t.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Gives the stride adjuster a way to time a batch of a chosen size and report its cost,
     * recording each batch's results into the shared counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds bytes into bytes_time_overall[0] and elapsed nanoseconds into
         * bytes_time_overall[1]; it accumulates rather than overwriting, so the caller can sum
         * over several calls.
         */
        @Override
        public void runWith(int element_size, long[] bytes_time_overall) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[element_size];
            org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[element_size];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest();
            for (int c = 0; c < element_size; c++) {
                 org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
                 org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, element_size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, element_size);
            a0.start();
            a1.start();
            // If a join is interrupted, that thread's byte delta is not added and the thread is
            // not purged, but the method still goes on to record results.
            try {
                a0.join();
                bytes_time_overall[0] += a0.result();
                a0.purge();
            } catch (java.lang.InterruptedException e) { }
            try {
                a1.join();
                bytes_time_overall[0] += a1.result();
                a1.purge();
            } catch (java.lang.InterruptedException e) { }
            // Every element's result is recorded once, with a count of 1, after both actors have
            // finished with it.
            for (int c = 0; c < element_size; c++) {
                cnt.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This outer delta covers the array setup and recording on the calling thread, and it
            // is added on top of the per-thread deltas already summed above.
            bytes_time_overall[0] += (alloc2 - alloc1);
            bytes_time_overall[1] += (time2 - time1);

        }

    }

    /**
     * Passes the estimator to the config, which uses its measurements to set the stride count used
     * later by internalRun.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Returns the started threads without joining them; each thread's Counter becomes available
     * only after it leaves its loop.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest();
        // Example: strideSize 100 and strideCount 50 give 5000 elements, and each worker sweeps
        // all 5000 in 50 strides per round.
        int len = config.strideSize * config.strideCount;
         org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[len];
         org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
            lr[c] = new org.openjdk.evbelix.infra.results.J_Result();
        }

        // The first WorkerSync is created with stopping false and two parties, so the workers
        // always complete at least one full round.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, so the test still runs without thread pinning.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // ignore bindings failure
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less the stop flag is raised at once, and the workers stop after
        // the round that follows.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // break early
            }
        }

        // The workers do not read this flag directly; it is copied into the next WorkerSync, so
        // the stop takes effect one round later.
        control.stopping = true;
        return threads;
    }

   /**
    * Records the results in the half of the arrays owned by worker a, without resetting them, for
    * the last round.
    */
   public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt,  org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls,  org.openjdk.evbelix.infra.results.J_Result[] lr,
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test, int len, int a) {
        // Worker 0 takes [0, len/2) and worker 1 takes [len/2, len); for len 7 that is 0..2 and
        // 3..6, so the halves never overlap and together cover every index.
        int left = (a*len) / 2;
        int right = ((a+1)*len) / 2;
        for (int c = left; c < right; c++) {
             org.openjdk.evbelix.infra.results.J_Result r = lr[c];
             org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in worker a's half, then gives the element a fresh state and clears the
     * result so the next round starts clean.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt,  org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls,  org.openjdk.evbelix.infra.results.J_Result[] lr,
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test, int len, int a) {
        int left = (a*len) / 2;
        int right = ((a+1)*len) / 2;
        for (int c = left; c < right; c++) {
             org.openjdk.evbelix.infra.results.J_Result r = lr[c];
             org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
            // A new MyState is stored in the array, while the old reference s is left unused.
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
            cnt.record(r, 1);
            // Only r1 is reset, since it is the single result field this test writes.
            r.r1 = 0;
        }
    }

    /**
     * An inner, non-static class, so it reads the outer runner's config, control and workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {
         org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
         org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test;

        public EvbelixThread_actor1( org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss,  org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

    /**
     * Repeats full passes over the arrays until a round's WorkerSync reports stopping, then
     * returns this worker's private Counter.
     */
    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor1() {
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt =
        new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
        // Worker 0 pins itself to the first entry of the affinity map, and worker 1 to the second.
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }
        for (;;) {
            // The sync object is read once per round, so a replacement made by the other worker
            // does not affect a round already in progress.
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int check = 0;
            // check grows by 2 after each stride, the same party count given to WorkerSync, and
            // awaitCheckpoint is called with it so both workers move through the strides together.
            for (int start = 0; start < len; start += stride) {
                evbelix_stride_actor1 (start, (start + stride));
                check += 2;
                sync.awaitCheckpoint(check);
            }
            // The stop test comes only after a full pass, so the final round still runs every
            // element before results are recorded.
            if (sync.stopping) {
                ByteBufferAtomicityTests_FloatTest_evbelix.evbelix_ni_consume_final (cnt, ss, rs, test, len, 0);
                break;
            } else {
                // Each worker records and resets only its own half, so the two workers never write
                // the same element during this step.
                ByteBufferAtomicityTests_FloatTest_evbelix.evbelix_consume_reinit (cnt, ss, rs, test, len, 0);
            }
            // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
            // current control.stopping into it.
            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            // Called by both workers after the possible replacement, before either reads
            // workerSync again at the top of the loop.
            sync.postUpdate();
        }
        return cnt;
    }

    /**
     * Copies the fields into locals, then runs actor1 on each index in [start, end).
     */
    private void evbelix_stride_actor1(int start, int end) {
          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest lt = test;
          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
          org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
        for (int c = start; c < end; c++) {
             org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
             org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
             lt.actor1(s, r);
        }
    }

        /**
         * Clears the arrays and test so they can be collected after the thread ends.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Mirror of the actor1 worker, calling actor2 and owning the upper half of the arrays during
     * consume.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {
         org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
         org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest test;

        public EvbelixThread_actor2( org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss,  org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

    /**
     * Same round structure as actor1, with affinity slot 1 and consume index 1.
     */
    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor2() {
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt =
        new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }
        for (;;) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int check = 0;
            for (int start = 0; start < len; start += stride) {
                evbelix_stride_actor2 (start, (start + stride));
                check += 2;
                sync.awaitCheckpoint(check);
            }
            if (sync.stopping) {
                ByteBufferAtomicityTests_FloatTest_evbelix.evbelix_ni_consume_final (cnt, ss, rs, test, len, 1);
                break;
            } else {
                ByteBufferAtomicityTests_FloatTest_evbelix.evbelix_consume_reinit (cnt, ss, rs, test, len, 1);
            }
            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return cnt;
    }

    /**
     * Runs actor2 on each index in [start, end) using local copies of the fields.
     */
    private void evbelix_stride_actor2(int start, int end) {
          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.FloatTest lt = test;
          org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
          org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
        for (int c = start; c < end; c++) {
             org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
             org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
             lt.actor2(s, r);
        }
    }

        /**
         * Clears the references held by this worker once it has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
