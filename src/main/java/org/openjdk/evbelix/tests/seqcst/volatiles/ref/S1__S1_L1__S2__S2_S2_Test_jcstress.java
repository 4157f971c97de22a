/*
 * Runs a four-thread stress test on S1__S1_L1__S2__S2_S2_Test objects and tallies each arbiter
 * outcome in an LLL_Result counter. sanityCheck first runs a single instance through all four
 * actors, then hands a trial runner to config.adjustStrideCount. internalRun then fills parallel
 * tests and results arrays, starts one CounterThread per actor, and sets control.stopping after
 * config.time milliseconds. Each actor thread walks the whole array stride by stride, meeting the
 * others at WorkerSync checkpoints, then arbitrates and records its own quarter of it. A shared
 * volatile WorkerSync is replaced once per round, and its stopping flag decides whether that round
 * is the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner typed on LLL_Result; config and control used below come from the Runner superclass.
 */
public final class S1__S1_L1__S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLL_Result> {
    /**
     * Barrier for the current round, shared by the four actor threads; volatile so a replacement
     * published by one thread at the end of a round is seen by the others when they read it at the
     * start of the next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
   
    public S1__S1_L1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor is thrown before the stride
        // count is tuned.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared sanity-check instance; test and result are held only so that
     * purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_S2_Test test;
        S1__S1_L1__S2__S2_S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S2_Test test, S1__S1_L1__S2__S2_S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test; this.subject = subject; this.result = result;
        }
        @Override public void internalRun() {
            subject.actor1();
        }
        /**
         * Called after join so the finished thread object no longer keeps the instance and result
         * reachable.
         */
        @Override public void purge() {
            test = null; subject = null; result = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 is handed the result object to write into.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_S2_Test test;
        S1__S1_L1__S2__S2_S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S2_Test test, S1__S1_L1__S2__S2_S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test; this.subject = subject; this.result = result;
        }
        @Override public void internalRun() {
            subject.actor2(result);
        }
        @Override public void purge() {
            test = null; subject = null; result = null;
        }
    }

    /**
     * Runs actor3 once on the shared sanity-check instance; the result is not passed to the actor.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_S2_Test test;
        S1__S1_L1__S2__S2_S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S2_Test test, S1__S1_L1__S2__S2_S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test; this.subject = subject; this.result = result;
        }
        @Override public void internalRun() {
            subject.actor3();
        }
        @Override public void purge() {
            test = null; subject = null; result = null;
        }
    }

    /**
     * Runs actor4 once on the shared sanity-check instance; the result is not passed to the actor.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_S2_Test test;
        S1__S1_L1__S2__S2_S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S2_Test test, S1__S1_L1__S2__S2_S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test; this.subject = subject; this.result = result;
        }
        @Override public void internalRun() {
            subject.actor4();
        }
        @Override public void purge() {
            test = null; subject = null; result = null;
        }
    }

    /**
     * Runs each actor once, all at the same time, on one fresh instance and result, then
     * arbitrates and records that single outcome. Threads are joined in order 1 to 4; the first
     * stored throwable is rethrown at once, and any later threads are then neither joined nor
     * purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_S2_Test test = new S1__S1_L1__S2__S2_S2_Test();

        LLL_Result result = new LLL_Result();

        // The test slot is passed null; the actor threads use only subject and result.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joining before reading throwable ensures the thread has finished and its stored
        // exception, if any, is final.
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
        // arbiter runs only after all four joins, so it comes after every actor call on this
        // instance.
        test.arbiter(result);
        // Adds a count of 1 for this outcome to the caller's counter.
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference in
     * AllocProfileSupport's allocated-byte readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests; this.results = results; this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1();
            }
        }
        /**
         * size is kept; only the array references are dropped.
         */
        @Override public void purge() {
            tests = null; results = null;
        }
    }

    /**
     * Like the actor1 resource checker, but passes results[i] to actor2 for each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests; this.results = results; this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2(results[i]);
            }
        }
        @Override public void purge() {
            tests = null; results = null;
        }
    }

    /**
     * Like the actor1 resource checker, running actor3 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests; this.results = results; this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }
        @Override public void purge() {
            tests = null; results = null;
        }
    }

    /**
     * Like the actor1 resource checker, running actor4 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests; this.results = results; this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }
        @Override public void purge() {
            tests = null; results = null;
        }
    }

    /**
     * Trial runner given to config.adjustStrideCount: each runWith call builds size fresh
     * instances, runs all four actors over them once on separate threads, arbitrates and records
     * every result, and adds its costs to the caller's measurements.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LLL_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLL_Result> counter) {
            this.counter = counter;
        }
        /**
         * measurements[0] collects allocated bytes and measurements[1] elapsed nanoseconds; both
         * are added to, never overwritten, so repeated calls accumulate. Slot 0 gets the four
         * per-thread deltas plus the whole-call delta taken on this thread.
         */
        @Override public void runWith(int size, long[] measurements) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // One test and one result per slot; size 0 gives empty arrays, and the threads then
            // run no actor calls.
            S1__S1_L1__S2__S2_S2_Test[] tests = new S1__S1_L1__S2__S2_S2_Test[size];
            LLL_Result[] results = new LLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L1__S2__S2_S2_Test t = new S1__S1_L1__S2__S2_S2_Test();
                LLL_Result r = new LLL_Result();
                tests[c] = t;
                results[c] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If join is interrupted, that thread's allocation figure is not added and the thread
            // is not purged; the method goes on to the next thread.
            try {
                t1.join();
                measurements[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                measurements[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                measurements[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                measurements[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration starts only after all four joins, so every actor has finished with every
            // slot.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1L);
            }
            // Both end readings come after arbitration and recording, so those costs are in the
            // totals too.
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This delta spans array setup, thread runs, arbitration and recording on the calling
            // thread.
            measurements[0] += endAlloc - startAlloc;
            measurements[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check, so its trial outcomes are
        // tallied there as well.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> internalRun() {
        // One instance per slot, and every actor thread walks all of them. Example: strideSize 100
        // and strideCount 50 give 5000 slots.
        final int size = config.strideSize * config.strideCount;
        S1__S1_L1__S2__S2_S2_Test[] tests = new S1__S1_L1__S2__S2_S2_Test[size];
        LLL_Result[] results = new LLL_Result[size];
        for (int c = 0; c < size; c++) {
            tests[c] = new S1__S1_L1__S2__S2_S2_Test();
            results[c] = new LLL_Result();
        }
        // Built with stopping false, so the first round always ends through reinit and a
        // replacement barrier rather than returning; 4 is the number of actor threads.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, so any barrier built during the run carries false until
        // the timer below expires.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
            // ignore
        }
        final ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        S1__S1_L1__S2__S2_S2_Test test;
        // Each thread gets a null test slot; all per-instance state lives in the shared arrays.
        test = null;
        // List order matches the affinity-map index and arbitration slice each thread uses, 0 to
        // 3.
        threads.add(new EvbelixThread_actor1(tests, results, test));
        test = null;
        threads.add(new EvbelixThread_actor2(tests, results, test));
        test = null;
        threads.add(new EvbelixThread_actor3(tests, results, test));
        test = null;
        threads.add(new EvbelixThread_actor4(tests, results, test));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is set at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Threads never read this flag directly; it reaches them only when a round's update winner
        // builds the next WorkerSync from it, so they keep running whole rounds until one starts
        // on a barrier whose stopping is true.
        control.stopping = true;
        // The threads may still be running when the list is returned; each one's tally is the
        // Counter its internalRun returns.
        return threads;
    }

    /**
     * Consumes this thread's quarter of the final round without clearing state, since nothing runs
     * afterwards. The slice bounds are the same as in evbelix_consume_reinit.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLL_Result> counter,
                S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results,
                S1__S1_L1__S2__S2_S2_Test test, int sizePerThr, int index) {
        // Called only after this thread's last checkpoint of a round whose barrier has stopping
        // set.
        int from = (index * sizePerThr) / 4;
        int to   = ((index + 1) * sizePerThr) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result currentResult = results[c];
            tests[c].arbiter(currentResult);
            counter.record(currentResult, 1L);
        }
    }

    /**
     * Arbitrates and records this thread's quarter of the round, then nulls the test fields and
     * the result fields so the next round's actors start from null values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLL_Result> counter,
                S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results,
                S1__S1_L1__S2__S2_S2_Test test, int sizePerThr, int index) {
        // Adjacent slices share a bound, so together the four threads cover every slot exactly
        // once. Example: sizePerThr 10 gives index 0 slots 0 to 1, index 1 slots 2 to 4, index 2
        // slots 5 to 6, index 3 slots 7 to 9. 4 * sizePerThr must fit in an int.
        int from = (index * sizePerThr) / 4;
        int to   = ((index + 1) * sizePerThr) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result currentResult = results[c];
            S1__S1_L1__S2__S2_S2_Test currentTest = tests[c];
            currentTest.arbiter(currentResult);
            // The test fields are cleared only after arbiter has run on this slot.
            currentTest.x1 = null;
            currentTest.x2 = null;
            // record is called before the result fields are cleared, so it is given this round's
            // r1 to r3.
            counter.record(currentResult, 1L);
            currentResult.r1 = null;
            currentResult.r2 = null;
            currentResult.r3 = null;
        }
    }

    /**
     * Actor thread for index 0; an inner class so it reads the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_L1__S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests; this.results = results; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        /**
         * Repeats rounds: run actor1 over every slot in strides with a checkpoint after each
         * stride, then either arbitrate the final slice and return, or arbitrate and clear slice 0
         * and help move everyone to a fresh barrier.
         */
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor1() {
            // Every thread covers the whole array; only arbitration is split four ways.
            int sizePerThr = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Pins this thread to entry 0 of the affinity map; the other actors use entries 1 to
            // 3.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once per round so that every checkpoint and the stop test in this round use
                // the same barrier even after a replacement is published.
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int checks = 0;
                // Example: sizePerThr 5000 and strideSize 100 give 50 strides, with checks
                // reaching 4, 8, up to 200.
                for (int i = 0; i < sizePerThr; i += strideSize) {
                    evbelix_stride_actor1(i, (i + strideSize));
                    // Grows by 4 per stride, one per actor thread, so the value passed is the
                    // total the four threads reach together at this stride.
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }
                // The stop decision is read from this round's barrier, not from control, so all
                // four threads take the same branch.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, sizePerThr, 0);
                    return counter;
                }
                // Slot contents are cleared here, before the next round's strides run actor1 on
                // them again.
                evbelix_consume_reinit(counter, tests, results, test, sizePerThr, 0);
                // Only the thread that wins tryStartUpdate builds the next barrier, taking
                // control.stopping as its stop flag.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, the winner included, after any new barrier has been
                // written to workerSync.
                ws.postUpdate();
            }
        }
        /**
         * Runs actor1 on slots from inclusive to to exclusive, reading the array fields into
         * locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                tests[c].actor1();
            }
        }
        /**
         * Drops the array references once the runner is done with this thread.
         */
        @Override public void purge() {
            tests = null; results = null; test = null;
        }
    }

    /**
     * Actor thread for index 1; same round structure as actor 0, with actor2 writing into each
     * slot's result.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_L1__S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests; this.results = results; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        /**
         * Same loop as actor 0, using affinity entry 1 and arbitration slice 1.
         */
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor2() {
            int sizePerThr = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Pins this thread to entry 1 of the affinity map.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int checks = 0;
                for (int i = 0; i < sizePerThr; i += strideSize) {
                    evbelix_stride_actor2(i, (i + strideSize));
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, sizePerThr, 1);
                    return counter;
                }
                // Arbitrates and clears slice 1 before the next round starts.
                evbelix_consume_reinit(counter, tests, results, test, sizePerThr, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        /**
         * Runs actor2 on slots from inclusive to to exclusive, passing each slot's own result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                S1__S1_L1__S2__S2_S2_Test t = tests[c];
                LLL_Result r = results[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }
        @Override public void purge() {
            tests = null; results = null; test = null;
        }
    }

    /**
     * Actor thread for index 2; same round structure as actor 0, running actor3.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_L1__S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests; this.results = results; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        /**
         * Same loop as actor 0, using affinity entry 2 and arbitration slice 2.
         */
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor3() {
            int sizePerThr = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Pins this thread to entry 2 of the affinity map.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int checks = 0;
                for (int i = 0; i < sizePerThr; i += strideSize) {
                    evbelix_stride_actor3(i, (i + strideSize));
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, sizePerThr, 2);
                    return counter;
                }
                // Arbitrates and clears slice 2 before the next round starts.
                evbelix_consume_reinit(counter, tests, results, test, sizePerThr, 2);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        /**
         * Runs actor3 on slots from inclusive to to exclusive.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                tests[c].actor3();
            }
        }
        @Override public void purge() {
            tests = null; results = null; test = null;
        }
    }

    /**
     * Actor thread for index 3; same round structure as actor 0, running actor4.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        S1__S1_L1__S2__S2_S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_L1__S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S2_Test[] tests, LLL_Result[] results, S1__S1_L1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests; this.results = results; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        /**
         * Same loop as actor 0, using affinity entry 3 and arbitration slice 3, the slice that
         * ends at sizePerThr.
         */
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor4() {
            int sizePerThr = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Pins this thread to entry 3 of the affinity map.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync ws = workerSync;
                int checks = 0;
                for (int i = 0; i < sizePerThr; i += strideSize) {
                    evbelix_stride_actor4(i, (i + strideSize));
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }
                if (ws.stopping) {
                    // Slice 3's upper bound is (4 * sizePerThr) / 4, so it ends exactly at the
                    // last slot.
                    evbelix_ni_consume_final(counter, tests, results, test, sizePerThr, 3);
                    return counter;
                }
                // Arbitrates and clears slice 3 before the next round starts.
                evbelix_consume_reinit(counter, tests, results, test, sizePerThr, 3);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }
        /**
         * Runs actor4 on slots from inclusive to to exclusive.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                tests[c].actor4();
            }
        }
        /**
         * Drops the array references once the runner is done with this thread.
         */
        @Override public void purge() {
            tests = null; results = null; test = null;
        }
    }
}
