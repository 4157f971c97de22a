/*
 * Runs the GetAndAdd_Set pair of actors from AtomicLongArrayPairwiseTests on two threads against
 * many fresh S states, and tallies each JJ_Result they leave. sanityCheck first runs both actors
 * once on one shared state and rethrows any error. It then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun builds arrays of strideSize * strideCount states and
 * results, starts one CounterThread per actor, and sets control.stopping after config.time
 * milliseconds. The two workers walk the whole array in strides and meet at WorkerSync
 * checkpoints; each then records and resets its own half before the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

public final class AtomicLongArrayPairwiseTests_GetAndAdd_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    public AtomicLongArrayPairwiseTests_GetAndAdd_Set_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    /**
     * Shared by both worker threads. Each round reads it once into a local, and the worker that
     * wins tryStartUpdate replaces it, so it is volatile to let the other worker see the new
     * instance.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        // The API check runs first, so an actor that throws fails the test before any resource
        // sizing starts.
        evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the state and result it shares with the actor2 thread, so both actors
     * race on one S and write into one JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_Set t;
        AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_Set t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            t.actor1(s, r);
        }
        /**
         * Drops the references after the join, so the test objects are no longer reachable through
         * this thread object.
         */
        public void purge() { t = null; s = null; r = null; }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_Set t;
        AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_Set t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            t.actor2(s, r);
        }
        public void purge() { t = null; s = null; r = null; }
    }
    
    /**
     * Gives a single end-to-end run of both actors. An exception thrown inside either actor is
     * kept by its VoidThread and rethrown here after join, and the result is recorded once in
     * counter only when neither thread threw.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_Set t = new AtomicLongArrayPairwiseTests.GetAndAdd_Set();
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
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
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over every prepared state and returns the bytes allocated meanwhile, read from
     * AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // For example, 4,000 bytes before and 36,000 after gives 32,000 as this thread's
            // result.
            return allocAfter - allocBefore;
        }
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            // Each resource thread makes its own GetAndAdd_Set instead of sharing one.
            AtomicLongArrayPairwiseTests.GetAndAdd_Set t = new AtomicLongArrayPairwiseTests.GetAndAdd_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        /**
         * Only the arrays are released; size stays.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2; both walk indices 0 to size - 1 over
     * the same two arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_Set t = new AtomicLongArrayPairwiseTests.GetAndAdd_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Lets the config time a batch of a given size and add its cost into cnts, where cnts[0]
     * collects allocated bytes and cnts[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }
        public void runWith(final int size, final long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_Set t = new AtomicLongArrayPairwiseTests.GetAndAdd_Set();
            // All states and results are allocated before the threads start, so both threads get
            // the same full arrays.
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the code still goes on to the second thread.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            // Each slot is recorded once, after the joins, so it holds the writes of both actors.
            for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The caller's allocation difference over the whole batch is added on top of the two
            // thread counts added above.
            cnts[0] += alloc2 - alloc1;
            // Elapsed time covers setup, both runs, the joins and recording.
            cnts[1] += time2 - time1;
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws java.lang.Throwable {
        // The estimator records each batch's results into the same counter that the API check
        // used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Returns the started threads, which may still be running. Each thread's counter comes from
     * its own internalRun once it meets a stopping WorkerSync.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_Set test = new AtomicLongArrayPairwiseTests.GetAndAdd_Set();
        // For example, strideSize 100 and strideCount 50 gives 5,000 states and 5,000 results.
        final int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // The first WorkerSync starts with stopping false and a count of two, one per actor
        // thread. control.stopping is cleared because later syncs copy it, and a leftover true
        // would end the run after one round.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the run continues unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {}
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = 
            new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // With config.time zero or less there is no sleep, so stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {}
        }
        // Workers never read this flag directly. It reaches them only through a WorkerSync built
        // after this point, so each worker first finishes the round it is in, plus any round whose
        // sync was made earlier.
        control.stopping = true;
        return threads;
    }
    /**
     * Splits the slots between the actors by index: actor 0 takes [0, len/2) and actor 1 takes
     * [len/2, len). With len 7, actor 0 records 0 to 2 and actor 1 records 3 to 6, so no slot is
     * counted twice or skipped. Results and states are left as they are.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Uses the same halving as evbelix_ni_consume_final. After recording each result it zeroes it
     * and replaces its state, so the slot is fresh for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // Recording comes before the reset, so the values counted are this round's r1 and r2.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * A non-static inner class, so it can read config, control and the shared workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_Set test;
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Works in rounds. It runs actor1 over every stride, waiting at a checkpoint after each.
         * If the round's sync is stopping, it records its half and returns; otherwise it records
         * and resets its half and moves to the next WorkerSync.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so a replacement published by the other worker
                // takes effect only in the next round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start,(start + stride));
                    // check rises by two per stride, matching the two workers given to WorkerSync;
                    // with 50 strides the last checkpoint is 100.
                    check+=2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter,ss,rs,test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter,ss,rs,test, len, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, taking
                // the current control.stopping. Both workers then call postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Fields are copied to locals before the per-slot loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
        AtomicLongArrayPairwiseTests.GetAndAdd_Set lt = test;
        AtomicLongArrayPairwiseTests.S[] ls = ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                // Reading the trap field and calling requireNonNull make a null result or state
                // fail with NullPointerException before the actor runs.
                int trap_r = r.evbelix_trap;
                java.util.Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as the actor1 thread, but it runs actor2, binds to localAffinityMap[1] and
     * consumes the upper half of the array.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_Set test;
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start,(start + stride));
                    check+=2;
                    sync.awaitCheckpoint(check);
                }
                // The check comes after the full stride loop, so a stopping round still runs both
                // actors on every slot before recording.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter,ss,rs,test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter,ss,rs,test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
        AtomicLongArrayPairwiseTests.GetAndAdd_Set lt = test;
        AtomicLongArrayPairwiseTests.S[] ls = ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                java.util.Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }
        /**
         * Clears the references held for the run.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
