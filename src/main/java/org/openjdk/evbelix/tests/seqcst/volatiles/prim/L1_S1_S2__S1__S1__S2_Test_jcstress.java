/*
 * Runs a four-actor concurrency test over many test instances and tallies each arbitrated
 * III_Result outcome in a Counter. sanityCheck first drives one instance through all four actors
 * and the arbiter. It then hands config a resource estimator that runs batches and adds bytes
 * allocated and nanoseconds spent into caller-supplied counters. internalRun allocates strideSize
 * * strideCount instances and starts four worker threads, each calling one actor on every instance
 * block by block and meeting the others at checkpoints of a shared volatile WorkerSync. After each
 * pass every worker arbitrates, records and resets its own quarter, and the worker that wins
 * tryStartUpdate publishes a fresh WorkerSync that carries the current control.stopping flag; a
 * pass that sees stopping records without resetting and returns that worker's counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

/**
 * Runner specialised for III_Result; config and control are inherited from Runner and read by
 * every method below, including the inner worker classes.
 */
public final
class L1_S1_S2__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Replaced once per pass by the updating worker; volatile so each worker's read at the top of
     * its next pass sees the newly published instance.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Only forwards the forked-test configuration to Runner, which holds it as config.
     */
    public L1_S1_S2__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) { super(config); }

    /**
     * The API check runs first, and any Throwable from an actor propagates out before the resource
     * estimate is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread that runs actor1 once on a single shared test and result; the API check builds one of
     * these per actor over the same pair.
     */
    private static
    class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.spareTest = spareTest;
            this.test = test;
            this.result = result;
        }

        /**
         * actor1 is the only actor handed the result object; actors 2 to 4 are called without
         * arguments.
         */
        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Drops the references so the test and result are no longer reachable through this thread;
         * the caller invokes it only after a successful join.
         */
        @Override
        public void purge() {
            spareTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but internalRun calls actor2 with no argument, so the
     * stored result is only held and released.
     */
    private static
    class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.spareTest = spareTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        /**
         * Clears all three references after the caller has joined this thread.
         */
        @Override
        public void purge() {
            spareTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Check thread for actor3; like actor2 it holds the result but does not pass it to the actor.
     */
    private static
    class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.spareTest = spareTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        /**
         * Releases references once the API check has joined and checked this thread.
         */
        @Override
        public void purge() {
            spareTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * Check thread for actor4, the last of the four started by the API check.
     */
    private static
    class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test spareTest, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.spareTest = spareTest;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        /**
         * Releases references after join, as for the other check threads.
         */
        @Override
        public void purge() {
            spareTest = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four actors share one test and one result, so their writes can interleave exactly as in
     * a real run, but only once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // Fresh instances, so the outcome does not depend on any state left by an earlier run.
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();
        // A null spareTest is passed; internalRun never reads that field.
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join so the actors can overlap in time.
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Joins happen in thread order, so a failure in t2 is reported only after t0 and t1 joined
        // cleanly; if t0 threw, t1 to t3 are not joined or purged here.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // The arbiter runs only after all four joins, and join orders every actor's writes before
        // this call.
        test.arbiter(result);
        // Adds exactly one outcome to the caller's counter.
        counter.record(result, 1);
    }

    /**
     * Thread that runs actor1 over the first size instances and returns how many bytes the
     * allocation counter advanced during that loop.
     */
    private static
    class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        /**
         * Number of leading entries of tests and results to run; must not exceed either array's
         * length.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size  = size;
        }

        /**
         * Returns the difference of two allocation readings; e.g. readings of 1000 before and 1480
         * after yield 480.
         */
        @Override
        public long internalRun() {
            // Read immediately before the loop so the delta covers only the actor calls.
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Calls actor1 with the matching result at each index from 0 to size - 1.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }
        /**
         * size is a primitive and is left as is; only the arrays are released.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Resource check thread for actor2; the results array is held but not passed to the actor.
     */
    private static
    class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size  = size;
        }

        /**
         * Same allocation delta as actor1's check thread, measured around the actor2 loop.
         */
        @Override
        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Calls actor2 on each of the first size tests.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Resource check thread for actor3, built the same way as the other three.
     */
    private static
    class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size  = size;
        }

        /**
         * Allocation delta around the actor3 loop.
         */
        @Override
        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Calls actor3 on each of the first size tests.
         */
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Resource check thread for actor4.
     */
    private static
    class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size  = size;
        }

        /**
         * Allocation delta around the actor4 loop.
         */
        @Override
        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Calls actor4 on each of the first size tests.
         */
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount; each runWith call executes one batch of size
     * instances with all four actors and records every outcome into the counter given at
     * construction.
     */
    private static
    class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Outcomes from estimate batches are recorded here too, so they land in the same counter
         * as the API check.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) { this.counter = counter; }

        /**
         * Adds bytes into counters[0] and elapsed nanoseconds into counters[1], so the array needs
         * at least two entries and accumulates over repeated calls.
         */
        @Override
        public
        void runWith(int size, long[] counters) {
            // Time and allocation baselines are taken before the arrays are built, so setup cost
            // is included in both totals.
            long ts1 = System.nanoTime();
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // One fresh test and one fresh result per index; size 0 gives empty arrays and threads
            // that do no actor calls.
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] results = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();
                results[i] = result;
                tests[i] = test;
            }
            // Every thread shares the same arrays, so each index is touched by all four actors, as
            // in a real pass.
            org.openjdk.evbelix.infra.runners.LongThread t0 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(tests, results, size);
            // All four start before any join, letting the actors overlap on each instance.
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join skips that thread's result and purge and continues with the next
            // thread.
            try {
                t0.join();
                counters[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            // Every instance is arbitrated before any is recorded, after all joins have returned
            // or been skipped.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            // Records one outcome per instance, size entries in total.
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }
            // Closing readings are taken after recording, so arbitration and counting are in the
            // measured totals.
            long ts2 = System.nanoTime();
            long allocated2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation delta measured on this thread around the whole call.
            counters[0] += (allocated2 - allocated);
            // Elapsed wall time of the whole call, including thread start and join.
            counters[1] += (ts2 - ts1);
        }
    }

    /**
     * The stride adjustment itself happens inside config using the estimator; the outcomes it
     * records go into the sanity counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Sets up one run, starts the four workers, waits config.time milliseconds, then raises the
     * stop flag and hands the still-running threads back; the caller must join them and gather
     * their counters.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Total instances per pass; e.g. strideSize 50 and strideCount 20 give 1000, and each
        // worker later consumes 250 of them.
        int stride = config.strideSize * config.strideCount;
        // Both arrays are shared by all four workers for the whole run and are reused across
        // passes.
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[stride];
        org.openjdk.evbelix.infra.results.III_Result[] results = new org.openjdk.evbelix.infra.results.III_Result[stride];
        for (int i = 0; i < stride; i++) {
            tests[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test();
            results[i] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // Built before the threads start so each worker's first read of workerSync finds it; 4 is
        // the number of workers meeting at each checkpoint, and stopping starts false.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, since updaters copy this flag into each new
        // WorkerSync.
        control.stopping = false;
        // Any exception from binding is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                /* do nothing */
            }
        }
    
        // Capacity matches the four workers added below.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads =
                new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(4);
        // Each worker gets the same arrays and a null sample.
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_actor1(tests, results, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_actor2(tests, results, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_actor3(tests, results, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test_jcstress.EvbelixThread_actor4(tests, results, null));
    
        // Workers start only after the list is complete, in actor order.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> thread : threads) {
            thread.start();
        }
    
        // With time zero or below, the stop flag is raised at once; the first WorkerSync was still
        // built with stopping false, so workers finish at least that first pass with a reinit.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* do nothing */
            }
        }
        // Workers see this only when an updater copies it into the next WorkerSync, so the pass in
        // progress and its reinit still complete.
        control.stopping = true;
    
        // Threads are returned still running.
        return threads;
    }

    /**
     * Final consumption for worker tid: arbitrates and records its quarter of the instances
     * without resetting them, since no further pass uses them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sampled, int stride, int tid) {
        // Multiplying before dividing splits uneven strides without gaps or overlap; stride 10
        // gives [0,2), [2,5), [5,7) and [7,10) for tid 0 to 3, and stride * (tid + 1) must fit in
        // an int.
        int off = stride * tid / 4;
        int lim = stride * (tid + 1) / 4;
        // Every index in the quarter is arbitrated and then counted once.
        for (int i = off; i < lim; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = results[i];
            tests[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-pass consumption for worker tid: arbitrates, records and zeroes its quarter so the next
     * pass starts each instance from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sampled, int stride, int tid) {
        // Same quarter split as evbelix_ni_consume_final, so the four workers reset disjoint index
        // ranges.
        int off = stride * tid / 4;
        int lim = stride * (tid + 1) / 4;
        for (int i = off; i < lim; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = results[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test t = tests[i];
            // Arbitration reads the state before x1 and x2 are cleared on the next lines.
            t.arbiter(r);
            // The test's fields are zeroed only after arbiter has read them.
            t.x1 = 0;
            t.x2 = 0;
            // Recorded before the result fields are zeroed, so record is handed the arbitrated
            // values.
            counter.record(r, 1);
            // Clears the result for the next pass's actor writes.
            r.r1 = r.r2 = r.r3 = 0;
        }
    
    }

    /**
     * Inner class so it reads the runner's config, control and workerSync; runs actor1 across all
     * instances each pass and consumes quarter 0.
     */
    public
    class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sample;

        /**
         * The sample argument is stored as sample; internalRun passes null for it.
         */
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.sample = test;
        }

        /**
         * Loops pass by pass and returns only once a pass ends under a stopping WorkerSync.
         */
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds a per-thread counter that accumulates every outcome this worker records until the
         * run stops.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Recomputed from config, matching the array size allocated in internalRun.
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Binds to entry 0 of the affinity map, the slot for this first worker.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // One iteration is one full pass over every instance.
            while (true) {
                // Read once per pass, so the whole pass, checkpoints and update included, uses one
                // WorkerSync even after an updater replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
    
                // Checkpoint target restarts at zero for each new WorkerSync.
                int check = 0;
                // Blocks are strideSize long and stride is an exact multiple of it, so every
                // instance is covered once per pass.
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by the worker count per block; with strideCount 3 the targets are 4, 8
                    // and 12.
                    check += 4;
                    ws.awaitCheckpoint(check);
                }
    
                // Stopping here means this pass's results are counted once and not reset.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 0);
                    return counter;
                }
    
                // Consumes quarter 0; the other workers use tid 1 to 3, so no index is handled
                // twice.
                evbelix_consume_reinit(counter, tests, results, sample, stride, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping into it.
                boolean updater = ws.tryStartUpdate();
                if (updater) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, updater or not, after the optional publish.
                ws.postUpdate();
            }
        }
    
        /**
         * Runs actor1 on instances c through lim - 1, passing each matching result.
         */
        private void evbelix_stride_actor1(int c, int lim) {
            // Field values copied into locals for the loop.
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
    
            // Range covers one block of strideSize instances.
            for (int i = c; i < lim; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test t = tests[i];
                org.openjdk.evbelix.infra.results.III_Result r = results[i];
                int trap = r.evbelix_trap;
    t.actor1(r);
            }
        }
        /**
         * Releases the shared arrays from this thread once the caller is done with it.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Worker for actor2; same loop as actor1's, with affinity slot 1 and quarter 1.
     */
    public
    class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sample;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.sample = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Pass loop identical to actor1's apart from the actor called and the tid passed to the
         * consume methods.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Binds to entry 1 of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
    
                int check = 0;
                // Same block walk and checkpoint targets as the other workers, so all four meet at
                // matching values.
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }
    
                // Final consumption covers quarter 1 only.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 1);
                    return counter;
                }
    
                // Resets quarter 1 before this worker may publish the next WorkerSync.
                evbelix_consume_reinit(counter, tests, results, sample, stride, 1);
                boolean updater = ws.tryStartUpdate();
                if (updater) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
    
        /**
         * Runs actor2 on instances c through lim - 1; actor2 takes no result.
         */
        private void evbelix_stride_actor2(int c, int lim) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
    
            for (int i = c; i < lim; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test t = tests[i];
    // No result is passed; this actor acts on the test alone.
    t.actor2();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and quarter 2.
     */
    public
    class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sample;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.sample = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Pass loop identical to the other workers except for actor3 and tid 2.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Binds to entry 2 of the affinity map.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
    
                int check = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }
    
                // A stopping WorkerSync ends this worker after recording quarter 2.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 2);
                    return counter;
                }
    
                // Per-pass reset of quarter 2.
                evbelix_consume_reinit(counter, tests, results, sample, stride, 2);
                boolean updater = ws.tryStartUpdate();
                if (updater) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
    
        /**
         * Runs actor3 on instances c through lim - 1.
         */
        private void evbelix_stride_actor3(int c, int lim) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
    
            for (int i = c; i < lim; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test t = tests[i];
    t.actor3();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and the last quarter.
     */
    public
    class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test sample;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.sample = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Pass loop identical to the other workers except for actor4 and tid 3.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Binds to entry 3, the last slot used by the four workers.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
    
                int check = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }
    
                // Final consumption covers indices from stride * 3 / 4 up to stride.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample, stride, 3);
                    return counter;
                }
    
                // Per-pass reset of the last quarter.
                evbelix_consume_reinit(counter, tests, results, sample, stride, 3);
                boolean updater = ws.tryStartUpdate();
                if (updater) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
    
        /**
         * Runs actor4 on instances c through lim - 1.
         */
        private void evbelix_stride_actor4(int c, int lim) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
    
            for (int i = c; i < lim; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_S2__S1__S1__S2_Test t = tests[i];
    t.actor4();
            }
        }
        /**
         * Releases this worker's references to the shared arrays and sample.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

}
