/*
 * Drives a four-actor concurrency test on L1_L2_L2__S1__S2__S2_Test instances and tallies
 * IIIII_Result outcomes into Counters. sanityCheck first runs the actors once on a single
 * instance, then hands config.adjustStrideCount a TestResourceEstimator whose runWith runs the
 * actors over arrays of instances while measuring allocated bytes and elapsed time. internalRun
 * allocates strideSize * strideCount instance/result pairs and starts four worker threads, each
 * calling one actor method across every slot stride by stride. It then sleeps config.time
 * milliseconds and raises control.stopping. The workers share the volatile workerSync for
 * checkpoints, and after each pass each worker arbitrates and records a quarter of the slots,
 * resetting them unless that pass's sync says stop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

public final class L1_L2_L2__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
    public L1_L2_L2__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot wrapper used by evbelix_sanityCheck_API: it calls actor1 on s once, and the caller
     * checks throwable() after joining it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor given the result object; actor2, actor3 and actor4 are
            // called with no arguments.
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
     * Same one-shot wrapper as the actor1 variant, but calls actor2 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Same one-shot wrapper, calling actor3 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Same one-shot wrapper, calling actor4 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * Runs each actor once on one fresh test instance and one fresh result, then arbitrates and
     * records that single outcome with weight 1; a throwable raised inside an actor thread is
     * rethrown to sanityCheck.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result result = new org.openjdk.evbelix.infra.results.IIIII_Result();
        // The first constructor argument is null for all four threads; internalRun works only with
        // s and r.
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any is joined, so the actors can run concurrently on
        // the same instance.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Threads are joined in start order; the first one found with a throwable ends the check
        // by rethrowing it, so any later threads are then neither joined nor purged here.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        } else {
            thread3.purge();
        }
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        } else {
            thread4.purge();
        }
        // arbiter runs only after all four joins have returned, so it inspects the instance once
        // every actor has finished; the single outcome is then counted once.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check worker: runs actor1 over the first size slots of the shared arrays and
     * returns the byte difference reported by AllocProfileSupport.getAllocatedBytes around that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread construction and array setup
            // are outside this figure; e.g. readings 1000 and 1480 return 480.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            long allocSize = end - start;
            return allocSize;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            // Slot i pairs ss[i] with rs[i]; size must not exceed either array's length, which
            // runWith meets by allocating both arrays with exactly size elements.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Clears only the two array references; size is a primitive and holds nothing reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker but calls actor2 on each slot, which takes no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            long allocSize = end - start;
            return allocSize;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker but calls actor3 on each slot, with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            long allocSize = end - start;
            return allocSize;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker but calls actor4 on each slot, with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            long allocSize = end - start;
            return allocSize;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator given to config.adjustStrideCount; each runWith call builds size fresh
     * instance/result pairs, runs the four resource workers over them, then arbitrates and records
     * every outcome into the counter passed to the constructor.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            long startTime = java.lang.System.nanoTime();
            // Start readings are taken before the arrays are allocated, so the whole-call deltas
            // at the end include array and instance allocation as well as the actor runs,
            // arbitration and recording.
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            // Each slot gets its own instance and result, so two workers touch the same instance
            // only when they reach the same index.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test ls = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = ls;
            }
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_ResourceCheck_actor1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_ResourceCheck_actor2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_ResourceCheck_actor3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread EvbelixThread_ResourceCheck_actor4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four workers are started before any is joined so they run over the slots
            // concurrently.
            EvbelixThread_ResourceCheck_actor1.start();
            EvbelixThread_ResourceCheck_actor2.start();
            EvbelixThread_ResourceCheck_actor3.start();
            EvbelixThread_ResourceCheck_actor4.start();
            // An InterruptedException from join is swallowed: that worker's allocation figure is
            // not added and it is not purged, but the method carries on with the remaining joins.
            try {
                EvbelixThread_ResourceCheck_actor1.join();
                // Each worker's own allocation delta is summed into estimates[0].
                estimates[0] += EvbelixThread_ResourceCheck_actor1.result();
                EvbelixThread_ResourceCheck_actor1.purge();
            } catch (java.lang.InterruptedException ie) {}
            try {
                EvbelixThread_ResourceCheck_actor2.join();
                estimates[0] += EvbelixThread_ResourceCheck_actor2.result();
                EvbelixThread_ResourceCheck_actor2.purge();
            } catch (java.lang.InterruptedException ie) {}
            try {
                EvbelixThread_ResourceCheck_actor3.join();
                estimates[0] += EvbelixThread_ResourceCheck_actor3.result();
                EvbelixThread_ResourceCheck_actor3.purge();
            } catch (java.lang.InterruptedException ie) {}
            try {
                EvbelixThread_ResourceCheck_actor4.join();
                estimates[0] += EvbelixThread_ResourceCheck_actor4.result();
                EvbelixThread_ResourceCheck_actor4.purge();
            } catch (java.lang.InterruptedException ie) {}
            // Arbitration starts only after every join above has returned or been interrupted;
            // each outcome is then recorded with weight 1, size records in all.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = java.lang.System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-call memory delta is added on top of the per-worker deltas summed above;
            // e.g. worker deltas 100, 200, 0 and 50 plus a whole-call delta of 5000 raise
            // estimates[0] by 5350.
            estimates[0] += endMem - startMem;
            // Elapsed time spans allocation, the concurrent run, arbitration and recording.
            estimates[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws java.lang.Throwable {
        // The estimator records every resource-check outcome into the same counter the API check
        // used.
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // One slot per actor call within a pass; e.g. strideSize 50 and strideCount 4 give 200
        // slots, walked as strides [0,50), [50,100), [100,150) and [150,200).
        int totalStrides = strideSize * strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[totalStrides];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[totalStrides];
        // Every slot starts with its own fresh instance and result; between passes the workers
        // reset them in place instead of allocating again.
        for (int c = 0; c < totalStrides; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIIII_Result();
        }
        // Created with stopping false and 4, the number of workers; it has to be in place before
        // the threads start because each worker reads workerSync at the top of every pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Workers read control.stopping whenever one of them builds the next WorkerSync, so it
        // must be false before they start or the first replacement would already carry the stop
        // request.
        control.stopping = false;
        // Any exception from tryBind is caught and ignored, so the run continues without this
        // binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // do nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> threads = new java.util.ArrayList<>(4);
        // Every worker receives the same two arrays and null for s; the workers index into the
        // arrays.
        threads.add(new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread ct : threads) {
            ct.start();
        }
        // With config.time of zero or less there is no sleep and the stop flag is raised right
        // after the workers start; an interrupted sleep just ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException ie) {
                // do nothing
            }
        }
        // Workers never test control.stopping directly; it takes effect when the next WorkerSync
        // is built from it, and the workers leave after finishing the pass that uses that sync.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume for worker id: arbitrates and records the slots in its quarter without
     * resetting them, since the worker returns right after and runs no further pass.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, int totalStrides, int id) {
        // Slices by integer division: with 10 slots, ids 0 to 3 get [0,2), [2,5), [5,7) and
        // [7,10), so the slices meet without gaps and the last one ends at totalStrides.
        int startWorkSize = id * totalStrides / 4;
        int endWorkSize = (id + 1) * totalStrides / 4;
        for (int s2 = startWorkSize; s2 < endWorkSize; s2++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[s2];
            ss[s2].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consume for worker id: for each slot in its quarter it arbitrates, zeroes the
     * instance's x1 and x2, records the result, then zeroes r1 to r5, so the slot enters the next
     * pass from zero state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s, int totalStrides, int id) {
        // Uses the same slice formula as evbelix_ni_consume_final, so each slot is consumed by
        // exactly one of the four workers.
        int startWorkSize = id * totalStrides / 4;
        int endWorkSize = (id + 1) * totalStrides / 4;
        for (int s2 = startWorkSize; s2 < endWorkSize; s2++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[s2];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s0 = ss[s2];
            s0.arbiter(r);
            // The reset comes after arbiter has read the instance, so the outcome reflects this
            // pass before its values are cleared.
            s0.x1 = 0; s0.x2 = 0;
            counter.record(r, 1);
            // Zeroing follows counter.record, so the record call receives the result as arbitrated
            // rather than the cleared values.
            r.r1 = r.r2 = r.r3 = r.r4 = r.r5 = 0;
        }
    }

    /**
     * Measurement worker for actor1: an inner class so it can read the runner's config, control
     * and workerSync; it repeats passes over all slots until a pass's WorkerSync says stop, then
     * returns its Counter of outcomes from slice 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s) {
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
         * Each pass calls actor1 on every slot, stride by stride, waiting at a checkpoint after
         * each stride; after the pass it consumes slice 0 and takes part in replacing workerSync.
         * The only exit is the stopping branch.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // actor1's worker binds to index 0; the actor2, actor3 and actor4 workers use 1, 2
                // and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once into a local, so the whole pass, including the
                // stop test below, uses one WorkerSync even if another worker installs a new one
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                checkpoint = 0;
                // Because totalStrides is strideSize times strideCount, i takes exactly
                // strideCount values and the last stride ends at totalStrides.
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The target grows by 4, one per worker, for each stride: with strideCount 3
                    // the awaited values are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop test comes after the full pass, so this worker has run every slot
                // before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 0);
                    return counter;
                }
                // Slice 0 is consumed and reset before the WorkerSync update, which is where this
                // worker may build the sync for the next pass.
                evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 0);
                // Only a worker whose tryStartUpdate returns true builds the next WorkerSync,
                // taking its stopping value from control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on this pass's sync, whether or not it built the
                // replacement.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots start to end-1, passing each slot's own result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the slot array references once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Measurement worker for actor2; same pass loop as the actor1 worker, with affinity index 1
     * and consume slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each slot of the stride; no result is passed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s = ss[i];
                s.actor2();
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
     * Measurement worker for actor3; same pass loop as the actor1 worker, with affinity index 2
     * and consume slice 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s) {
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
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each slot of the stride; no result is passed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s = ss[i];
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
     * Measurement worker for actor4; same pass loop as the actor1 worker, with affinity index 3
     * and consume slice 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalStrides, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalStrides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each slot of the stride; no result is passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L2__S1__S2__S2_Test s = ss[i];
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

    /**
     * Shared by the four workers and replaced between passes; volatile so a replacement written by
     * one worker is visible to the other workers' later reads at the top of a pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

}
