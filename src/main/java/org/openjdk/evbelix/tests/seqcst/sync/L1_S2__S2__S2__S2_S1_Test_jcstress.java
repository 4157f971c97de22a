/*
 * Runs a four-actor concurrency test over arrays of L1_S2__S2__S2__S2_S1_Test instances and
 * tallies III_Result outcomes into Counters. sanityCheck runs all four actors once on one shared
 * instance. It then hands a resource estimator to config.adjustStrideCount; the estimator times a
 * batch of a given size and measures its allocation. internalRun allocates size = strideSize *
 * strideCount instance/result pairs and starts four CounterThreads, each sweeping the whole array
 * stride by stride. After config.time milliseconds it sets control.stopping. Between passes each
 * worker arbitrates, records and resets its own quarter of the arrays, and a worker whose
 * tryStartUpdate succeeds swaps a fresh WorkerSync into the shared volatile field.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.runners.VoidThread;

/**
 * Runner over III_Result outcomes; config and control are inherited fields that every method here
 * reads.
 */
public final class L1_S2__S2__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Volatile because the main thread creates it and any worker may replace it between passes.
     * Workers copy it into a local at the top of each pass, so a whole pass uses one instance even
     * if the field changes meanwhile.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2__S2__S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, then the resource check, and both record into the same counter. A
     * Throwable raised by any actor in the API check propagates out before the resource check
     * starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread that performs one actor1 call on a single shared instance. Of the four actors, only
     * actor1 receives the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // One call only; the caller joins this thread before using the result.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clears references after the join so the instance and result can be collected.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, but actor2 is called with no arguments.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Same shape as the actor1 API thread, but calls actor3 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Same shape as the actor1 API thread, but calls actor4 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs each of the four actors exactly once, concurrently, on one fresh instance and one
     * result object, then arbitrates and records a single outcome.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();

        // The first constructor argument is passed as null, so only the instance and result are
        // supplied.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        // Threads are joined in t1 to t4 order. The first stored throwable found is rethrown at
        // once, before any later thread is joined or purged.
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
        // arbiter runs only after all four joins have returned, so it observes every actor's
        // effects.
        s.arbiter(r);
        // Records exactly one occurrence of this single outcome.
        counter.record(r, 1);
    }

    /**
     * Resource-check thread whose long result is the difference between two getAllocatedBytes
     * readings taken around its loop. For example, readings of 1000 and 1400 yield 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Calls actor1 on indexes 0 through count-1. Each index has its own instance/result pair,
         * and the four resource threads meet on the same index.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];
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
     * Same as the actor1 resource thread, but calls actor4 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];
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
     * Estimator that runs one batch of a given size and adds to the caller's totals rather than
     * overwriting them. results[0] accumulates allocated bytes and results[1] accumulates elapsed
     * nanoseconds, so the array needs at least two slots.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        /**
         * Outcomes produced during estimation are recorded here, so they join the sanity-check
         * tallies.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both baselines are taken before the arrays are built, so the closing deltas also
            // cover allocation, thread runs, arbitration and recording.
            long start = System.nanoTime();
            long mem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Builds a fresh instance/result pair for every index, so each batch starts from newly
            // constructed objects.
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test();
                ss[i] = s;
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                rs[i] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If the join is interrupted, that thread's allocation figure and purge are skipped
            // and the next thread is joined anyway.
            try {
                t1.join();
                // Adds each thread's own allocation delta. The delta measured around the whole
                // method is added separately at the end.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex)  {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex)  {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex)  {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex)  {}
            // Arbitration waits until all joins are done. Recording happens in a separate loop
            // afterwards, so the counter gets exactly size entries; a size of 3 yields 3 records.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long end = System.nanoTime();
            long mem2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Example: baselines of 5000 bytes and 100 ns with closing readings of 9000 and 600
            // add 4000 to results[0] and 500 to results[1].
            results[0] += (mem2 - mem);
            results[1] += (end - start);
        }
    }

    /**
     * Binds the estimator to the sanity counter and lets config.adjustStrideCount drive it, which
     * may change strideCount before internalRun reads it.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started worker threads without joining them. Each worker's own internalRun
     * returns the Counter it filled.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Total number of pairs; for example, strideSize 10 and strideCount 5 give 50. Because
        // size is an exact multiple of strideSize, the stride loops never step past the end.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[size];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test();
            ss[i] = s;
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            rs[i] = r;
        }
        // Created before any worker starts, so the first read of workerSync in every worker sees
        // this instance. Its first argument is false, where workers later pass control.stopping.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the workers start. Workers read control.stopping only when they build a
        // replacement WorkerSync, so a stop request reaches them at the next pass boundary.
        control.stopping = false;

        // Binding failures are ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {}
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new java.util.ArrayList<>(4);
        // Every worker shares the same two arrays, and no single test instance is passed.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }
        
        // With a non-positive time the sleep is skipped and stopping is set right away. An
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {}
        }
        control.stopping = true;
        
        return threads;
    }

    /**
     * Arbitrates and records this thread's quarter of the arrays without resetting anything.
     * Multiplying before dividing spreads the remainder: for size 10, threads 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10), covering every index exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, int size, int threadId) {
        // The s parameter is not read; only the two arrays are used.
        int from = threadId * size / 4;
        int cutoff = (threadId + 1) * size / 4;
        for (int i = from; i < cutoff; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording it zeroes the instance and
     * result fields, so the next pass starts from zeroed values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s, int size, int threadId) {
        int from = threadId * size / 4;
        int cutoff = (threadId + 1) * size / 4;
        for (int i = from; i < cutoff; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s0 = ss[i];
            // The instance fields are zeroed only after arbiter has read them.
            s0.arbiter(r);
            {
		s0.x1 = 0;
		s0.x2 = 0;
            }
            // The result is passed to record before its fields are zeroed below.
            counter.record(r, 1);
            {
		r.r1 = 0;
		r.r2 = 0;
		r.r3 = 0;
            }
        }
    }

    /**
     * Inner class, so it reads the enclosing runner's config, control and workerSync. Each worker
     * fills its own Counter, and the worker counters are returned separately.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t0) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t0;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Recomputed here from config rather than passed in, so it must match the size the
            // arrays were allocated with in internalRun.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Workers 1 to 4 bind to localAffinityMap entries 0 to 3 respectively.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot taken once per pass. A replacement installed by another worker is seen
                // only at the next pass.
                org.openjdk.evbelix.infra.runners.WorkerSync localSync = workerSync;
                int updIters = 0;

                // With size 50 and strideSize 10 this makes five strides, and updIters passes 4,
                // 8, 12, 16 and 20 to awaitCheckpoint.
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    updIters += 4;
                    localSync.awaitCheckpoint(updIters);
                }

                // Stopping is checked only after a full pass. The results of the final pass are
                // therefore never reset here; evbelix_ni_consume_final consumes them once, after
                // the loop.
                if (localSync.stopping) {
                    break;
                }

                // Thread 0 arbitrates, records and resets slice [0, size/4) before the next pass
                // overwrites the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // The replacement is built from the current control.stopping, so once the main
                // thread sets it the following pass ends in a break.
                if (localSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old sync, whether or not its own tryStartUpdate
                // succeeded.
                localSync.postUpdate();
            }

            // Consumes slice 0 of the last pass, whose results were left in place when the loop
            // broke.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);

            return counter;
        }

        /**
         * Runs actor1 on each index in [from, to), passing that index's own result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];

                int trap = r.evbelix_trap;

                // Run the test:
                s.actor1(r);
            }
        }

        /**
         * Drops array references once the runner is finished with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same loop as worker 1 but runs actor2, binds to localAffinityMap[1] and owns slice 1 of the
     * arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t0) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t0;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync localSync = workerSync;
                int updIters = 0;

                // Same stride walk and checkpoint counts as worker 1, so every worker passes
                // through identical checkpoint values.
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    updIters += 4;
                    localSync.awaitCheckpoint(updIters);
                }

                // Reads the flag from this pass's snapshot, not from control.stopping.
                if (localSync.stopping) {
                    break;
                }

                // Thread 1 owns [size/4, 2*size/4); for size 10 that is [2,5).
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (localSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                localSync.postUpdate();
            }

            // Consumes slice 1 of the last pass without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);

            return counter;
        }

        /**
         * Runs actor2 on each index in [from, to); the result array is not touched here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];

                // Run the test:
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same loop as worker 1 but runs actor3, binds to localAffinityMap[2] and owns slice 2 of the
     * arrays.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t0) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = t0;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync localSync = workerSync;
                int updIters = 0;

                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    updIters += 4;
                    localSync.awaitCheckpoint(updIters);
                }

                if (localSync.stopping) {
                    break;
                }

                // Thread 2 owns [2*size/4, 3*size/4); for size 10 that is [5,7).
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (localSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                localSync.postUpdate();
            }

            // Consumes slice 2 of the last pass without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);

            return counter;
        }

        /**
         * Runs actor3 on each index in [from, to).
         */
        private void evbelix_stride_actor3(int from, int to) {
            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];

                // Run the test:
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same loop as worker 1 but runs actor4, binds to localAffinityMap[3] and owns the last slice
     * of the arrays.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test t0) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = t0;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync localSync = workerSync;
                int updIters = 0;

                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    updIters += 4;
                    localSync.awaitCheckpoint(updIters);
                }

                if (localSync.stopping) {
                    break;
                }

                // Thread 3 owns [3*size/4, size), which ends exactly at size; for size 10 that is
                // [7,10).
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (localSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                localSync.postUpdate();
            }

            // Consumes the last slice of the final pass without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);

            return counter;
        }

        /**
         * Runs actor4 on each index in [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            // Local critical variables:
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S2__S2__S2_S1_Test s = ss[i];

                // Run the test:
                s.actor4();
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
