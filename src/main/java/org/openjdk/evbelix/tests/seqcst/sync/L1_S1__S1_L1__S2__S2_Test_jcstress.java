/*
 * Runs four actor methods of L1_S1__S1_L1__S2__S2_Test concurrently over arrays of test instances
 * and IIII_Result holders, then passes each holder to arbiter and tallies it in a Counter.
 * sanityCheck first runs one instance once on four threads to surface exceptions. It then hands
 * config.adjustStrideCount an estimator that measures bytes and nanoseconds for a given instance
 * count. internalRun builds strideSize*strideCount instances, starts four CounterThreads, sleeps
 * config.time ms and then raises control.stopping. Each worker walks the arrays one stride at a
 * time, meeting the others at a shared WorkerSync checkpoint after each stride. After a round,
 * each worker tallies and resets its own quarter of the arrays, and one worker publishes a fresh
 * WorkerSync that carries the current stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIII_Result;

public final class L1_S1__S1_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Volatile because every worker re-reads it at the start of each round while one of them may
     * replace it. Each round copies it into a local _sync, so the checkpoints and the stopping
     * test within a round all use the same instance.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S1_L1__S2__S2_Test_jcstress(final org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by an actor is
        // rethrown before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call on the shared test and result for the one-shot API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__S1_L1__S2__S2_Test owner;

        L1_S1__S1_L1__S2__S2_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_L1__S2__S2_Test owner, L1_S1__S1_L1__S2__S2_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs actor1 exactly once, writing into the shared result.
            test.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the join lets the test and result be collected
            // independently of this thread object.
            owner = null;
            test = null;
            r = null;
        }

    }

    /**
     * Same one-shot wrapper as the actor1 variant, but for actor2, which also receives the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__S1_L1__S2__S2_Test owner;

        L1_S1__S1_L1__S2__S2_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_L1__S2__S2_Test owner, L1_S1__S1_L1__S2__S2_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2(r);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    /**
     * One-shot wrapper for actor3, which is called without the result holder.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__S1_L1__S2__S2_Test owner;

        L1_S1__S1_L1__S2__S2_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_L1__S2__S2_Test owner, L1_S1__S1_L1__S2__S2_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    /**
     * One-shot wrapper for actor4, which is also called without the result holder.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__S1_L1__S2__S2_Test owner;

        L1_S1__S1_L1__S2__S2_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_L1__S2__S2_Test owner, L1_S1__S1_L1__S2__S2_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    /**
     * Runs a single instance through all four actors, then the arbiter, and records that one
     * outcome. Throwables are checked in join order, so the first one found is rethrown. For
     * example, if actor2 and actor4 both throw, actor2's throwable surfaces, and actor3 and actor4
     * are left unpurged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        L1_S1__S1_L1__S2__S2_Test test = new L1_S1__S1_L1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread tactor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads are started before any join, so the actors really overlap instead of
        // running one after another.
        tactor1.start();
        tactor2.start();
        tactor3.start();
        tactor4.start();
        tactor1.join();
        if (tactor1.throwable() != null) throw tactor1.throwable();
        tactor1.purge();
        tactor2.join();
        if (tactor2.throwable() != null) throw tactor2.throwable();
        tactor2.purge();
        tactor3.join();
        if (tactor3.throwable() != null) throw tactor3.throwable();
        tactor3.purge();
        tactor4.join();
        if (tactor4.throwable() != null) throw tactor4.throwable();
        tactor4.purge();
        // The arbiter runs only after all four joins. Because join orders each actor's writes
        // before this point, the arbiter sees the final state.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the change in the allocated-bytes
     * reading across that loop as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken after the thread starts and just before the loop, so thread
            // start-up falls outside the measured delta.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            // Indexes both arrays up to size, so each array must hold at least size entries.
            for (int c = 0; c < size; c++) {
                tests[c].actor1(results[c]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Resource-check counterpart for actor2, which writes into results[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Resource-check counterpart for actor3. It reads only the tests array.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                // actor3 takes no arguments, so the results array plays no part in this loop.
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Resource-check counterpart for actor4, which also reads only the tests array.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }

    }

    /**
     * Estimator whose runWith adds its measurements into the caller's array. results[0] gains
     * bytes and results[1] gains nanoseconds, so the array needs at least two slots. Because the
     * values are added rather than stored, repeated calls accumulate.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both the clock and the allocation reading start before the arrays are built, so
            // setup cost is part of the figures.
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1_L1__S2__S2_Test[] tests = new L1_S1__S1_L1__S2__S2_Test[size];
            IIII_Result[] results1 = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1_L1__S2__S2_Test test = new L1_S1__S1_L1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                results1[c] = r;
                tests[c] = test;
            }
            // All four threads share the same arrays, so every index gets all four actors, as in
            // the real run.
            org.openjdk.evbelix.infra.runners.LongThread tactor1 = new EvbelixThread_ResourceCheck_actor1(tests, results1, size);
            org.openjdk.evbelix.infra.runners.LongThread tactor2 = new EvbelixThread_ResourceCheck_actor2(tests, results1, size);
            org.openjdk.evbelix.infra.runners.LongThread tactor3 = new EvbelixThread_ResourceCheck_actor3(tests, results1, size);
            org.openjdk.evbelix.infra.runners.LongThread tactor4 = new EvbelixThread_ResourceCheck_actor4(tests, results1, size);
            tactor1.start();
            tactor2.start();
            tactor3.start();
            tactor4.start();
            // Each join has its own try block, so an interrupt during one join still lets the
            // following joins run. For the interrupted thread, nothing is added and purge is
            // skipped.
            try {
                tactor1.join();
                // results[0] receives each thread's own delta here and later also the whole-run
                // delta. For example, thread deltas of 100, 120, 80 and 90 bytes plus a whole-run
                // delta of 1000 raise results[0] by 1390.
                results[0] += tactor1.result();
                tactor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                tactor2.join();
                results[0] += tactor2.result();
                tactor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                tactor3.join();
                results[0] += tactor3.result();
                tactor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                tactor4.join();
                results[0] += tactor4.result();
                tactor4.purge();
            } catch (InterruptedException e) {
            }
            // Arbiters run only after every join has returned or been interrupted, so results
            // reflect the finished actors.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results1[c]);
            }
            for (int c = 0; c < size; c++) {
                // Outcomes go into the counter passed to sanityCheck, the same one the API check
                // records into.
                counter.record(results1[c], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            results[0] += (stopAlloc - startAlloc);
            // The elapsed time covers array setup, thread start and join, the arbiters and the
            // recording.
            results[1] += (stopTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // Any runWith calls made by adjustStrideCount record their outcomes into this same
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // Total instances per round. For example, strideSize 256 and strideCount 40 give 10240
        // tests and 10240 results.
        int s = config.strideSize * config.strideCount;
        L1_S1__S1_L1__S2__S2_Test[] tests = new L1_S1__S1_L1__S2__S2_Test[s];
        IIII_Result[] results = new IIII_Result[s];
        for (int c = 0; c < s; c++) {
            L1_S1__S1_L1__S2__S2_Test test = new L1_S1__S1_L1__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            results[c] = r;
            tests[c] = test;
        }
        // The first round starts with stopping false. The 4 matches both the number of worker
        // threads and the step by which each worker raises its checkpoint target.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies
        // control.stopping. If tryBind throws, the exception is ignored and the run continues.
        control.stopping = false;      if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            
            }
            
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>>(4);
        // lastOne is passed as null to every worker.
        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        list.add(new EvbelixThread_actor4(tests, results, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> t : list) {
            t.start();
        }
        // With a non-positive time, no sleep happens and stopping is raised at once. The first
        // WorkerSync still carries false, so at least one full round runs. An interrupt ends the
        // sleep early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { 

            }
        }
        // The threads are returned without being joined, so they may still be finishing their
        // current round when this returns.
        control.stopping = true;      return list;
    }

    /**
     * Final tally for worker id: runs arbiter and records the holders in [id*s/4, (id+1)*s/4),
     * leaving test and result state as is. With s=10, ids 0 to 3 get [0,2), [2,5), [5,7) and
     * [7,10). Since all four ids use the same formula, the ranges meet without gaps or overlap.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> __counter, L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne, int s, int id) {
        final int p = 4;
        int we = id * s / p;
        int deadline = (id+1) * s / p;
        for (int c = we; c < deadline; c++) {
            IIII_Result r = results[c];
            tests[c].arbiter(r);
            __counter.record(r, 1);
        }
    }

    /**
     * Per-round tally with the same partition as the final tally. It also zeroes each test's x1
     * and x2 and each holder's r1 to r4, so the next round starts from the same state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> __counter, L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne, int s, int id) {
        final int p = 4;
        int we = id * s / p;
        int deadline = (id+1) * s / p;
        for (int c = we; c < deadline; c++) {
            IIII_Result r = results[c];
            L1_S1__S1_L1__S2__S2_Test test = tests[c];
            // The arbiter must run before the fields are cleared, since it works from this round's
            // values.
            test.arbiter(r);
            test.x1 = 0;
            test.x2 = 0;
            // Recorded before r1 to r4 are zeroed, so the call receives this round's values rather
            // than zeros.
            __counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class so it can read the runner's config, control and workerSync directly. It returns
     * the counter it built over all rounds.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_S1__S1_L1__S2__S2_Test lastOne;

        public EvbelixThread_actor1(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.lastOne = lastOne;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * b=0 selects this worker's quarter in the consume steps. For example, s=1024 and
         * strideSize=256 give four strides per round, with checkpoint targets 4, 8, 12 and 16.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            int s = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int b = (0 + 0);
            org.openjdk.evbelix.util.Counter<IIII_Result> __counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int checkpoints = 0;
            if (config.localAffinity) {
                // Pins this worker to slot 0 of the affinity map. Each other worker uses its own
                // slot.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                checkpoints = 0;
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                // c moves in whole strides. The last stride ends exactly at s because s is a
                // multiple of strideSize.
                for (int c = 0; c < s; c+=strideSize) {
                    int we = c;
                    int deadline = c + strideSize;
                    evbelix_stride_actor1(we, deadline);
                    checkpoints += 4;
                    // The target grows by 4 per stride, the worker count given to WorkerSync, so
                    // all four workers pass the same sequence of targets stride by stride.
                    _sync.awaitCheckpoint(checkpoints);
                }

                // Checked only after all strides are done, so the final round's results are
                // complete before they are tallied without a reset.
                if (_sync.stopping) {
                    evbelix_ni_consume_final(__counter, tests, results, null, s, b);
                    return __counter;
                }

                evbelix_consume_reinit(__counter, tests, results, null, s, b);
                // Whichever worker gets true from tryStartUpdate publishes a new sync carrying
                // control.stopping as it reads now. A stop raised during a round therefore ends
                // the run at the end of the next round.
                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old sync, whether or not it published the
                // replacement.
                _sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop, then runs actor1 on each index in [we,
         * deadline).
         */
        private void evbelix_stride_actor1(int we, int deadline) {
            L1_S1__S1_L1__S2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = we; c < deadline; c++) {
                L1_S1__S1_L1__S2__S2_Test test = tests[c];
                IIII_Result r = results[c];
                // trap for the failed tests:
                int trap = r.evbelix_trap;
                test.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clears the array references once the thread's work is over. lastOne is cleared too.
            tests = null;
            results = null;
            lastOne = null;
        }

    }

    /**
     * Worker for actor2, structured like the actor1 worker.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_S1__S1_L1__S2__S2_Test lastOne;

        public EvbelixThread_actor2(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.lastOne = lastOne;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int s = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // b=1, so this worker tallies the second quarter, [s/4, 2*s/4).
            int b = (0 + 1);
            org.openjdk.evbelix.util.Counter<IIII_Result> __counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int checkpoints = 0;
            if (config.localAffinity) {
                // Binds to slot 1 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                checkpoints = 0;
                // Snapshot of the shared sync, kept for the whole round.
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                for (int c = 0; c < s; c+=strideSize) {
                    int we = c;
                    int deadline = c + strideSize;
                    evbelix_stride_actor2(we, deadline);
                    checkpoints += 4;
                    // Same per-stride target sequence as the other workers, which keeps them in
                    // step.
                    _sync.awaitCheckpoint(checkpoints);
                }

                if (_sync.stopping) {
                    // Final tally of quarter 1 without a reset, followed by returning this
                    // worker's counter.
                    evbelix_ni_consume_final(__counter, tests, results, null, s, b);
                    return __counter;
                }

                evbelix_consume_reinit(__counter, tests, results, null, s, b);
                // Only the worker that wins tryStartUpdate replaces the field. The others keep
                // using their snapshot until postUpdate.
                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int we, int deadline) {
            L1_S1__S1_L1__S2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = we; c < deadline; c++) {
                L1_S1__S1_L1__S2__S2_Test test = tests[c];
                IIII_Result r = results[c];
                // trap for the failed tests:
                int trap = r.evbelix_trap;
                // actor2 receives the holder at the same index as its test.
                test.actor2(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            lastOne = null;
        }

    }

    /**
     * Worker for actor3. Its stride loop reads only the tests array.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_S1__S1_L1__S2__S2_Test lastOne;

        public EvbelixThread_actor3(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.lastOne = lastOne;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int s = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // b=2, so this worker tallies [2*s/4, 3*s/4).
            int b = (0 + 2);
            org.openjdk.evbelix.util.Counter<IIII_Result> __counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int checkpoints = 0;
            if (config.localAffinity) {
                // Binds to slot 2 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                checkpoints = 0;
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                for (int c = 0; c < s; c+=strideSize) {
                    int we = c;
                    int deadline = c + strideSize;
                    evbelix_stride_actor3(we, deadline);
                    checkpoints += 4;
                    // Waits here even though actor3 writes no result, so the rounds of all four
                    // workers stay aligned.
                    _sync.awaitCheckpoint(checkpoints);
                }

                if (_sync.stopping) {
                    evbelix_ni_consume_final(__counter, tests, results, null, s, b);
                    return __counter;
                }

                // Resets and records quarter 2, including holders that actor3 never touched.
                evbelix_consume_reinit(__counter, tests, results, null, s, b);
                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int we, int deadline) {
            L1_S1__S1_L1__S2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = we; c < deadline; c++) {
                L1_S1__S1_L1__S2__S2_Test test = tests[c];
                // Called with no holder, so this worker writes nothing into results during its
                // strides.
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            lastOne = null;
        }

    }

    /**
     * Worker for actor4, structured like the actor3 worker.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {

        L1_S1__S1_L1__S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_S1__S1_L1__S2__S2_Test lastOne;

        public EvbelixThread_actor4(L1_S1__S1_L1__S2__S2_Test[] tests, IIII_Result[] results, L1_S1__S1_L1__S2__S2_Test lastOne) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.lastOne = lastOne;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int s = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // b=3, so this worker tallies the last quarter, [3*s/4, s).
            int b = (0 + 3);
            org.openjdk.evbelix.util.Counter<IIII_Result> __counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            int checkpoints = 0;
            if (config.localAffinity) {
                // Binds to slot 3 of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                checkpoints = 0;
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                for (int c = 0; c < s; c+=strideSize) {
                    int we = c;
                    int deadline = c + strideSize;
                    evbelix_stride_actor4(we, deadline);
                    checkpoints += 4;
                    // The same per-stride target as the other three workers.
                    _sync.awaitCheckpoint(checkpoints);
                }

                if (_sync.stopping) {
                    // Final tally of quarter 3, after which this worker's counter is returned.
                    evbelix_ni_consume_final(__counter, tests, results, null, s, b);
                    return __counter;
                }

                evbelix_consume_reinit(__counter, tests, results, null, s, b);
                // A newly published sync is picked up at the top of the next loop by every worker.
                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int we, int deadline) {
            L1_S1__S1_L1__S2__S2_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = we; c < deadline; c++) {
                L1_S1__S1_L1__S2__S2_Test test = tests[c];
                // actor4 takes no holder, matching the actor4 call in the checks above.
                test.actor4();
            }
        }

        @Override
        public void purge() {
            // Clears the references when the thread's work is over.
            tests = null;
            results = null;
            lastOne = null;
        }

    }

}
