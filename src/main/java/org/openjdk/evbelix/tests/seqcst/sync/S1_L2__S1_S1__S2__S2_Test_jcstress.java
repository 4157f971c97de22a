/*
 * Runs a four-actor concurrency test against S1_L2__S1_S1__S2__S2_Test and counts the III_Result
 * outcomes. sanityCheck first calls each actor once on one shared test and result, then lets the
 * config size the stride count by timing and measuring allocation in batch runs. internalRun
 * allocates strideSize * strideCount test/result pairs, starts four worker threads, sleeps
 * config.time milliseconds and raises control.stopping. Each worker sweeps every pair stride by
 * stride, meeting the others at checkpoints of a shared volatile WorkerSync. After each sweep each
 * worker judges and counts its own quarter of the pairs, and one worker installs a fresh
 * WorkerSync carrying the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * Runner parameterised on III_Result; the inner thread classes read config, control and workerSync
 * from this instance or receive their arrays from it.
 */
public final class S1_L2__S1_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * The config passed here supplies strideSize, strideCount, time, spinLoopStyle and the
     * affinity settings used throughout the run.
     */
    public S1_L2__S1_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so any throwable from an actor or
     * the arbiter surfaces before the batch runs start; both checks record into the same counter.
     */
    @java.lang.Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for one call of actor1 in the API check; actor1 is the only actor that receives the
     * shared result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;
        public EvbelixThread_APICheck_actor1( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        /**
         * Runs on the started thread; evbelix_sanityCheck_API reads any captured failure back
         * through throwable() after join.
         */
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Clears the references once the thread is joined, so the test and result can be collected
         * even while this thread object is still reachable.
         */
        @java.lang.Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Thread for one call of actor2; the result field is stored but actor2 takes no argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;
        public EvbelixThread_APICheck_actor2( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor2();
        }

        @java.lang.Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Thread for one call of actor3 in the API check, built and purged the same way as the actor1
     * and actor2 threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;
        public EvbelixThread_APICheck_actor3( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor3();
        }

        @java.lang.Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Thread for one call of actor4 in the API check, the last of the four started and joined.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;
        public EvbelixThread_APICheck_actor4( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test owner, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor4();
        }

        @java.lang.Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Runs each actor exactly once, each on its own thread, against one shared test and result,
     * then judges and records that single outcome.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        // One test object and one result are shared by all four threads, so the actors really
        // touch the same state.
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();
        // The owner argument is null for every API-check thread.
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any is joined, so the actors can run at the same
        // time.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Threads are joined in fixed order; a throwable from an earlier thread ends the method
        // before later threads are joined or purged.
        thread1.join();
        if (thread1.throwable() != null) { throw thread1.throwable(); }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) { throw thread2.throwable(); }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) { throw thread3.throwable(); }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) { throw thread4.throwable(); }
        thread4.purge();
        // The arbiter runs only after all four joins, and join gives it a happens-before view of
        // every actor's writes; the outcome is then counted once.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Batch thread for actor1 in the resource check; it returns the bytes counted during its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor1( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        /**
         * The result is the allocation counter after the loop minus the counter before it,
         * covering only the actor calls.
         */
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        /**
         * Calls actor1 on each of the first size tests, always paired with the result at the same
         * index.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor1(results[index]);
            }
        }

        /**
         * size is left set; only the array references are dropped.
         */
        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Batch thread for actor2; it walks the same shared arrays as the other three resource
     * threads.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor2( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        /**
         * actor2 takes no result, so results is passed through but not indexed here.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor2();
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Batch thread for actor3, sharing objects and results with the other three resource threads.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor3( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor3();
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Batch thread for actor4, the last of the four started and joined by runWith.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor4( org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor4();
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Estimator passed to the config; each runWith call runs a batch of the given size and adds
     * its costs into metrics.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }
        @java.lang.Override
        public void runWith(int size, long[] metrics) {
            // nanoTime gives elapsed wall time, so metrics[1] covers setup, the four threads, the
            // arbiters and the recording.
            long startCpu = java.lang.System.nanoTime();
            long startAB  = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // size fresh test/result pairs are built up front, so the actor threads only run actor
            // code during their measured loops.
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] objects = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] results = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int index = 0; index < size; index++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result lr = new org.openjdk.evbelix.infra.results.III_Result();
                results[index] = lr;
                objects[index] = test;
            }
            // Each thread walks all size pairs for one actor, so every pair is touched by all four
            // actors.
            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(objects, results, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(objects, results, size);
            org.openjdk.evbelix.infra.runners.LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(objects, results, size);
            org.openjdk.evbelix.infra.runners.LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(objects, results, size);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged.
            try {
                thread1.join();
                metrics[0] += thread1.result();
                thread1.purge();
            } catch (java.lang.InterruptedException e) { // unable to measure
            }
            try {
                thread2.join();
                metrics[0] += thread2.result();
                thread2.purge();
            } catch (java.lang.InterruptedException e) { // unable to measure
            }
            try {
                thread3.join();
                metrics[0] += thread3.result();
                thread3.purge();
            } catch (java.lang.InterruptedException e) { // unable to measure
            }
            try {
                thread4.join();
                metrics[0] += thread4.result();
                thread4.purge();
            } catch (java.lang.InterruptedException e) { // unable to measure
            }
            // Arbiters run only after every join has returned or been interrupted, so each sees
            // the actors' completed writes.
            for (int index = 0; index < size; index++) {
                objects[index].arbiter(results[index]);
            }
            // Every pair's outcome goes into the same counter as the API check, in index order.
            for (int index = 0; index < size; index++) {
                counter.record(results[index], 1);
            }
            long endCpu = java.lang.System.nanoTime();
            long endAB  = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-call allocation difference is added on top of the per-thread sums; for
            // example, four threads reporting 100 bytes each plus an outer difference of 500 raise
            // metrics[0] by 900.
            metrics[0] += endAB - startAB;
            metrics[1] += endCpu - startCpu;
        }
    }

    /**
     * Lets the config call runWith with sizes of its choosing to adjust strideCount; the batch
     * outcomes are recorded into counter too.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Shared by the main thread and all four workers; each worker reads it once per round, and the
     * worker that wins tryStartUpdate replaces it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Sets up one shared set of pairs, starts the four workers, lets them run for config.time
     * milliseconds, then signals stop.
     */
    @java.lang.Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Total pairs swept per round; for example, strideSize 100 and strideCount 5 give 500
        // pairs and 5 checkpoints per worker per round.
        int length = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[length];
        org.openjdk.evbelix.infra.results.III_Result[] results = new org.openjdk.evbelix.infra.results.III_Result[length];
        for (int index = 0; index < length; index++) {
            tests[index] = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test();
            results[index] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // The first WorkerSync is built with stopping false, so the first round always ends with a
        // reset and a further round.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so a stop flag left from an earlier run cannot end
        // this one early.
        control.stopping = false;
        // Binding failures are ignored; the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // error binding, not a big deal
            }
        }
        // Capacity 4, one thread per actor.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> list = new java.util.ArrayList<>(4);
        // The single-test argument is null; workers use only the shared arrays.
        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        list.add(new EvbelixThread_actor4(tests, results, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread tt : list) {
            tt.start();
        }
        // With time 0 or below there is no sleep and the stop is raised at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // this should not happen
            }
        }
        // Workers never read control.stopping directly; it only reaches them through the next
        // WorkerSync a worker creates, so after this line each worker finishes at least its
        // current round and one more. With no sleep, the first round (built with false) resets and
        // the second sees true.
        control.stopping = true;

        // The threads are returned while still running; this method does not join them.
        return list;
    }

    /**
     * Final pass for worker tid: judges and records its quarter of the pairs without resetting
     * them. Slice bounds are tid*length/4 to (tid+1)*length/4, so for length 10 the slices are 0
     * to 2, 2 to 5, 5 to 7 and 7 to 10, covering every index once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, int length, int tid) {
        int start  = (tid   ) * length / 4;
        int finish = (tid+1) * length / 4;
        for (int index = start; index < finish; index++) {
            org.openjdk.evbelix.infra.results.III_Result result = results[index];
            tests[index].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Per-round pass for worker tid over the same slice as evbelix_ni_consume_final, but also
     * clears each pair so the next sweep can reuse the objects.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test, int length, int tid) {
        int start  = (tid   ) * length / 4;
        int finish = (tid+1) * length / 4;
        for (int index = start; index < finish; index++) {
            org.openjdk.evbelix.infra.results.III_Result result = results[index];
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test current = tests[index];
            // The arbiter must run before x1 and x2 are zeroed, since it reads the state the
            // actors left.
            current.arbiter(result);
            // x1 and x2 are reset so the next sweep starts them from zero.
            current.x1 = 0;
            current.x2 = 0;
            // The outcome is recorded before r1, r2 and r3 are zeroed; the reverse order would
            // count the cleared values.
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }
    }

    /**
     * Inner class so it can read config, control and workerSync of the enclosing runner; it runs
     * actor1, owns slice 0 and affinity slot 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        /**
         * Returns this worker's own counter; each worker counts only its slice.
         */
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round's WorkerSync has stopping set, then returns the
         * counts gathered over all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            final int length = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Each worker binds to its own entry of localAffinityMap, index 0 here.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {

                // Read once per round, so the whole round uses one sync object even if another
                // worker replaces workerSync meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                // The target grows by 4, one per worker, on each stride; after the third stride of
                // a round the worker waits on checkpoint 12.
                int checkpoint = 0;
                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is fixed when a WorkerSync is created, so every worker takes the same
                // branch in a given round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, length, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, test, length, 0);
                }

                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                // copying control.stopping as it stands now.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate whether or not it built the new sync, then loops
                // back and reads workerSync again.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on pairs start up to end-1, passing each pair's result; the arrays are
         * copied to locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test l = tests[i];
                org.openjdk.evbelix.infra.results.III_Result r = results[i];
                int trap = r.evbelix_trap;
                l.actor1(r);
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2, slice 1 and affinity slot 1; same round structure as
     * EvbelixThread_actor1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            final int length = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Bound to localAffinityMap[1], matching tid 1 in the consume calls below.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // tid 1 handles indices length/4 up to 2*length/4.
                    evbelix_ni_consume_final(counter, tests, results, test, length, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, test, length, 1);
                }

                // Any of the four workers may win the update, so the next sync can be created from
                // this thread.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor2 on each pair in range; actor2 takes no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test l = tests[i];
                l.actor2();
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3, slice 2 and affinity slot 2; same round structure as the others.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            final int length = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Bound to localAffinityMap[2], matching tid 2 below.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // tid 2 handles indices 2*length/4 up to 3*length/4.
                    evbelix_ni_consume_final(counter, tests, results, test, length, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, test, length, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor3 on each pair in range; actor3 takes no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test l = tests[i];
                l.actor3();
            }
        }

        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4, slice 3 and affinity slot 3; same round structure as the others.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests;
        org.openjdk.evbelix.infra.results.III_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests, org.openjdk.evbelix.infra.results.III_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            final int length = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Bound to localAffinityMap[3], matching tid 3 below.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // tid 3 handles indices 3*length/4 up to length, so this slice always ends at
                    // the last pair.
                    evbelix_ni_consume_final(counter, tests, results, test, length, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, test, length, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor4 on each pair in range; actor4 takes no result.
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.III_Result[] results = this.results;
            for (int i = start; i < end; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2__S1_S1__S2__S2_Test l = tests[i];
                l.actor4();
            }
        }

        /**
         * Drops the shared arrays once the worker is done, so its thread object no longer keeps
         * every pair reachable.
         */
        @java.lang.Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

}
