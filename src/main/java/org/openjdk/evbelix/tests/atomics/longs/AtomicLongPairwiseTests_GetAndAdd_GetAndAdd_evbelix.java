/*
 * Runs a two-thread stress harness in which one worker calls actor1 and the other calls actor2 of
 * a GetAndAdd_GetAndAdd test on a shared array of S states, each writing into a JJ_Result per
 * element. sanityCheck first runs both actors once on a single state, then hands a resource
 * estimator to the config so stride counts can be sized from measured allocation and time.
 * internalRun allocates strideSize * strideCount states and results, starts both CounterThreads,
 * sleeps for config.time milliseconds and raises control.stopping. Workers walk the array stride
 * by stride, meeting at WorkerSync checkpoints, then each records and resets its own half before a
 * fresh WorkerSync is swapped in through the volatile workerSync field.
 */
package org.openjdk.evbelix.tests.atomics.longs;

/**
 * Extends Runner, whose config and control fields supply the stride sizes, run time, affinity
 * settings and stop flag used throughout.
 */
public final class AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Current checkpoint barrier shared by both workers; volatile so a replacement installed by
     * whichever worker wins tryStartUpdate is seen by the other when it rereads the field at the
     * top of its next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the test, state and result it was given; the actor2 variant below
     * mirrors it, and both are handed the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t;
        AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t, AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
         * Drops the references to test, state and result once the thread has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t;
        AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t, AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
     * Both threads share one S and one JJ_Result, so r ends up holding what the two actors wrote
     * during a single concurrent run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();

        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t = new AtomicLongPairwiseTests.GetAndAdd_GetAndAdd();

        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        // thread1 is joined and checked before thread2; a throwable from thread1 is rethrown
        // before thread2 is joined or its failure looked at.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        // Records the single outcome with weight 1.
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the change in
     * getAllocatedBytes across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read right before and after the loop, so the returned delta covers
            // only the test instance and the actor calls.
            long sz = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long sz2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return sz2 - sz;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t = new AtomicLongPairwiseTests.GetAndAdd_GetAndAdd();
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
     * Same as the actor1 resource thread but calls actor2 over the same arrays, so each element is
     * touched by both actors.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sz = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long sz2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return sz2 - sz;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t = new AtomicLongPairwiseTests.GetAndAdd_GetAndAdd();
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
     * Gives config.adjustStrideCount a way to measure one trial of a given size: cnts[0] collects
     * allocated bytes and cnts[1] elapsed nanoseconds, both added onto whatever the caller passed
     * in.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            AtomicLongPairwiseTests.GetAndAdd_GetAndAdd t = new AtomicLongPairwiseTests.GetAndAdd_GetAndAdd();

            // Each index gets its own fresh state and result, so the two actors meet pairwise at
            // index c just as in the real run.
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // An interrupted join skips that thread's byte count and purge; the trial still goes
            // on to record results and add the outer deltas.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ie) {
                // skip
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ie) {
                // skip
            }

            // Results of every trial are recorded into the sanity counter, so outcomes seen during
            // estimation are counted along with the API check.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The outer allocation delta covers the arrays, states and results built above and is
            // added to the per-actor deltas; cnts[1] gets the wall time of the whole trial.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
        // The estimator keeps the sanity counter, so every trial it is asked to run records its
        // results there.
        this.config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test = new AtomicLongPairwiseTests.GetAndAdd_GetAndAdd();

        // Total element count; with strideSize 100 and strideCount 10 this is 1000, split into 10
        // strides that both workers walk in step.
        int len = this.config.strideSize * this.config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }

        // Built with stopping false and a party count of 2, one per worker; control.stopping is
        // reset as well because workers copy it into each replacement WorkerSync.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, this.config.spinLoopStyle);
        control.stopping = false;

        // Binding is only tried when local affinity is on, and a failure leaves the run going
        // unbound.
        if (this.config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding failure is ignored
            }
        }

        // create and start threads
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        // Both workers get the same arrays and test instance; the pairing of actor1 and actor2 on
        // the same ls[c] and lr[c] is what the test exercises.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep and stopping is raised right after the threads
        // start.
        if (this.config.time > 0) {
            // let the test execute for the specified amount of time
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException ie) {
                // continue testing
            }
        }

        // signal the workers to stop
        control.stopping = true;
        // Threads are returned still running; each leaves its loop at the end of a pass once it
        // sees a WorkerSync whose stopping flag is set.
        return threads;
    }

    /**
     * Records the final results of one actor's half without resetting them. The half is
     * [actorIndex*len/2, (actorIndex+1)*len/2): with len 7, actor 0 takes 0..2 and actor 1 takes
     * 3..6, so the two halves cover every index exactly once even for odd len.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test, int len, int actorIndex) {
        int left = (actorIndex * len / 2);
        int right = ((actorIndex + 1) * len / 2);
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Between passes each worker records and resets only its own half, so the two workers never
     * write the same slots while doing so.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test, int len, int actorIndex) {
        int left = (actorIndex * len / 2);
        int right = ((actorIndex + 1) * len / 2);
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // A fresh S replaces the used one so the next pass starts from the initial state
            // rather than from the values left by this pass.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // Results are zeroed in place after recording, so the next pass writes into the same
            // objects from a clean start.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    
    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync of the
     * enclosing runner, and it owns the lower half of the arrays when consuming.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideSize * AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            // Pins this worker to the first entry of the affinity map when local affinity is on.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read into a local once per pass, so every checkpoint and the stopping test of
                // that pass use the same WorkerSync.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                for (int v = 0; v < len; v += stride) {
                   evbelix_stride_actor1(v, v + stride);
                   // check rises by 2 per stride, matching the 2 parties; with 10 strides the
                   // checkpoints awaited are 2, 4, up to 20.
                   check += 2;
                   sync.awaitCheckpoint(check);
                }

                // Stopping is only tested after a full pass, so a pass is never cut off partway
                // through the array.
                if (sync.stopping) {
                    break;
                }

                // Index 0 selects the lower half, from 0 up to len/2.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it; postUpdate is called on both paths.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // After stopping, the results of the last pass are counted but not reset.
            evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
            return cnt;
        }

        /**
         * Applies actor1 to every index in [left, right), using locals copied from the fields for
         * the loop.
         */
        private void evbelix_stride_actor1(int left, int right) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndAdd lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the arrays and test instance after the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    

    /**
     * Mirror of the actor1 worker: calls actor2, binds to localAffinityMap[1] and consumes the
     * upper half through actorIndex 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndAdd test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideSize * AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_GetAndAdd_GetAndAdd_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                for (int v = 0; v < len; v += stride) {
                   evbelix_stride_actor2(v, v + stride);
                   check += 2;
                   sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    break;
                }

                // Index 1 selects the upper half, from len/2 up to len.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
            return cnt;
        }

        /**
         * Applies actor2 to every index in [left, right), on the same state objects actor1 uses at
         * those indices.
         */
        private void evbelix_stride_actor2(int left, int right) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndAdd lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    
}
