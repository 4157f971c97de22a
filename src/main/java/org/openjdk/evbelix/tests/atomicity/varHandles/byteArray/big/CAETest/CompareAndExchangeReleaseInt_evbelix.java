/*
 * Runs a two-actor concurrency test over arrays of CompareAndExchangeReleaseInt states and
 * III_Result records, and counts how often each result occurs. sanityCheck first runs one state
 * once on two plain threads and rethrows any failure, then hands an estimator to the config that
 * times and measures allocation of whole batches. internalRun allocates strideSize * strideCount
 * state/result pairs, starts one CounterThread per actor, sleeps config.time milliseconds and then
 * raises control.stopping. Each worker walks every stride, meeting the other at WorkerSync
 * checkpoints, then judges, records and resets its own half of the arrays before the next pass. A
 * worker that finds its current sync stopping records its half once more and returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.CAETest;

/**
 * The only members of the state class this runner calls are actor1, actor2 and arbiter1, and each
 * test instance yields one III_Result.
 */
public final class CompareAndExchangeReleaseInt_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    public CompareAndExchangeReleaseInt_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The API check must run first, because it executes one instance end to end and rethrows
        // any actor failure before any stride sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state s, writing into r; purge drops the references
     * once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 thread above, but calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Both threads share one state and one result, so the arbiter sees both actors' effects on a
     * single instance. Joins run in order, so a throwable from t1 is rethrown before t2's is even
     * checked.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        CompareAndExchangeReleaseInt testFA = new CompareAndExchangeReleaseInt();
        org.openjdk.evbelix.infra.results.III_Result rFA = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, testFA, rFA);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, testFA, rFA);

        t1.start();
        t2.start();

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

        // arbiter1 runs only after both joins have returned without a throwable, so it reads the
        // final state after both actors finished.
        testFA.arbiter1(rFA);

        // The single observed outcome is recorded with a count of one.
        counter.record(rFA, 1);
    }

    /**
     * Thread for the resource check that runs actor1 across a whole batch and reports the bytes
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startingBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endingBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The result is the allocation difference, e.g. 1,000 bytes before and 1,640 after
            // gives 640.
            return endingBytes - startingBytes;
        }

        private void evbelix_check_actor1(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int totalSize) {
            // Visits indices 0 to totalSize - 1 in order; ss and rs must each hold at least
            // totalSize entries.
            for (int i = 0; i < totalSize; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startingBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endingBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endingBytes - startingBytes;
        }

        private void evbelix_check_actor2(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; every outcome it produces is recorded into the
     * runner's counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] measuredData) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            // Each index gets its own fresh state and result, so the two actors meet only on the
            // same index.
            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseInt t = new CompareAndExchangeReleaseInt();
                rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = t;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // If a join is interrupted, that thread's allocation and purge are skipped and the
            // method carries on.
            try {
                t1.join();
                measuredData[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Nothing to do
            }

            try {
                t2.join();
                measuredData[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Nothing to do
            }

            // Judging starts only after both joins, so each arbiter1 call sees both actors' writes
            // for its index.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Allocation here spans the whole call, from before the arrays were built to after
            // recording, and is added on top of the per-thread figures.
            measuredData[0] += endAlloc - startAlloc;
            measuredData[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // Stride count adjustment is left to the config, using the estimator built over the shared
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Both workers read this at the start of each pass and one of them replaces it between passes;
     * volatile makes the replacement visible to the other worker.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // For example, a stride size of 100 and a stride count of 50 give 5,000 state/result
        // pairs.
        int locSize = config.strideSize * config.strideCount;

        CompareAndExchangeReleaseInt[] locSS = new CompareAndExchangeReleaseInt[locSize];
        org.openjdk.evbelix.infra.results.III_Result[] locRR = new org.openjdk.evbelix.infra.results.III_Result[locSize];

        for (int c = 0; c < locSize; c++) {
            locSS[c] = new CompareAndExchangeReleaseInt();
            locRR[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }

        // false sits in the position where workers later pass control.stopping, and 2 matches the
        // two worker threads.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start, so the first syncs they create carry false.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and each worker still binds itself to its own
                // localAffinityMap entry.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // Gracefully continue when binding down below
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new java.util.ArrayList<>(2);
        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t1 = new EvbelixThread_actor1(locSS, locRR, null);
        threads.add(t1);

        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t2 = new EvbelixThread_actor2(locSS, locRR, null);
        threads.add(t2);

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }

        // With time <= 0 there is no sleep and stopping is raised at once; an interrupt only ends
        // the sleep early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }

        // Workers never read control.stopping directly; it reaches them through the next
        // WorkerSync one of them creates, so each worker finishes at least one more full pass.
        control.stopping = true;

        // The threads are returned still running; joining them and collecting their counters
        // happens outside this method.
        return threads;
    }

    /**
     * Part 0 covers [0, size/2) and part 1 covers [size/2, size), e.g. size 5 splits into 0..1 and
     * 2..4, so the two workers together cover each index exactly once. Results are judged and
     * recorded but not reset, because the run is ending.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, CompareAndExchangeReleaseInt test, int size, int part) {
        int from = part * size / 2;
        int to = (part + 1) * size / 2;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final pass, but after judging and recording it also puts a
     * fresh state at the index and zeroes the result fields, so the next pass starts from a new
     * instance.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, CompareAndExchangeReleaseInt test, int size, int part) {
        int from = part * size / 2;
        int to = (part + 1) * size / 2;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            ss[c].arbiter1(r);
            ss[c] = new CompareAndExchangeReleaseInt();

            counter.record(r, 1);
            r.r1 = 0;    r.r2 = 0;    r.r3 = 0;
        }
    }

    /**
     * Inner, not static, so it reads the outer runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor1(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Sizes are recomputed from config here and must match the array lengths built in
            // internalRun.
            int evbelix_size_local = config.strideSize * config.strideCount;
            int evbelix_strideSize_local = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // actor1 binds to map entry 0 and actor2 to entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is captured once per pass, so every checkpoint and the stopping test in
                // this pass use one instance even if workerSync is replaced.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < evbelix_size_local; c += evbelix_strideSize_local) {
                    evbelix_stride_actor1(c, c + evbelix_strideSize_local);
                    // Checkpoint numbers grow by two per stride, e.g. 2, 4, 6 for a stride count
                    // of 3, and both workers follow the same sequence.
                    sync.awaitCheckpoint(check += 2);
                }

                // A stopping sync ends the loop without reinitialising, leaving the last pass's
                // results for the final consumption.
                if (sync.stopping) {
                    break;
                } else {
                    // Only the lower half (part 0) is consumed here; actor2 handles part 1.
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_size_local, 0);
                    // Only the caller whose tryStartUpdate returns true installs the next sync,
                    // which carries the current value of control.stopping; both workers call
                    // postUpdate either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            // Records the last pass's lower half, which the loop left unconsumed when it broke.
            evbelix_ni_consume_final(counter, ss, rs, null, evbelix_size_local, 0);

            return counter;
        }

        private void evbelix_stride_actor1(int evbelix_from_local, int evbelix_to_local) {
            // Arrays are read into locals once per stride, and each index pairs state and result
            // at the same position.
            CompareAndExchangeReleaseInt[] ss_local = ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs_local = rs;
            for (int c = evbelix_from_local; c < evbelix_to_local; c++) {
                CompareAndExchangeReleaseInt s = ss_local[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs_local[c];
                int trapCaptured = r.evbelix_trap; // pick up a trap from the last iteration
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so they can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker that runs actor2, binds to map entry 1 and consumes the upper
     * half (part 1).
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor2(CompareAndExchangeReleaseInt[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            // Must give the same size and stride as actor1, or the two workers would walk
            // different checkpoint sequences.
            int evbelix_size_local = config.strideSize * config.strideCount;
            int evbelix_strideSize_local = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < evbelix_size_local; c += evbelix_strideSize_local) {
                    evbelix_stride_actor2(c, c + evbelix_strideSize_local);
                    sync.awaitCheckpoint(check += 2);
                }

                if (sync.stopping) {
                    break;
                } else {
                    // The upper half, part 1, is consumed here, complementing actor1's part 0.
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_size_local, 1);
                    // Same update protocol as actor1: whichever call returns true installs the new
                    // sync, and postUpdate always follows.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            // Final recording for the upper half after a stopping pass.
            evbelix_ni_consume_final(counter, ss, rs, null, evbelix_size_local, 1);

            return counter;
        }

        private void evbelix_stride_actor2(int evbelix_from_local, int evbelix_to_local) {
            CompareAndExchangeReleaseInt[] ss_local = ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs_local = rs;
            for (int c = evbelix_from_local; c < evbelix_to_local; c++) {
                CompareAndExchangeReleaseInt s = ss_local[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs_local[c];
                int trapCaptured = r.evbelix_trap; // pick up a trap from the last iteration
                s.actor2(r);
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
