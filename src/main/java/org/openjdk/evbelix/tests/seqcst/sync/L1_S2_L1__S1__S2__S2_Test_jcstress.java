/*
 * Runs a four-actor concurrency test on instances of L1_S2_L1__S1__S2__S2_Test and gathers
 * IIII_Result outcomes into counters. sanityCheck first runs each actor once on one shared
 * instance so that any exception surfaces early. It then gives a TestResourceEstimator to
 * config.adjustStrideCount, which times batches of a given size and measures their allocation.
 * internalRun allocates strideSize*strideCount test and result pairs and starts four
 * CounterThreads that sweep the whole array stride by stride, meeting at WorkerSync checkpoints,
 * then sleeps config.time ms and raises control.stopping. At the end of each round every thread
 * judges and records its own quarter of the array, and a fresh workerSync, whose stopping flag was
 * copied from control.stopping, decides whether another round follows.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * config and control are not declared here, so both come from the Runner superclass; IIII_Result
 * is the outcome type every actor thread and counter in this class works with.
 */
public final class L1_S2_L1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Shared by all four worker threads: each reads it once at the start of a round, and whichever
     * thread wins tryStartUpdate replaces it; volatile makes that new reference visible to the
     * other three.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Only passes the forked config on; the test arrays are built later, in internalRun.
     */
    public L1_S2_L1__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check; a throwable from any actor propagates out of
     * the first call, so the estimator never runs for a broken test.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; actor1 is the only actor that is passed the result
     * object, so it is the only one given r to write into.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // A single call with no loop; the API check needs only one execution per actor.
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so the thread object no longer
         * keeps the test instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the shared instance; actor2 takes no result argument, so r is held but
     * not passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs actor3 once on the shared instance, without the result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs actor4 once on the shared instance, without the result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, then judges and
     * records that single outcome, so a test whose actors throw fails here before any timed run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        // The first constructor argument is passed as null for every actor; only s and r are used
        // by internalRun.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, tihs, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, tihs, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, tihs, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, tihs, r);

        // All four threads are started before any join, so the actors can overlap on the shared
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order, and the first throwable found is rethrown at once; for
        // example, if actor1 threw, t2 through t4 are never joined or purged by this method.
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

        // arbiter runs only after all four joins have returned without a throwable, so it sees
        // every actor's writes; the outcome is recorded exactly once with count 1.
        tihs.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair in the batch and returns the bytes allocated during that loop as
     * its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference of two getAllocatedBytes readings taken around
            // the loop, so the setup of this thread is excluded.
            final long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            // Pairs are visited in index order from 0 to size-1, and test c always goes with
            // result c.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        /**
         * Releases the batch arrays after the estimator has joined this thread and read its
         * result; size is a primitive and is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, for actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * actor2 takes no result, so rs is kept only for the shared constructor shape and is not
         * read here.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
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
     * Same measurement as the actor1 variant, for actor3, whose loop also ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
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
     * Same measurement as the actor1 variant, for actor4, whose loop also ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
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
     * Gives adjustStrideCount a way to run one batch of a chosen size and report its cost; the
     * outcomes it produces go into the same counter that sanityCheck was given.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to sums rather than overwriting it, so repeated calls accumulate: sums[0] gains
         * bytes allocated and sums[1] gains elapsed nanoseconds, and sums needs at least two
         * slots.
         */
        @Override
        public void runWith(int size, long[] sums) {
            final long timeStart = System.nanoTime();
            // Both readings are taken before the arrays are built, so the allocation of the size
            // test instances and results counts toward sums[0].
            final long memStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] sss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s;
            // Each index gets its own fresh instance and result, so no two pairs share state
            // during the batch.
            for (int c = 0; c < size; c++) {
                s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
                sss[c] = s;
            }

            // All four threads share the same two arrays and sweep the full range, so every
            // instance is touched by every actor, as in the real run.
            org.openjdk.evbelix.infra.runners.LongThread at1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(sss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread at2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(sss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread at3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(sss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread at4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(sss, rs, size);
            at1.start();
            at2.start();
            at3.start();
            at4.start();
            // If the join is interrupted, that thread's allocation figure is not added and the
            // thread is not purged; the method moves on to the next thread.
            try {
                at1.join();
                // Each thread's own allocation total goes into sums[0] as soon as it has been
                // joined.
                sums[0] += at1.result();
                at1.purge();
            } catch (InterruptedException e) {
                // Move on
            }

            try {
                at2.join();
                sums[0] += at2.result();
                at2.purge();
            } catch (InterruptedException e) {
                // Move on
            }

            try {
                at3.join();
                sums[0] += at3.result();
                at3.purge();
            } catch (InterruptedException e) {
                // Move on
            }

            try {
                at4.join();
                sums[0] += at4.result();
                at4.purge();
            } catch (InterruptedException e) {
                // Move on
            }

            // Judging waits until all four joins have finished or been interrupted; for example,
            // with size 3 the arbiter runs three times, once per pair.
            for (int c = 0; c < size; c++) {
                sss[c].arbiter(rs[c]);
            }

            // Every outcome is recorded with count 1, so the counter gains exactly size entries
            // per call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            final long timeStop = System.nanoTime();
            final long memStop = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // sums[0] receives this thread's allocation span on top of the four per-thread figures
            // added above; sums[1] receives the wall time of the whole batch, including setup and
            // judging.
            sums[0] += (memStop - memStart);
            sums[1] += timeStop - timeStart;
        }
    }

    /**
     * Lets the config tune its stride count by calling the estimator; outcomes recorded during
     * tuning land in the sanity-check counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Builds the shared state, starts the four workers, waits for the configured time and then
     * asks them to stop, returning the threads while they are still running.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {

        // Generate the same instances for all actors to work with

        final int size = config.strideSize * config.strideCount;
        // The arrays hold strideSize*strideCount pairs; for example, strideSize 2 and strideCount
        // 3 give 6 pairs, which every worker sweeps in three strides of two.
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIII_Result[] iteration_states = new org.openjdk.evbelix.infra.results.IIII_Result[size];
        // Index c pairs tests[c] with iteration_states[c] for the whole run; the consume methods
        // rely on this pairing.
        for (int c = 0; c < size; c++) {
            tests[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test();
            iteration_states[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The first WorkerSync is built with stopping false, so the first round always ends with a
        // reset and a new sync, never with the final consume; the party count 4 matches the four
        // workers, the checkpoint step and the quarter slicing.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so the sync created at the end of the first round sees
        // false unless the sleep below has already ended.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is attempted on the thread that called internalRun; any exception is
                // dropped and the run goes ahead unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            // Ignore, this is best-effort
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> list = new java.util.ArrayList(4);
        // The third argument is null for every worker; the consume methods receive it but do not
        // read it.
        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t1 = new EvbelixThread_actor1(tests, iteration_states, null);
        list.add(t1);
        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t2 = new EvbelixThread_actor2(tests, iteration_states, null);
        list.add(t2);
        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t3 = new EvbelixThread_actor3(tests, iteration_states, null);
        list.add(t3);
        org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t4 = new EvbelixThread_actor4(tests, iteration_states, null);
        list.add(t4);

        // Threads start in list order; nothing here waits for them.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> thread : list) {
            thread.start();
        }

        // With config.time 0 or less there is no sleep and stopping is set at once; the workers
        // still run at least two rounds, because only a sync created after the first round can
        // carry stopping true.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Workers leave only when they finish a round whose WorkerSync was created after this
        // write, so they can run one or more further rounds after the call returns.
        control.stopping = true;
        return list;
    }

    /**
     * The last-round consumer: judges and records one actor's quarter of the pairs but, unlike
     * evbelix_consume_reinit, leaves the state in place because no round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIII_Result[] iteration_states, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs, int size, int actorId) {
        // Splits 0..size into four contiguous slices with integer division; for example, size 10
        // gives actor 0 indices 0-1, actor 1 indices 2-4, actor 2 indices 5-6 and actor 3 indices
        // 7-9, with no overlap and no gap.
        final int from = actorId * size / 4;
        final int to = (actorId + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = iteration_states[c];
            // arbiter completes the result from the instance's final state before it is counted.
            tests[c].arbiter(r);
            // Each pair adds count 1 to this actor's own counter, not to a shared one.
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.IIII_Result[] iteration_states, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs, int size, int actorId) {
        // Uses the same slicing as evbelix_ni_consume_final, so the four actors consume and reset
        // disjoint indices and need no locking among themselves.
        final int from = actorId * size / 4;
        // When size is not a multiple of 4, the last slice takes the remainder, because
        // (3+1)*size/4 is exactly size.
        final int to = (actorId + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = iteration_states[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = tests[c];

            // arbiter must run before x1 and x2 are zeroed, since it reads the state that the
            // actors left.
            s.arbiter(r);
            // Zeroing the fields returns the instance to a fresh state, so the next round's actors
            // start from the same values as a newly constructed instance.
            s.x1 = 0;
            s.x2 = 0;

            // Recording comes before the result fields are zeroed, so at the time of the call the
            // counter is passed this round's values.
            counter.record(r, 1);

            // All four result slots are cleared, so a slot that an actor or the arbiter does not
            // write in the next round reads 0 rather than a stale value.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;

        }
    }

    /**
     * An inner class rather than a static one because its loop reads config, control and
     * workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        /**
         * Both arrays are the same ones every worker holds, so all four actors act on the same
         * instances and results.
         */
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.tihs = tihs;
        }

        /**
         * Returns the counter built over every round this thread ran, including its final consume.
         */
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds of stride sweeps and checkpoint waits until a round's WorkerSync reports
         * stopping, then does the final consume for slice 0 and returns the counter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {

            // The same product internalRun used to size the arrays, so the stride loop below
            // covers every index exactly once per round.
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Index 0 selects this thread's entry in localAffinityMap and the first quarter of the
            // array in the consume methods.
            final int myId = 0;
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            // A private counter for this thread only, so recording needs no coordination with the
            // other workers.
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter();

            // Binding happens inside the worker thread itself, so it is this thread that is
            // placed.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[myId]);
            }

            int relativeCheckpoint;

            // Each iteration is one round: sweep all strides, then consume either finally or with
            // a reset.
            while (true) {

                // Read once per round, so every checkpoint in this round uses the same object even
                // after another worker has replaced the field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // Strides step by strideSize and size is a multiple of strideSize, so c +
                // strideSize never exceeds size.
                for (int c = 0, sid = 0; c < size; c += strideSize, sid++) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target rises by 4 per stride, one for each worker; with strideCount 3
                    // the targets are 4, 8 and 12.
                    relativeCheckpoint = 4 * (sid + 1);
                    sync.awaitCheckpoint(relativeCheckpoint);
                }

                // stopping was fixed when this sync was created, and all four workers read the
                // same sync, so they all take the same branch in the same round.
                if (sync.stopping) {
                    // The final round consumes without a reset and then leaves the loop, so
                    // nothing runs on these pairs after they are recorded.
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, tihs, size, myId);
                    break;
                }
                // Judges, records and resets slice 0, so those pairs are fresh before the next
                // round's first stride.
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, tihs, size, myId);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping as it stands at this moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate whether or not it built the new sync, before it
                // reads workerSync again at the top of the loop.
                sync.postUpdate();
            }
            // Reached only through the stopping branch; the loop has no other exit.
            return counter;
        }

        /**
         * Runs actor1 on each pair in [from, to), passing that pair's result, since actor1 is the
         * only actor that takes one.
         */
        private void evbelix_stride_actor1(int from, int to) {

            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            int v1;
            // The bounds come from the round loop, which always passes a range that is exactly one
            // stride long.
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                v1 = r.evbelix_trap;
                s.actor1(r);

            }
        }

        /**
         * Drops the arrays once the runner no longer needs this thread; the counter has already
         * been returned by internalRun.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            tihs = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, with myId 1 and actor2.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.tihs = tihs;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {

            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Index 1 selects this thread's affinity entry and the second quarter of the array in
            // the consume methods.
            final int myId = 1;
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[myId]);
            }

            int relativeCheckpoint;

            while (true) {

                // Read once per round, as in actor1, so this round's checkpoints all use one
                // object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                for (int c = 0, sid = 0; c < size; c += strideSize, sid++) {
                    evbelix_stride_actor2(c, c + strideSize);
                    relativeCheckpoint = 4 * (sid + 1);
                    sync.awaitCheckpoint(relativeCheckpoint);
                }

                // Same sync object as the other workers read, so actor2 stops in the same round as
                // they do.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, tihs, size, myId);
                    break;
                }
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, tihs, size, myId);

                // Any of the four workers may win this call; whichever does creates the next sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so rs is loaded but not used by the loop.
         */
        private void evbelix_stride_actor2(int from, int to) {

            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor2();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tihs = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, with myId 2 and actor3.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.tihs = tihs;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {

            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Index 2 selects this thread's affinity entry and the third quarter of the array in
            // the consume methods.
            final int myId = 2;
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[myId]);
            }

            int relativeCheckpoint;

            while (true) {

                // Read once per round, as in actor1, so this round's checkpoints all use one
                // object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                for (int c = 0, sid = 0; c < size; c += strideSize, sid++) {
                    evbelix_stride_actor3(c, c + strideSize);
                    relativeCheckpoint = 4 * (sid + 1);
                    sync.awaitCheckpoint(relativeCheckpoint);
                }

                // Same sync object as the other workers read, so actor3 stops in the same round as
                // they do.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, tihs, size, myId);
                    break;
                }
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, tihs, size, myId);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on each instance in [from, to); the results are not touched here.
         */
        private void evbelix_stride_actor3(int from, int to) {

            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor3();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tihs = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, with myId 3 and actor4.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test tihs) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.tihs = tihs;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {

            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Index 3 selects the last affinity entry and the last slice, which ends at size and
            // takes any remainder when size is not a multiple of 4.
            final int myId = 3;
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[myId]);
            }

            int relativeCheckpoint;

            while (true) {

                // Read once per round, as in actor1, so this round's checkpoints all use one
                // object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                for (int c = 0, sid = 0; c < size; c += strideSize, sid++) {
                    evbelix_stride_actor4(c, c + strideSize);
                    relativeCheckpoint = 4 * (sid + 1);
                    sync.awaitCheckpoint(relativeCheckpoint);
                }

                // Same sync object as the other workers read, so actor4 stops in the same round as
                // they do.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, tihs, size, myId);
                    break;
                }
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, tihs, size, myId);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on each instance in [from, to); the results are not touched here.
         */
        private void evbelix_stride_actor4(int from, int to) {

            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S2__S2_Test s = ss[c];
                s.actor4();

            }
        }

        /**
         * Releases the arrays, as every worker does once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            tihs = null;
        }
    }
}
