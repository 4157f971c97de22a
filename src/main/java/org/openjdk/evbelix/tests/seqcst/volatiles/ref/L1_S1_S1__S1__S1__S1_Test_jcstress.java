/*
 * Runs a four-thread test over many L1_S1_S1__S1__S1__S1_Test instances and counts each instance's
 * LL_Result outcome in Counters. sanityCheck first runs a single instance on four plain threads so
 * that any throwable from an actor is rethrown. It then passes a TestResourceEstimator to config,
 * which times and measures allocation for whole runs of a given size. internalRun allocates
 * strideSize * strideCount state/result pairs and starts four CounterThreads, each calling one
 * actor method on every pair, stride by stride, with a checkpoint on the shared WorkerSync after
 * each stride. Between rounds each thread arbitrates, records and resets its own quarter of the
 * pairs, and the volatile workerSync field, replaced by one thread per round, carries the stop
 * flag set after config.time milliseconds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

/**
 * Runner of LL_Result: every state object's outcome is held in an LL_Result, and arbiter plus
 * Counter.record turn it into a tally.
 */
public final class L1_S1_S1__S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LL_Result> {

    /**
     * Shared by all four worker threads and read once at the top of each round. It is volatile so
     * that a replacement published by the thread that wins tryStartUpdate is seen by the other
     * three in their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1_S1__S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwing actor fails the sanity check
     * before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the shared state. It is the only
     * actor that is given the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    
        /**
         * Every construction in this file passes null here, so internalRun never reads owner.
         */
        L1_S1_S1__S1__S1__S1_Test owner;
        L1_S1_S1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LL_Result r;
    
        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S1__S1_Test owner, L1_S1_S1__S1__S1__S1_Test s,
                                              org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            // actor1 is the only actor that writes into r. actor2, actor3 and actor4 take no
            // result argument.
            s.actor1(r);
        }
    
        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the finished thread object
            // no longer keeps the state and result reachable.
            owner = null;
            s = null;
            r = null;
        }
    }
 
    /**
     * Same shape as the actor1 check thread, but it calls actor2 and never touches r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    
        L1_S1_S1__S1__S1__S1_Test owner;
        L1_S1_S1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LL_Result r;
    
        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S1__S1_Test owner, L1_S1_S1__S1__S1__S1_Test s,
                                              org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            s.actor2();
        }
    
        @Override
        public void purge() {
            owner = null;
            s = null;
            r = null;
        }
    }
 
    /**
     * Same shape as the actor1 check thread, but it calls actor3 and never touches r.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    
        L1_S1_S1__S1__S1__S1_Test owner;
        L1_S1_S1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LL_Result r;
    
        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S1__S1_Test owner, L1_S1_S1__S1__S1__S1_Test s,
                                              org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            s.actor3();
        }
    
        @Override
        public void purge() {
            owner = null;
            s = null;
            r = null;
        }
    }
 
    /**
     * Same shape as the actor1 check thread, but it calls actor4 and never touches r.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
    
        L1_S1_S1__S1__S1__S1_Test owner;
        L1_S1_S1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.LL_Result r;
    
        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S1__S1_Test owner, L1_S1_S1__S1__S1__S1_Test s,
                                              org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            s.actor4();
        }
    
        @Override
        public void purge() {
            owner = null;
            s = null;
            r = null;
        }
    }
 
    /**
     * Exercises the whole actor/arbiter API exactly once: four threads act on one shared state s
     * and one result r, then arbiter fills r and one outcome is recorded. It yields a single
     * sample and exists to raise any exception from the actors.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
        L1_S1_S1__S1__S1__S1_Test s = new L1_S1_S1__S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.LL_Result r = new org.openjdk.evbelix.infra.results.LL_Result();

        org.openjdk.evbelix.infra.runners.VoidThread pActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread pActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread pActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread pActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same state
        // instead of running one after another.
        pActor1.start();
        pActor2.start();
        pActor3.start();
        pActor4.start();

        // Joins happen in thread order, and the first stored throwable found is rethrown at once.
        // If actor1 failed, threads 2 to 4 are then neither joined here nor purged.
        pActor1.join();
        if (pActor1.throwable() != null) {
           throw pActor1.throwable();
        }
        pActor1.purge();
        pActor2.join();
        if (pActor2.throwable() != null) {
           throw pActor2.throwable();
        }
        pActor2.purge();
        pActor3.join();
        if (pActor3.throwable() != null) {
           throw pActor3.throwable();
        }
        pActor3.purge();
        pActor4.join();
        if (pActor4.throwable() != null) {
           throw pActor4.throwable();
        }
        pActor4.purge();
        // arbiter runs only after all four joins have returned, so it sees every actor's writes.
        // Recording r with a count of 1 adds exactly one sample to counter.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first iters pairs and returns the
     * allocated-bytes difference around that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int iters;
    
        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S1__S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                                   int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
    
        @Override
        public long internalRun() {
            // The byte reading is taken just before and just after the loop, so thread creation
            // and start-up cost are not counted.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        private void evbelix_check_actor1(L1_S1_S1__S1__S1__S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                           int iters) {
            // Assumes both arrays hold at least iters filled entries. runWith sizes them to
            // exactly iters, and iters of zero runs nothing and returns the difference of two
            // back-to-back readings.
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }
    
        @Override
        public void purge() {
            // iters is not cleared, because it is a primitive and holds no reference.
            ss = null;
            rs = null;
        }
     
    }
 
    /**
     * Same as the actor1 resource thread, but it calls actor2, which takes no result, so rs is
     * held but never read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int iters;
    
        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S1__S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                                   int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
    
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        private void evbelix_check_actor2(L1_S1_S1__S1__S1__S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                           int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
     
    }
 
    /**
     * Same as the actor1 resource thread, but it calls actor3 on each state and never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int iters;
    
        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S1__S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                                   int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
    
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        private void evbelix_check_actor3(L1_S1_S1__S1__S1__S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                           int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
     
    }
 
    /**
     * Same as the actor1 resource thread, but it calls actor4 on each state and never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int iters;
    
        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S1__S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                                   int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
    
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
    
        private void evbelix_check_actor4(L1_S1_S1__S1__S1__S1_Test[] ss,
                                           org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                           int iters) {
            for (int c = 0; c < iters; c++) {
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
     * Runs one complete, unsynchronized round of iters fresh pairs on four threads and reports its
     * cost to config.adjustStrideCount. Its outcomes also go into the counter given to
     * sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter;
    
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) {
            this.counter = counter;
        }
    
        /**
         * Adds to out rather than overwriting it: out[0] gets the per-thread byte counts plus the
         * whole-call byte difference, and out[1] gets elapsed nanoseconds. The caller must pass an
         * array of at least two elements and zero it if it wants a fresh total.
         */
        @Override
        public void runWith(int iters, long[] out) {
            // Both start readings are taken before the arrays are built, so the allocation and
            // time of setting up iters pairs count toward the estimate.
            long sTime = System.nanoTime();
            long sAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    
            L1_S1_S1__S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1__S1_Test[iters];
            org.openjdk.evbelix.infra.results.LL_Result[] rs = new org.openjdk.evbelix.infra.results.LL_Result[iters];

            // Each index gets its own state and result, so threads never share a state across
            // indices. The actor threads later index both arrays with the same c.
            for (int c = 0; c < iters; c++) {
                L1_S1_S1__S1__S1__S1_Test s = new L1_S1_S1__S1__S1__S1_Test();
                org.openjdk.evbelix.infra.results.LL_Result r = new org.openjdk.evbelix.infra.results.LL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread pActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread pActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread pActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            org.openjdk.evbelix.infra.runners.LongThread pActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            // The threads run without any WorkerSync, so each sweeps all iters entries at its own
            // pace rather than stride by stride.
            pActor1.start();
            pActor2.start();
            pActor3.start();
            pActor4.start();
            // An interrupted join skips that thread's result and its purge, and the estimate then
            // silently lacks that thread's bytes. The remaining joins still run.
            try {
                pActor1.join();
                out[0] += pActor1.result();
                pActor1.purge();
            } catch (InterruptedException e) {
               // nothing
            }
            try {
                pActor2.join();
                out[0] += pActor2.result();
                pActor2.purge();
            } catch (InterruptedException e) {
               // nothing
            }
            try {
                pActor3.join();
                out[0] += pActor3.result();
                pActor3.purge();
            } catch (InterruptedException e) {
               // nothing
            }
            try {
                pActor4.join();
                out[0] += pActor4.result();
                pActor4.purge();
            } catch (InterruptedException e) {
               // nothing
            }
            // arbiter runs only after every join above has returned, so all four actors have
            // finished on each state by then.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
               counter.record(rs[c], 1);
            }

            // Example: if the four threads report 1000, 0, 0 and 0 bytes and the whole call
            // allocated 5000, out[0] grows by 6000 and out[1] by the elapsed nanoseconds.
            long fTime = System.nanoTime();
            long fAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            out[0] += fAlloc - sAlloc;
            out[1] += fTime - sTime;
        }
     
    }
 
    /**
     * Lets config choose strideCount using the estimator. Every run the estimator makes also
     * records its outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds all pairs, resets control.stopping, optionally binds this thread, starts the four
     * workers, waits config.time milliseconds, sets the stop flag and returns the still-running
     * threads. Each thread yields its Counter from its own internalRun.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 50 give 5000 pairs. Each worker recomputes this
        // same product, so its indices match these arrays.
        int totalIters = config.strideSize * config.strideCount;
        L1_S1_S1__S1__S1__S1_Test pStates[] = new L1_S1_S1__S1__S1__S1_Test[totalIters];
        org.openjdk.evbelix.infra.results.LL_Result pResults[] = new org.openjdk.evbelix.infra.results.LL_Result[totalIters];
        for (int c = 0; c < totalIters; c++) {
            L1_S1_S1__S1__S1__S1_Test s = new L1_S1_S1__S1__S1__S1_Test();
            org.openjdk.evbelix.infra.results.LL_Result r = new org.openjdk.evbelix.infra.results.LL_Result();
            pStates[c] = s;
            pResults[c] = r;
        }
        // The 4 must equal the number of worker threads added below. Each round's replacement
        // WorkerSync is built with the same count and spin style.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Must be reset before the workers start, since a replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        // Binding failures are ignored, so a run without affinity support goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result>> threads = new java.util.ArrayList<>(4);
        // The single-state argument is null for every worker. Only the shared arrays are used.
        threads.add(new EvbelixThread_actor1(pStates, pResults, null));
        threads.add(new EvbelixThread_actor2(pStates, pResults, null));
        threads.add(new EvbelixThread_actor3(pStates, pResults, null));
        threads.add(new EvbelixThread_actor4(pStates, pResults, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the wait, so stopping is set right after the threads start.
        // Workers still finish at least the round they are in, because the stop flag is checked
        // only after a full sweep of strides.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing
            }
        }
        // Setting this does not stop a round already in progress. It takes effect through the next
        // replacement WorkerSync built in the reinit path.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally for one worker: arbitrates and records its quarter of the pairs without
     * resetting them. The four slices together cover every index exactly once. The s parameter is
     * unused, and callers pass null.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter,
                                       L1_S1_S1__S1__S1__S1_Test[] ss,
                                       org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                       L1_S1_S1__S1__S1__S1_Test s,
                                       int totalIters, int localThreadId) {
        // Example with totalIters 10: thread 0 gets 0 to 2, thread 2 gets 5 to 7 and thread 3 gets
        // 7 to 10. Integer division makes the slices tile the range with no gap or overlap.
        int from = localThreadId * totalIters / 4;
        int to = (localThreadId + 1) * totalIters / 4;
        for (int c = from; c < to; c++) {
           org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
           ss[c].arbiter(r);
           counter.record(r, 1);
        }
    }
    
    /**
     * Per-round tally that also prepares the pairs for reuse in the next round, so the arrays are
     * never reallocated while the test runs.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter,
                                               L1_S1_S1__S1__S1__S1_Test[] ss,
                                               org.openjdk.evbelix.infra.results.LL_Result[] rs,
                                               L1_S1_S1__S1__S1__S1_Test s,
                                               int totalIters, int localThreadId) {
        // This uses the same slice bounds as evbelix_ni_consume_final. For example, with 10
        // entries, thread 1 handles indices 2, 3 and 4.
        int from = localThreadId * totalIters / 4;
        int to = (localThreadId + 1) * totalIters / 4;
        for (int c = from; c < to; c++) {
           org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
           L1_S1_S1__S1__S1__S1_Test s2 = ss[c];
           // arbiter must run before x1 is cleared, and record must come before r1 and r2 are
           // cleared, or the next round's outcome would mix with this one's.
           s2.arbiter(r);
           s2.x1 = null;
           counter.record(r, 1);
           r.r1 = null;
           r.r2 = null;
        }
    }


    /**
     * Inner, non-static worker, so it reads the outer config, control and workerSync directly. It
     * runs actor1 on every pair and returns the Counter filled by its slice of each round's tally.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
    
        L1_S1_S1__S1__S1__S1_Test s;
    
        public EvbelixThread_actor1(L1_S1_S1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, L1_S1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Repeats rounds until a round's WorkerSync reports stopping. Each round runs every
         * stride, passes a checkpoint after each one, then tallies this thread's quarter, slice 0.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor1() {
    
            // Local copies keep the hot loop off the fields, which purge sets to null.
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Index 0 of localAffinityMap belongs to this thread. The other workers use indices 1
            // to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement published mid-round by another thread is
                // picked up only in the next round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
    
                int strIter = 0;
                // Stride bounds stay in range because totalIters is an exact multiple of
                // strideSize. Example: strideSize 100 and strideCount 3 give strides starting at
                // 0, 100 and 200.
                for (int c = 0; c < totalIters; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
    
                    // Grows by 4, the party count, per stride, so the k-th checkpoint in a round
                    // passes 4k. All four threads reach the same value at the same stride.
                    strIter += 4;
                    sync.awaitCheckpoint(strIter);
                }
    
                // The stop branch uses the non-reinit consumer, since no further round will reuse
                // the pairs.
                if (sync.stopping) {
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 0);
                    return counter;
                }
    
                // Only this thread's slice is reset. The other three reset theirs in parallel
                // before the next round starts.
                L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalIters, 0);
                // Only the thread that wins tryStartUpdate builds the next WorkerSync, copying
                // control.stopping into it. postUpdate is called by every thread, whether it won
                // or not.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Calls actor1 on each pair in [start, end). actor1 writes into that pair's result.
         */
        private void evbelix_stride_actor1(int start, int end) {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1__S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
                int lv = r.evbelix_trap;
                s.actor1(r);
            }
        }
         
         
        /**
         * Clears the array references so the returned thread no longer holds the pairs.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    /**
     * Worker for actor2. It matches the actor1 worker except for affinity index 1, slice 1 and an
     * actor that takes no result.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
    
        L1_S1_S1__S1__S1__S1_Test s;
    
        public EvbelixThread_actor2(L1_S1_S1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, L1_S1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor2() {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
    
                int strIter = 0;
                for (int c = 0; c < totalIters; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
    
                    strIter += 4;
                    sync.awaitCheckpoint(strIter);
                }
    
                if (sync.stopping) {
                    // Slice 1 of the four, which with 10 pairs is indices 2 to 4.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 1);
                    return counter;
                }
    
                L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalIters, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        private void evbelix_stride_actor2(int start, int end) {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1__S1_Test s = ss[c];
                // actor2 takes no result, so rs is never read inside the stride.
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
     * Worker for actor3, using affinity index 2 and tally slice 2, otherwise identical to the
     * actor1 worker.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
    
        L1_S1_S1__S1__S1__S1_Test s;
    
        public EvbelixThread_actor3(L1_S1_S1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, L1_S1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor3() {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the third entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
    
                int strIter = 0;
                for (int c = 0; c < totalIters; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
    
                    strIter += 4;
                    sync.awaitCheckpoint(strIter);
                }
    
                if (sync.stopping) {
                    // Slice 2 of the four, which with 10 pairs is indices 5 and 6.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 2);
                    return counter;
                }
    
                L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalIters, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        private void evbelix_stride_actor3(int start, int end) {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1__S1_Test s = ss[c];
                // actor3 takes no result, so rs is never read inside the stride.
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
     * Worker for actor4, using affinity index 3 and tally slice 3, the last quarter of the arrays.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
    
        L1_S1_S1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
    
        L1_S1_S1__S1__S1__S1_Test s;
    
        public EvbelixThread_actor4(L1_S1_S1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, L1_S1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
    
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
    
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor4() {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the fourth entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
    
                int strIter = 0;
                for (int c = 0; c < totalIters; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
    
                    strIter += 4;
                    sync.awaitCheckpoint(strIter);
                }
    
                if (sync.stopping) {
                    // Slice 3 runs up to totalIters itself, so any remainder left by the integer
                    // division lands here.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 3);
                    return counter;
                }
    
                L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalIters, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        private void evbelix_stride_actor4(int start, int end) {
    
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1__S1_Test s = ss[c];
                // actor4 takes no result, so rs is never read inside the stride.
                s.actor4();
            }
        }
         
         
        /**
         * Clears the array references so the returned thread no longer holds the pairs.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
}
