/*
 * Drives a four-actor concurrency test on L1_S1_L1__S1__S2__S2_Test objects and counts the
 * LLLL_Result outcomes that its arbiter leaves. sanityCheck runs first: it runs each actor once on
 * one shared state in four threads, then passes a TestResourceEstimator to
 * config.adjustStrideCount, which times and measures allocation for a batch of states. internalRun
 * then builds strideSize * strideCount state/result pairs, starts four CounterThreads over the
 * same arrays, sleeps for config.time and sets control.stopping. Each worker runs its actor over
 * every pair in rounds. The volatile workerSync object is shared between rounds, and each worker
 * drains its own quarter of the arrays into a Counter that it returns.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

/**
 * The only per-run state kept in fields is workerSync; the state and result arrays are built per
 * call and handed to the thread objects.
 */
public final class L1_S1_L1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Volatile because every worker reads it at the start of each round, and whichever worker wins
     * tryStartUpdate writes a replacement from its own thread.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1_L1__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so an actor that throws ends the
     * sanity check before any sizing work is done.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 once for the API check; t is kept only so purge can drop it, and
     * evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
    
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            // actor1 is the only actor that takes the result object, so it is the only one that
            // can write into r directly.
            s.actor1(r);
        }
    
        @Override
        public void purge() {
            // Clears the references after the join so the thread object no longer keeps the test
            // state and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 API thread, but actor2 takes no result argument, so r is held here
     * without being passed on.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
    
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * API-check thread for actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
    
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * API-check thread for actor4, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
    
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * All four API threads share one state s and one result r, so the actors really race on the
     * same object. The outcome is recorded once, with weight 1, in the same results counter that
     * the later checks use.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        // null is passed for t in every API thread; only s and r are used by internalRun.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join so that the actors can overlap.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins in actor order and rethrows the first stored throwable found. If actor2 and actor3
        // both fail, actor1 is joined, then actor2's throwable is thrown, and actor3 and actor4
        // are never joined or purged.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // arbiter runs only after all four joins have returned, so it sees every actor's writes to
        // s and r.
        s.arbiter(r);
        results.record(r, 1);
    }

    /**
     * Runs actor1 over a whole prepared batch and returns the allocated-bytes delta measured
     * around that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            // The delta is taken only around the loop, so building the thread object is not
            // counted in it.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
            org.openjdk.evbelix.infra.results.LLLL_Result r;
            // Walks indices 0 to size-1; ss and rs must hold at least size elements, and with size
            // 0 the loop body never runs and the delta covers no actor calls.
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor1(r);
            }
        }
    
        /**
         * Drops the batch arrays; size is a primitive and is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Batch thread for actor2; rs is read per index but actor2 takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
            org.openjdk.evbelix.infra.results.LLLL_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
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
     * Batch thread for actor3; it loops the same way as actor2 and calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
            org.openjdk.evbelix.infra.results.LLLL_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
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
     * Batch thread for actor4; it loops the same way as actor2 and calls actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
            org.openjdk.evbelix.infra.results.LLLL_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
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
     * Measures one batch run for config.adjustStrideCount; its outcomes also go into the counter
     * given to the constructor.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results;
    
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results) {
            this.results = results;
        }
    
        /**
         * Adds to data[0] the byte deltas reported by each actor thread, plus the delta across the
         * whole call, and adds to data[1] the elapsed nanoseconds. data must therefore have at
         * least two slots, and callers read sums, not single values.
         */
        @Override
        public void runWith(int size, long[] data) {
            // Both start readings come before the arrays are built, so array and object creation
            // falls inside the end-minus-start totals.
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            // One fresh state and one fresh result for each index; all four actor threads share
            // these same arrays, so index c is raced on by all of them.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
                s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before the first join, as in the API check.
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that actor's byte count is not added and its purge is
            // skipped; the remaining actors are still joined.
            try {
                actor1.join();
                data[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                actor2.join();
                data[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                actor3.join();
                data[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            try {
                actor4.join();
                data[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do not care
            }
            // The arbiter pass runs only after every join block, so it sees the final state of
            // each index.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Recording is a separate pass after all arbiters, with weight 1 per index; a batch of
            // size 1000 adds 1000 counts.
            for (int i = 0; i < size; i++) {
                results.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Because data[0] gets both the per-thread deltas and this overall delta, bytes
            // counted by the threads can be counted twice in the sum.
            data[0] += (endAlloc - startAlloc);
            data[1] += (endTime - startTime);
        }
    }
    
    /**
     * The estimator is not run here; it is handed to config.adjustStrideCount, which decides when
     * and how often to call runWith.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results) throws Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator r = new TestResourceEstimator(results);
        config.adjustStrideCount(r);
    }

    
    /**
     * Returns the four worker threads right after it sets control.stopping. The workers may still
     * be running at that point, and each one's Counter is what its internalRun returns.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // The whole run works on strideSize * strideCount pairs, which is the same totalSize each
        // worker computes; for example 2 strides of 50 give 100 pairs.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[size];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            // Each state and result is built once here; between rounds consume_reinit nulls their
            // fields instead of making new objects.
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        
        // The first sync is made with false, 4 parties and the configured spin style. It must be
        // published before the threads start, because each worker reads workerSync as its first
        // step.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a replacement sync made in the first rounds picks up
        // false.
        this.control.stopping = false;
    
        // Main-thread binding is best effort: any Exception from tryBind is swallowed, unlike the
        // workers' bind calls, which are not wrapped.
        if (config.localAffinity) {
            // Try to bind the main thread.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore: cannot bind
            }
        }
        
        // The list order matches actorId 0 to 3 and localAffinityMap indexes 0 to 3 used inside
        // each worker.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> list = new java.util.ArrayList<>(4);
        // null is passed as noAffinityState for every worker; it is only handed on to the consume
        // methods.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> t : list) {
            t.start();
        }
    
        // With config.time of 0 or less there is no sleep, so stopping is set almost as soon as
        // the workers start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore, report as is
            }
        }
        // Workers do not read this flag directly. It reaches them through the next WorkerSync that
        // a worker constructs with control.stopping, and that sync's stopping is checked after
        // each full pass.
        this.control.stopping = true;
    
        return list;
    }
    
    /**
     * Final drain after a worker leaves its round loop. It runs arbiter and records each pair in
     * this actor's quarter, without resetting them, because no further round reuses them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState, int size, int actorId) {
        // Quarters are [size*id/4, size*(id+1)/4). With size 10 that gives 0-1, 2-4, 5-6 and 7-9,
        // so the four ranges are contiguous and cover every index once, even when size is not a
        // multiple of 4.
        int mySize = size * actorId / 4;
        for (int c = mySize; c < size * (actorId + 1) / 4; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            results.record(r, 1);
        }
    }
        
    /**
     * Per-round drain of this actor's quarter: judge each pair, record it, then clear the state
     * and result fields so that the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState, int size, int actorId) {
        int mySize = size * actorId / 4;
        for (int c = mySize; c < size * (actorId + 1) / 4; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test t = ss[c];
            // arbiter must run before x1 and x2 are cleared, because it judges the values the
            // actors left in this state.
            t.arbiter(r);
            // reset the state for the next round
            t.x1 = null;
            t.x2 = null;
            // record is called while r still holds this round's values; r1 to r4 are cleared only
            // after it returns.
            results.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    
    /**
     * Worker for actor1, bound to affinity slot 0 and quarter 0. As an inner class it reads
     * config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.noAffinityState = noAffinityState;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all pairs until a pass ends under a sync whose stopping is set.
         * Between passes it drains its quarter and takes part in swapping the sync, then does a
         * final drain and returns its own Counter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
    
            // Unlike the main thread's tryBind, bind is not wrapped in a try, so a failure here
            // propagates out of this worker.
            if (config.localAffinity) {
                // Pin this worker to its CPU.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            for (;;) {
                // The sync is read once per round into a local, so a replacement published
                // mid-round by another worker does not change the object this worker waits on.
                sync = workerSync;
                int checkpoint = 0;
    
                // Main loop first.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint rises by 4, the party count given to WorkerSync, after each
                    // stride: with strideCount 3 the values passed are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // stopping is tested only after a full pass, so a round is never cut short; the
                // last round's results are left for evbelix_ni_consume_final.
                if (sync.stopping) {
                    break;
                }
    
                // Drains quarter 0 only; the other workers drain their own quarters, so together
                // every index is judged and reset once per round.
                evbelix_consume_reinit(results, ss, rs, noAffinityState, totalSize, 0);
    
                // Only a worker for which tryStartUpdate returns true builds the next sync, and
                // that sync takes control.stopping as read at this moment.
                if (sync.tryStartUpdate()) {
                    // Replace the object so that original one captured in other workers is demoted/dead.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                // Called by every worker, whether or not it built the replacement, before it loops
                // back to read workerSync again.
                sync.postUpdate(); // Update done, notify the rest of the workers.
            }
    
            // The final pass was not drained inside the loop, so quarter 0 is judged and recorded
            // here once, without the reset.
            evbelix_ni_consume_final(results, ss, rs, noAffinityState, totalSize, 0);
            return results;
        }

        /**
         * Runs actor1 on the pairs in [from, to); each worker walks the same index range, so all
         * four actors race on each state.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                int trap;
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
                org.openjdk.evbelix.infra.results.LLLL_Result r;

                s = ss[c];
                r = rs[c];
                // Reads the result's evbelix_trap field into a local before the actor call on each
                // pair.
                trap = r.evbelix_trap;
                // actor1 is the only actor that receives the result object, so only this worker's
                // stride touches rs.
                s.actor1(r);
            }
        }

        /**
         * Clears the references once the worker's Counter has been taken; noAffinityState is
         * dropped along with the arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            noAffinityState = null;
        }
    }
    
    /**
     * Worker for actor2, bound to affinity slot 1 and draining quarter 1; its round loop is the
     * same as actor1's.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.noAffinityState = noAffinityState;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round protocol as actor1's worker. The checkpoint values must stay the same across
         * all four workers, or they would wait on different counts.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
    
            if (config.localAffinity) {
                // Pin this worker to its CPU.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            for (;;) {
                sync = workerSync;
                int checkpoint = 0;
    
                // Main loop first.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                evbelix_consume_reinit(results, ss, rs, noAffinityState, totalSize, 1);
    
                // As in every worker, the replacement sync reads control.stopping, so any of the
                // four can be the one that carries the stop request forward.
                if (sync.tryStartUpdate()) {
                    // Replace the object so that original one captured in other workers is demoted/dead.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate(); // Update done, notify the rest of the workers.
            }
    
            // Final drain of quarter 1; passing actorId 1 keeps it from overlapping the other
            // workers' ranges.
            evbelix_ni_consume_final(results, ss, rs, noAffinityState, totalSize, 1);
            return results;
        }

        /**
         * actor2 takes no result argument, so rs is loaded but not indexed in this loop.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
                s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            noAffinityState = null;
        }
    }
    
    /**
     * Worker for actor3, bound to affinity slot 2 and draining quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.noAffinityState = noAffinityState;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol as the other workers, with actorId 2 for both the per-round drain
         * and the final drain.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
    
            if (config.localAffinity) {
                // Pin this worker to its CPU.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
    
            for (;;) {
                sync = workerSync;
                int checkpoint = 0;
    
                // Main loop first.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                evbelix_consume_reinit(results, ss, rs, noAffinityState, totalSize, 2);
    
                if (sync.tryStartUpdate()) {
                    // Replace the object so that original one captured in other workers is demoted/dead.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate(); // Update done, notify the rest of the workers.
            }
    
            evbelix_ni_consume_final(results, ss, rs, noAffinityState, totalSize, 2);
            return results;
        }

        /**
         * Runs actor3 on each state in [from, to); no result object is passed.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
                s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            noAffinityState = null;
        }
    }
    
    /**
     * Worker for actor4, bound to affinity slot 3 and draining quarter 3, the range that runs up
     * to the end of the arrays.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test noAffinityState) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.noAffinityState = noAffinityState;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round protocol as the other workers, with actorId 3; its quarter always ends at
         * totalSize.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
    
            if (config.localAffinity) {
                // Pin this worker to its CPU.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
    
            for (;;) {
                sync = workerSync;
                int checkpoint = 0;
    
                // Main loop first.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    break;
                }
    
                evbelix_consume_reinit(results, ss, rs, noAffinityState, totalSize, 3);
    
                if (sync.tryStartUpdate()) {
                    // Replace the object so that original one captured in other workers is demoted/dead.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate(); // Update done, notify the rest of the workers.
            }
    
            // Final drain of the top quarter, [totalSize*3/4, totalSize).
            evbelix_ni_consume_final(results, ss, rs, noAffinityState, totalSize, 3);
            return results;
        }

        /**
         * Runs actor4 on each state in [from, to); no result object is passed.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L1__S1__S2__S2_Test s;
                s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and noAffinityState after the run, as in the other workers.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            noAffinityState = null;
        }
    }
    
}
