/*
 * Runs four actor methods of L1_L1__L1_S1__S1__S1_Test at the same time on many test objects and
 * tallies the LLLL_Result that each arbiter leaves. sanityCheck first runs every actor once on one
 * shared object, each in its own thread. It then hands a TestResourceEstimator to
 * config.adjustStrideCount, so trial runs can measure allocation and time. internalRun fills
 * arrays of strideSize * strideCount test and result pairs, starts four CounterThreads that sweep
 * the arrays stride by stride, sleeps for config.time milliseconds and then raises
 * control.stopping. The workers meet through the shared volatile workerSync, and each one
 * arbitrates and resets its own quarter of the arrays between rounds, keeping its tally in a
 * private Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner parameterised on LLLL_Result; config and control are inherited, and the non-static worker
 * classes below read them through this instance.
 */
public final class L1_L1__L1_S1__S1__S1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Replaced at the end of each round by whichever worker wins tryStartUpdate; it is volatile so
     * each worker's read at the top of its loop sees the latest instance.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate; a Throwable from the API check propagates,
     * so the estimate is skipped.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the shared test with the shared
     * result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_S1__S1__S1_Test placeholder;
        L1_L1__L1_S1__S1__S1_Test test;
        org.openjdk.evbelix.infra.results.LLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S1__S1_Test placeholder, L1_L1__L1_S1__S1__S1_Test test, org.openjdk.evbelix.infra.results.LLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Dropping the references lets the test and result be collected even while this thread
            // object is still reachable.
            placeholder = null;
            test = null;
            result = null;
        }
    }


    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_S1__S1__S1_Test placeholder;
        L1_L1__L1_S1__S1__S1_Test test;
        org.openjdk.evbelix.infra.results.LLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S1__S1_Test placeholder, L1_L1__L1_S1__S1__S1_Test test, org.openjdk.evbelix.infra.results.LLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }


    /**
     * Same shape as the actor1 and actor2 threads, but actor3 takes no argument, so result is held
     * only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_S1__S1__S1_Test placeholder;
        L1_L1__L1_S1__S1__S1_Test test;
        org.openjdk.evbelix.infra.results.LLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S1__S1_Test placeholder, L1_L1__L1_S1__S1__S1_Test test, org.openjdk.evbelix.infra.results.LLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }


    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_S1__S1__S1_Test placeholder;
        L1_L1__L1_S1__S1__S1_Test test;
        org.openjdk.evbelix.infra.results.LLLL_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S1__S1__S1_Test placeholder, L1_L1__L1_S1__S1__S1_Test test, org.openjdk.evbelix.infra.results.LLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.placeholder = placeholder;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            placeholder = null;
            test = null;
            result = null;
        }
    }


    /**
     * Runs each actor exactly once on one fresh test object, with all four threads racing, then
     * arbitrates and records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        L1_L1__L1_S1__S1__S1_Test evbelix_test = new L1_L1__L1_S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result evbelix_result = new org.openjdk.evbelix.infra.results.LLLL_Result();

        org.openjdk.evbelix.infra.runners.VoidThread evbelix_threadActor1 = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_threadActor2 = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_threadActor3 = new EvbelixThread_APICheck_actor3(null, evbelix_test, evbelix_result);
        org.openjdk.evbelix.infra.runners.VoidThread evbelix_threadActor4 = new EvbelixThread_APICheck_actor4(null, evbelix_test, evbelix_result);

        // All four threads start before any join, so the actors can overlap on the same object.
        evbelix_threadActor1.start();
        evbelix_threadActor2.start();
        evbelix_threadActor3.start();
        evbelix_threadActor4.start();

        // Joins go in actor order. The first thread found with a stored Throwable has it rethrown,
        // which leaves any later threads unjoined and unpurged.
        evbelix_threadActor1.join();
        if (evbelix_threadActor1.throwable() != null) {
            throw evbelix_threadActor1.throwable();
        }
        evbelix_threadActor1.purge();

        evbelix_threadActor2.join();
        if (evbelix_threadActor2.throwable() != null) {
            throw evbelix_threadActor2.throwable();
        }
        evbelix_threadActor2.purge();

        evbelix_threadActor3.join();
        if (evbelix_threadActor3.throwable() != null) {
            throw evbelix_threadActor3.throwable();
        }
        evbelix_threadActor3.purge();

        evbelix_threadActor4.join();
        if (evbelix_threadActor4.throwable() != null) {
            throw evbelix_threadActor4.throwable();
        }
        evbelix_threadActor4.purge();

        // arbiter runs only after every join has returned, and Thread.join gives it a
        // happens-before view of all four actors' writes.
        evbelix_test.arbiter(evbelix_result);
        counter.record(evbelix_result, 1);
    }


    /**
     * Probe thread that runs actor1 over the first count pairs and reports the bytes allocated
     * meanwhile as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The result is the difference between two readings taken around the loop; for
            // example, readings of 5,000 before and 69,000 after give 64,000.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * tests and results must hold at least count entries. A count of zero skips the loop, so
         * the reported cost is only the gap between two back-to-back readings.
         */
        private void evbelix_check_actor1(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Probe for actor3; results is stored but never indexed, because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, count);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Only tests is read here; the results array passed in is not used by this loop.
         */
        private void evbelix_check_actor3(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Probe for actor4; like the actor3 probe, it calls the actor without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, count);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }


    /**
     * Passed to config.adjustStrideCount. Each runWith call performs one complete miniature run
     * over items pairs and adds its cost to the caller's costs array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int items, long[] costs) {
            long startTime = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // A fresh test and result are made for each item, as in internalRun, so the measured
            // span includes allocating them.
            L1_L1__L1_S1__S1__S1_Test[] tests = new L1_L1__L1_S1__S1__S1_Test[items];
            org.openjdk.evbelix.infra.results.LLLL_Result[] results = new org.openjdk.evbelix.infra.results.LLLL_Result[items];
            for (int c = 0; c < items; c++) {
                L1_L1__L1_S1__S1__S1_Test test = new L1_L1__L1_S1__S1__S1_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result result = new org.openjdk.evbelix.infra.results.LLLL_Result();
                tests[c] = test;
                results[c] = result;
            }
            // All four probes share the same arrays and item count, so every test object receives
            // calls from all four actors.
            org.openjdk.evbelix.infra.runners.LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, items);
            org.openjdk.evbelix.infra.runners.LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, items);
            org.openjdk.evbelix.infra.runners.LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, items);
            org.openjdk.evbelix.infra.runners.LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, items);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();

            // If the join is interrupted, that actor's bytes are not added and it is not purged,
            // and the method moves on to the next thread.
            try {
                threadActor1.join();
                // Each probe's own allocation goes into slot 0, on top of the outer measurement
                // added at the end.
                costs[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                threadActor2.join();
                costs[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                threadActor3.join();
                costs[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                threadActor4.join();
                costs[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration starts only after all four joins, so each result carries every actor's
            // effects. Recording into the sanityCheck counter happens in a second pass afterwards.
            for (int c = 0; c < items; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                test.arbiter(result);
            }
            for (int c = 0; c < items; c++) {
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                counter.record(result, 1);
            }

            long endTime = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Slot 0 also receives the whole span's allocation, arrays included. Slot 1 receives
            // the wall-clock time from before allocation to after recording; for example, a start
            // of 1,000 ns and an end of 51,000 ns adds 50,000.
            costs[0] += (endBytes - startBytes);
            costs[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records into the same counter as the API check, so outcomes from both steps
     * end up together.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the work arrays, starts the four workers, waits config.time milliseconds, then raises
     * control.stopping and returns the threads without joining them.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1,000 pairs, and every worker walks
        // all of them in each round.
        int totalCount = config.strideSize * config.strideCount;
        L1_L1__L1_S1__S1__S1_Test[] tests = new L1_L1__L1_S1__S1__S1_Test[totalCount];
        org.openjdk.evbelix.infra.results.LLLL_Result[] results = new org.openjdk.evbelix.infra.results.LLLL_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            tests[c] = new L1_L1__L1_S1__S1__S1_Test();
            results[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // First WorkerSync, for four parties and not stopping. Every later instance is created by
        // a worker at the end of a round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers copy control.stopping into each new WorkerSync they create, so it has to be
        // false before they start or the run would end after its second round.
        control.stopping = false;
        // Any Exception from tryBind is swallowed and the run continues.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ex) {
                // do nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new java.util.ArrayList<>(4);
        // Every worker gets the same two arrays and a null evbelix_test; each one is told which
        // quarter to consume by the slice index it passes later.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> r : threads) {
            r.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start; an interrupted sleep also ends the wait early.
        if (this.config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep((long) this.config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        // Workers never read this flag directly. It reaches them only through the next WorkerSync
        // one of them creates, so they finish the round in progress, run one more full round with
        // that new instance, and then leave their loops.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the slice for actor index nActors without resetting anything. Integer
     * division splits totalCount into four contiguous slices; for totalCount 10 they are [0,2),
     * [2,5), [5,7) and [7,10), so each index belongs to exactly one slice.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test, int totalCount, int nActors) {
        for (int c = totalCount * (nActors + 0) / 4; c < totalCount * (nActors + 1) / 4; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
            tests[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Consumes this actor's quarter after a round, using the same bounds as
     * evbelix_ni_consume_final. It then clears that quarter so the next round starts from null
     * fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test, int totalCount, int nActors) {
        for (int c = totalCount * (nActors + 0) / 4; c < totalCount * (nActors + 1) / 4; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
            L1_L1__L1_S1__S1__S1_Test test = tests[c];
            // arbiter runs before x1 is cleared, and record runs before r1 to r4 are cleared, so
            // both see the values that this round produced.
            test.arbiter(result);
            test.x1 = null;
            counter.record(result, 1);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
        }
    }

    /**
     * Measurement worker for actor1. It is an inner class, so it reads the runner's config,
     * control and workerSync directly, and internalRun returns its private Counter.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        L1_L1__L1_S1__S1__S1_Test evbelix_test;

        public EvbelixThread_actor1(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            // Uses the same product as internalRun, so it matches the lengths of the shared
            // arrays.
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Binds to slot 0 of localAffinityMap; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
 // The volatile field is read once per round, so every checkpoint and the stop test in this round
 // use the same WorkerSync, even if another worker swaps the field meanwhile.
 WorkerSync sync = workerSync;
                int count = 0;
                // Walks the whole array in strides. With totalCount 1,000 and strideSize 100 there
                // are 10 strides, and the value passed to awaitCheckpoint after stride k is
                // 4*(k+1), so 4, 8, up to 40.
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Stopping is checked only after a whole round. A stopped round is never
                // reinitialised and is handed to evbelix_ni_consume_final.
                if (sync.stopping) {
                    break;
                }
                // Touches only slice 0, so the four workers share arbitration and reset without
                // overlapping indices; with totalCount 1,000 this slice is [0, 250).
                evbelix_consume_reinit(counter, tests, results, null, totalCount, 0);
                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping. Every worker then calls
                // postUpdate on the old instance.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // whatever left in the final run
            evbelix_ni_consume_final(counter, tests, results, null, totalCount, 0);
            return counter;
        }

        /**
         * Calls actor1 for each index in [from, to) with that index's result. Callers pass from +
         * strideSize as to, and totalCount is a multiple of strideSize, so indices stay below
         * totalCount.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // local access
            L1_L1__L1_S1__S1__S1_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.LLLL_Result[] results = this.results;

            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                int trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            evbelix_test = null;
        }
    }


    /**
     * Same loop as EvbelixThread_actor1, but it calls actor2, binds localAffinityMap[1] and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        L1_L1__L1_S1__S1__S1_Test evbelix_test;

        public EvbelixThread_actor2(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
 WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 1; with totalCount 1,000 this is [250, 500).
                evbelix_consume_reinit(counter, tests, results, null, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // whatever left in the final run
            evbelix_ni_consume_final(counter, tests, results, null, totalCount, 1);
            return counter;
        }

        /**
         * Calls actor2 for each index in [from, to), passing that index's result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            // local access
            L1_L1__L1_S1__S1__S1_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.LLLL_Result[] results = this.results;

            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                org.openjdk.evbelix.infra.results.LLLL_Result result = results[c];
                int trap = result.evbelix_trap;
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            evbelix_test = null;
        }
    }


    /**
     * Same loop as the other workers, but it calls actor3 without a result, binds affinity slot 2
     * and consumes slice 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        L1_L1__L1_S1__S1__S1_Test evbelix_test;

        public EvbelixThread_actor3(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
 WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 2; with totalCount 1,000 this is [500, 750).
                evbelix_consume_reinit(counter, tests, results, null, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // whatever left in the final run
            evbelix_ni_consume_final(counter, tests, results, null, totalCount, 2);
            return counter;
        }

        /**
         * Only tests is read here, because actor3 takes no argument.
         */
        private void evbelix_stride_actor3(int from, int to) {
            // local access
            L1_L1__L1_S1__S1__S1_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.LLLL_Result[] results = this.results;

            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            evbelix_test = null;
        }
    }


    /**
     * Same loop as the other workers, but it calls actor4 without a result, binds affinity slot 3
     * and consumes the last slice.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__L1_S1__S1__S1_Test[] tests;
        org.openjdk.evbelix.infra.results.LLLL_Result[] results;
        L1_L1__L1_S1__S1__S1_Test evbelix_test;

        public EvbelixThread_actor4(L1_L1__L1_S1__S1__S1_Test[] tests, org.openjdk.evbelix.infra.results.LLLL_Result[] results, L1_L1__L1_S1__S1__S1_Test evbelix_test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.evbelix_test = evbelix_test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
 WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 3; with totalCount 1,000 this is [750, 1000), which ends exactly at
                // totalCount, so no index is left out.
                evbelix_consume_reinit(counter, tests, results, null, totalCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // whatever left in the final run
            evbelix_ni_consume_final(counter, tests, results, null, totalCount, 3);
            return counter;
        }

        /**
         * Like the actor3 stride, this passes no result, so the results array is not read.
         */
        private void evbelix_stride_actor4(int from, int to) {
            // local access
            L1_L1__L1_S1__S1__S1_Test[] tests = this.tests;
            org.openjdk.evbelix.infra.results.LLLL_Result[] results = this.results;

            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test test = tests[c];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            evbelix_test = null;
        }
    }

}
