/*
 * Drives a four-actor stress test of L1_L2__S1__S2__S2_L2_Test. Actors 1 and 4 write into an
 * LLLLL_Result, while actors 2 and 3 act only on the shared instance. A sanity pass first runs
 * each actor once on its own thread, then measures allocation and time over batches so the config
 * can adjust its stride count. The main run allocates strideSize × strideCount instance/result
 * pairs and starts four worker threads that sweep every pair stride by stride, pacing each other
 * through the shared WorkerSync; after each sweep every worker arbitrates, records and resets its
 * own quarter of the pairs. After config.time the runner raises control.stopping, and the workers
 * finish once they sweep under a WorkerSync carrying that flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * The runner is typed to LLLLL_Result outcomes. The worker classes below are non-static, so they
 * read the inherited config and control fields and the volatile workerSync field of this runner
 * directly.
 */
public final class L1_L2__S1__S2__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLLL_Result> {

    /**
     * Only forwards the forked config to Runner; the pair arrays are built per run, not here.
     */
    public L1_L2__S1__S2__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /* Sanity test support */

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result) throws java.lang.Throwable {
        // The API check runs first, so an actor that throws aborts the sanity pass before any time
        // is spent on resource estimation.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Wraps a single actor1 call on the shared instance s with the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;
        /**
         * The parameter order is (t, s, r), and evbelix_sanityCheck_API passes (null, s, r), so s
         * holds the instance under test and t stays null.
         */
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            // Clearing the fields lets the finished thread object stop keeping the test instance
            // and result reachable.
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * Wraps a single actor2 call; actor2 takes no result argument, so r is only held and then
     * cleared on purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() {
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * Wraps a single actor3 call; like actor2 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() {
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * Wraps a single actor4 call, which, like actor1, writes into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4(r);
        }
        @Override
        public void purge() {
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * Runs one instance and one result through all four actors concurrently, then arbitrates and
     * records the outcome once. If any actor thread ended with a throwable, that throwable is
     * rethrown and nothing is recorded.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s = new L1_L2__S1__S2__S2_L2_Test();
        org.openjdk.evbelix.infra.results.LLLLL_Result r = new org.openjdk.evbelix.infra.results.LLLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same object
        // instead of running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in actor order. If t1 failed, its throwable is rethrown at once, and
        // t2 to t4 are then neither joined nor purged.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after every join has returned, so it sees what all four actors left in
        // s and r.
        s.arbiter(r);
        // Each sanity run adds one observation with count 1 to the counter that was passed to
        // sanityCheck.
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the number of bytes allocated during that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // diff holds the reading taken before the loop; the returned value is the later
            // reading minus it, e.g. 1000 before and 1400 after gives 400.
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        /**
         * ss and rs are indexed together, so both must hold at least size entries; with size 0 the
         * loop does nothing and the result is just the gap between two readings.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[c];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same measurement as the actor1 version, but for actor2, which is given only the instance
     * from ss.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        /**
         * Walks the first size instances; rs is not read because actor2 takes no result.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same measurement for actor3, which is also given only the instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.s = s;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(s, r, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same measurement for actor4, which, like actor1, receives the matching result from rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.s = s;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long diff = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(s, r, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - diff;
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[c];
                s.actor4(r);
            }
        }
        @Override
        public void purge() {
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Each runWith call builds size fresh pairs and runs the four actors over them concurrently.
     * It then arbitrates and records every pair into the sanity counter. Bytes are added to est[0]
     * and nanoseconds to est[1]; since it uses +=, repeated calls accumulate, and est needs at
     * least two slots.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result) {
            this.result = result;
        }
        @Override
        public void runWith(int size, long[] est) {
            // Both readings are taken before the arrays are built, so the totals added at the end
            // also cover allocating the pairs and the threads, arbitration and recording.
            long start = System.nanoTime();
            long tapc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[size];
			org.openjdk.evbelix.infra.results.LLLLL_Result[] r = new org.openjdk.evbelix.infra.results.LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0 = new L1_L2__S1__S2__S2_L2_Test();
				org.openjdk.evbelix.infra.results.LLLLL_Result r0 = new org.openjdk.evbelix.infra.results.LLLLL_Result();
                s[c] = s0;
                r[c] = r0;
            }
            // Every thread gets the same arrays and size, so each actor visits all size pairs.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s, r, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(s, r, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(s, r, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count and purge are skipped, but the
            // remaining threads are still joined.
            try {
                t1.join();
                // est[0] first gains each thread's own delta and later also the whole-call delta;
                // e.g. four threads at 100 bytes each and 2000 bytes overall raise est[0] by 2400.
                est[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException e) {
                /* Not yet started/finished, skipping from estimation */
            }
            try {
                t2.join();
                est[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException e) {
                /* Not yet started/finished, skipping from estimation */
            }
            try {
                t3.join();
                est[0] += t3.result();
                t3.purge();
            } catch (java.lang.InterruptedException e) {
                /* Not yet started/finished, skipping from estimation */
            }
            try {
                t4.join();
                est[0] += t4.result();
                t4.purge();
            } catch (java.lang.InterruptedException e) {
                /* Not yet started/finished, skipping from estimation */
            }
            // Every pair is arbitrated only after all four joins, and only then are all of them
            // recorded, so the counter gains size entries per call.
            for (int c = 0; c < size; c++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0 = s[c];
				org.openjdk.evbelix.infra.results.LLLLL_Result r0 = r[c];
                s0.arbiter(r0);
            }
            for (int c = 0; c < size; c++) {
				org.openjdk.evbelix.infra.results.LLLLL_Result r0 = r[c];
                result.record(r0, 1);
            }
            long end = System.nanoTime();
            long tape = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // tape − tapc spans the whole call, from before the arrays were built to after the
            // last record.
            est[0] += tape - tapc;
            // est[1] grows by the call's wall-clock duration in nanoseconds, taken from
            // System.nanoTime.
            est[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result) throws java.lang.Throwable {
        // Gives config.adjustStrideCount an estimator bound to the sanity counter; any runWith
        // calls it makes record into that counter and add to the est array it supplies.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /* Normal test support */

    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Builds the pairs, installs a fresh WorkerSync and starts the four workers. It then waits
     * config.time milliseconds and raises control.stopping. The returned threads may still be
     * running; each one stops only after finishing a sweep under a WorkerSync whose stopping flag
     * is set.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 pairs, and each actor sweeps
        // all 1000 in every round.
        int totalThreads = config.strideSize * config.strideCount;
L1_L2__S1__S2__S2_L2_Test[] s = new L1_L2__S1__S2__S2_L2_Test[totalThreads];
org.openjdk.evbelix.infra.results.LLLLL_Result[] r = new org.openjdk.evbelix.infra.results.LLLLL_Result[totalThreads];
        for (int c = 0; c < totalThreads; c++) {
L1_L2__S1__S2__S2_L2_Test s0 = new L1_L2__S1__S2__S2_L2_Test();
org.openjdk.evbelix.infra.results.LLLLL_Result r0 = new org.openjdk.evbelix.infra.results.LLLLL_Result();
            s[c] = s0;
            r[c] = r0;
        }
        // The new WorkerSync has stopping false and 4 parties, one per worker. It is stored before
        // any thread starts, so every worker's first read finds it.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Resetting the flag means the WorkerSync replacements made early in this run copy a
        // not-stopping state.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run goes on unbound.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // ignore
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>>(4);
        list.add(new EvbelixThread_actor1(s, r, null));
        list.add(new EvbelixThread_actor2(s, r, null));
        list.add(new EvbelixThread_actor3(s, r, null));
        list.add(new EvbelixThread_actor4(s, r, null));
        // Starts all four workers; from here on they sweep the pairs on their own, independently
        // of this thread.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> r0 : list) {
            r0.start();
        }
        // With time 0 or less the sleep is skipped. Because the first WorkerSync always has
        // stopping false, the workers still complete at least two sweeps.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // ignore
            }
        }
        // Workers never read control.stopping directly. The flag reaches them only through the
        // next WorkerSync built after a successful tryStartUpdate.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records one quarter of the pairs without resetting them, because no round
     * follows the final one.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result, L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so, int totalThreads, int tid) {
        // tid selects a quarter: with 10 pairs, tids 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        // The last high equals totalThreads, so every pair belongs to exactly one tid.
        int low = tid * totalThreads / 4;
        int high = (tid + 1) * totalThreads / 4;
        for (int c = low; c < high; c++) {
            org.openjdk.evbelix.infra.results.LLLLL_Result r0 = r[c];
            L1_L2__S1__S2__S2_L2_Test s0 = s[c];
            s0.arbiter(r0);
            result.record(r0, 1);
        }
    }

    /**
     * Handles the same quarter as evbelix_ni_consume_final, but after recording it resets the pair
     * so the next sweep starts from null fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result, L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so, int totalThreads, int tid) {
        int low = tid * totalThreads / 4;
        int high = (tid + 1) * totalThreads / 4;
        for (int c = low; c < high; c++) {
            org.openjdk.evbelix.infra.results.LLLLL_Result r0 = r[c];
            L1_L2__S1__S2__S2_L2_Test s0 = s[c];
            s0.arbiter(r0);
            // x1 and x2 are cleared only after arbiter has read the finished state.
            s0.x1 = null;
            s0.x2 = null;
            // r0 is recorded before its r1 to r5 fields are cleared below.
            result.record(r0, 1);
            r0.r1 = null;
            r0.r2 = null;
            r0.r3 = null;
            r0.r4 = null;
            r0.r5 = null;
        }
    }

    /**
     * Worker for actor1. It uses affinity slot 0 and consumes quarter 0 of the pairs.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        L1_L2__S1__S2__S2_L2_Test so;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.so = so;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Returns this worker's own counter, holding only the outcomes from the quarter it
         * consumed across all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor1() {
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int totalThreads = strideSize * strideCount;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            if (config.localAffinity) {
                // Binds this thread to the CPU listed at index 0 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round, so the whole sweep uses one
                // WorkerSync even if another worker installs a replacement.
                sync = workerSync;
                int checkpoint = 0;
                // With strideSize 100 and strideCount 10, the bases are 0, 100, …, 900, and each
                // stride covers [base, base+100).
                for (int base = 0; base < totalThreads; base += strideSize) {
                    int base1 = base;
                    evbelix_stride_actor1(base1, base1 + strideSize);
                    // The checkpoint rises by 4 per stride, matching the 4 parties given to
                    // WorkerSync; with 10 strides the last value awaited is 40.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop check comes only after a full sweep, so the last round's pairs have all
                // run before evbelix_ni_consume_final reads them.
                if (sync.stopping) break;
                // Quarter 0 is consumed here; the other workers take quarters 1 to 3, so every
                // pair is reset before the next sweep.
                evbelix_consume_reinit(result, s, r, so, totalThreads, 0);
                // A new WorkerSync, copying the current control.stopping, is installed only when
                // tryStartUpdate returns true. postUpdate is called whatever tryStartUpdate
                // returned.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the final round's quarter 0 without clearing it.
            evbelix_ni_consume_final(result, s, r, so, totalThreads, 0);
            return result;
        }
        /**
         * Runs actor1 on each pair in [base, max). The array fields are copied into locals before
         * the loop.
         */
        private void evbelix_stride_actor1(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s = this.s;
            org.openjdk.evbelix.infra.results.LLLLL_Result[] r = this.r;
            int evbelix_trap;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0;
            org.openjdk.evbelix.infra.results.LLLLL_Result r0;
            for (int c = base; c < max; c++) {
                s0 = s[c];
                r0 = r[c];
                evbelix_trap = r0.evbelix_trap;
                s0.actor1(r0);
            }
        }
        @Override
        public void purge() {
            // Drops the array references so a finished thread no longer keeps all the pairs
            // reachable.
            s = null;
            r = null;
            so = null;
        }
    }

    /**
     * Worker for actor2, on the same schedule as actor1. It uses affinity slot 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        L1_L2__S1__S2__S2_L2_Test so;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.so = so;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor2() {
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int totalThreads = strideSize * strideCount;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            if (config.localAffinity) {
                // Binds to the CPU at index 1 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalThreads; base += strideSize) {
                    int base1 = base;
                    evbelix_stride_actor2(base1, base1 + strideSize);
                    checkpoint += 4;
                    // Uses the same 4-per-stride checkpoint sequence as the other workers; every
                    // worker must call it the same number of times per round.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;
                // Quarter 1; with 10 pairs this is indices 2 to 4.
                evbelix_consume_reinit(result, s, r, so, totalThreads, 1);
                // Whichever worker succeeds here installs the next WorkerSync; the others only
                // call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final unreset consume of quarter 1.
            evbelix_ni_consume_final(result, s, r, so, totalThreads, 1);
            return result;
        }
        /**
         * Calls actor2 on each instance in [base, max); no result is passed.
         */
        private void evbelix_stride_actor2(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s = this.s;
            org.openjdk.evbelix.infra.results.LLLLL_Result[] r = this.r;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0;
            for (int c = base; c < max; c++) {
                s0 = s[c];
                s0.actor2();
            }
        }
        @Override
        public void purge() {
            // Drops array references once the worker is finished.
            s = null;
            r = null;
            so = null;
        }
    }

    /**
     * Worker for actor3, on the same schedule. It uses affinity slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        L1_L2__S1__S2__S2_L2_Test so;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so) {
            super("EvbelixThread_actor3");
            this.s = s;
            this.r = r;
            this.so = so;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor3() {
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int totalThreads = strideSize * strideCount;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            if (config.localAffinity) {
                // Binds to the CPU at index 2 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalThreads; base += strideSize) {
                    int base1 = base;
                    evbelix_stride_actor3(base1, base1 + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;
                // Quarter 2; with 10 pairs this is indices 5 and 6.
                evbelix_consume_reinit(result, s, r, so, totalThreads, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final unreset consume of quarter 2.
            evbelix_ni_consume_final(result, s, r, so, totalThreads, 2);
            return result;
        }
        /**
         * Calls actor3 on each instance in [base, max); no result is passed.
         */
        private void evbelix_stride_actor3(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s = this.s;
            org.openjdk.evbelix.infra.results.LLLLL_Result[] r = this.r;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0;
            for (int c = base; c < max; c++) {
                s0 = s[c];
                s0.actor3();
            }
        }
        @Override
        public void purge() {
            // Drops array references once the worker is finished.
            s = null;
            r = null;
            so = null;
        }
    }

    /**
     * Worker for actor4, on the same schedule. It uses affinity slot 3 and consumes quarter 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] r;
        L1_L2__S1__S2__S2_L2_Test so;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s, org.openjdk.evbelix.infra.results.LLLLL_Result[] r, L1_L2__S1__S2__S2_L2_Test so) {
            super("EvbelixThread_actor4");
            this.s = s;
            this.r = r;
            this.so = so;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor4() {
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int totalThreads = strideSize * strideCount;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> result = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            if (config.localAffinity) {
                // Binds to the CPU at index 3 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalThreads; base += strideSize) {
                    int base1 = base;
                    evbelix_stride_actor4(base1, base1 + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;
                // Quarter 3; with 10 pairs this is indices 7 to 9, ending exactly at totalThreads.
                evbelix_consume_reinit(result, s, r, so, totalThreads, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final unreset consume of quarter 3, the last slice of the array.
            evbelix_ni_consume_final(result, s, r, so, totalThreads, 3);
            return result;
        }
        /**
         * Calls actor4 on each pair in [base, max), passing the matching result, as actor1's
         * stride does.
         */
        private void evbelix_stride_actor4(int base, int max) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test[] s = this.s;
            org.openjdk.evbelix.infra.results.LLLLL_Result[] r = this.r;
            int evbelix_trap;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S2__S2_L2_Test s0;
            org.openjdk.evbelix.infra.results.LLLLL_Result r0;
            for (int c = base; c < max; c++) {
                s0 = s[c];
                r0 = r[c];
                evbelix_trap = r0.evbelix_trap;
                s0.actor4(r0);
            }
        }
        @Override
        public void purge() {
            // Drops array references once the worker is finished.
            s = null;
            r = null;
            so = null;
        }
    }

}
