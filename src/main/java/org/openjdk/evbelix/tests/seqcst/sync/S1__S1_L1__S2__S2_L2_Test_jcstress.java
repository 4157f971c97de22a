/*
 * Runs the four actor methods of S1__S1_L1__S2__S2_L2_Test at the same time over many instances
 * and tallies the IIII_Result that arbiter leaves for each instance into a Counter. sanityCheck
 * first runs one instance through four VoidThreads so that any exception surfaces. It then gives
 * config a TestResourceEstimator, which times trial runs of a given size with four LongThreads.
 * internalRun allocates strideSize*strideCount instances and starts four CounterThreads, each
 * calling one actor over every instance stride by stride and passing a checkpoint id to a shared
 * WorkerSync after each stride. After each full pass, every thread arbitrates, records and resets
 * its own quarter, and one thread installs a fresh WorkerSync; on a pass whose sync reports
 * stopping, each thread records its quarter once more without reset and ends.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Extends Runner, whose config and control fields the methods below read; every counted outcome is
 * an IIII_Result.
 */
public final class S1__S1_L1__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four worker threads: each reads it into a local at the start of a pass, and
     * the winner of tryStartUpdate replaces it; volatile so the other threads see the replacement
     * on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the API check throws before the resource check is reached, so an exception
     * from any actor or from arbiter surfaces before any sizing run starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test instance; actor1 and actor3 take no result, so only the
     * actor2 and actor4 check threads pass result on.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test prototype;
        S1__S1_L1__S2__S2_L2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L2_Test prototype, S1__S1_L1__S2__S2_L2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.prototype = prototype;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor1();
        }

        /**
         * Drops all three references so the finished thread object no longer keeps the test or
         * result reachable.
         */
        @Override
        public void purge() {
            prototype = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but hands the shared result to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test prototype;
        S1__S1_L1__S2__S2_L2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L2_Test prototype, S1__S1_L1__S2__S2_L2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.prototype = prototype;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            prototype = null;
            test = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test prototype;
        S1__S1_L1__S2__S2_L2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L2_Test prototype, S1__S1_L1__S2__S2_L2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.prototype = prototype;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            prototype = null;
            test = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S2__S2_L2_Test prototype;
        S1__S1_L1__S2__S2_L2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L2_Test prototype, S1__S1_L1__S2__S2_L2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.prototype = prototype;
            this.test = test;
            this.result = result;
        }

        public void internalRun() {
            test.actor4(result);
        }

        @Override
        public void purge() {
            prototype = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs every actor once, at the same time, on a single fresh instance and result, then
     * arbitrates and records that one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_L2_Test test = new S1__S1_L1__S2__S2_L2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread actorThread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        
        VoidThread actorThread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        
        VoidThread actorThread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        
        VoidThread actorThread4 = new EvbelixThread_APICheck_actor4(null, test, result);
        
        // All four threads start before any join, so the actors can overlap on the same instance.
        actorThread1.start();
        actorThread2.start();
        actorThread3.start();
        actorThread4.start();
        // Joins in actor order; a throwable from an earlier thread is rethrown before later
        // threads are joined or purged.
        actorThread1.join();

        if (actorThread1.throwable() != null) {
            throw actorThread1.throwable();
        }
        actorThread1.purge();
        actorThread2.join();

        if (actorThread2.throwable() != null) {
            throw actorThread2.throwable();
        }
        actorThread2.purge();
        actorThread3.join();

        if (actorThread3.throwable() != null) {
            throw actorThread3.throwable();
        }
        actorThread3.purge();
        actorThread4.join();

        if (actorThread4.throwable() != null) {
            throw actorThread4.throwable();
        }
        actorThread4.purge();
        // arbiter runs only after all four joins, so it reads the instance after every actor has
        // returned.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check worker: calls actor1 on the first size instances and returns the allocation
     * delta read around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        /**
         * Returns the bytes reported between the two getAllocatedBytes reads; runWith adds this
         * into out[0].
         */
        public long internalRun() {
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAlloc;
        }

        /**
         * Walks indices 0 to n-1 in order; n is the size given to the constructor and must not
         * exceed the array lengths.
         */
        private void evbelix_check_actor1(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                tests[i].actor1();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Like the actor1 resource thread, but passes each results[i] to actor2 together with the
     * matching tests[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAlloc;
        }

        /**
         * Index i pairs tests[i] with results[i], so both arrays must hold at least n entries.
         */
        private void evbelix_check_actor2(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                tests[i].actor2(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * actor3 resource thread: loops over tests only and passes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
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
     * actor4 resource thread: pairs tests[i] with results[i], like the actor2 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                tests[i].actor4(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Estimator handed to config.adjustStrideCount: each runWith(size, out) does one full run over
     * size fresh instances and adds its measurements into out.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every outcome of a trial run is recorded here, in the same counter the API check records
         * into.
         */
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * out[0] accumulates bytes and out[1] nanoseconds; both are added to, not overwritten, so
         * after runs of sizes 10 and 20 out[1] holds the time of both calls.
         */
        public void runWith(int size, long[] out) {
            long startedTime = System.nanoTime();
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            // These arrays and instances are allocated inside the startedAlloc window, so they
            // count toward the final out[0] addition.
            S1__S1_L1__S2__S2_L2_Test[] tests = new S1__S1_L1__S2__S2_L2_Test[size];
            IIII_Result[] results = new IIII_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1_L1__S2__S2_L2_Test test = new S1__S1_L1__S2__S2_L2_Test();
                results[i] = new IIII_Result();
                tests[i] = test;
            }
            LongThread actorThread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            
            LongThread actorThread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            
            LongThread actorThread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            
            LongThread actorThread4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            
            // All four threads start before the first join, so the actors run at the same time
            // over the same instances.
            actorThread1.start();
            actorThread2.start();
            actorThread3.start();
            actorThread4.start();
            // An interrupt while joining skips that thread's result and purge, but not the arbiter
            // pass below.
            try {
                actorThread1.join();
                out[0] += actorThread1.result();
                actorThread1.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                actorThread2.join();
                out[0] += actorThread2.result();
                actorThread2.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                actorThread3.join();
                out[0] += actorThread3.result();
                actorThread3.purge();
            } catch (InterruptedException e) {
                // swallow
            }
            try {
                actorThread4.join();
                out[0] += actorThread4.result();
                actorThread4.purge();
            } catch (InterruptedException e) {
                // swallow
            }


            // All instances are arbitrated first and recorded afterwards, and only once every
            // actor thread has been joined or skipped.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }
            // The second allocation delta covers the whole call as seen from this thread and is
            // added on top of the four per-thread deltas; out[1] is the wall time from before
            // setup to after recording.
            long finishedTime = System.nanoTime();
            long finishedAlloc = AllocProfileSupport.getAllocatedBytes();
            out[0] += (finishedAlloc - startedAlloc);
            out[1] += (finishedTime - startedTime);
        }
    }

    /**
     * Hands an estimator bound to this counter to config.adjustStrideCount; internalRun later
     * reads config.strideCount to size its arrays.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator er = new TestResourceEstimator(counter);
        config.adjustStrideCount(er);
    }

    /**
     * Sets up one measured run and returns the four started CounterThreads without joining them;
     * each thread's internalRun returns its own Counter.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 instances, which each worker walks in
        // the strides [0,100), [100,200) and [200,300).
        int totalSize = config.strideSize * config.strideCount;
        S1__S1_L1__S2__S2_L2_Test[] tests = new S1__S1_L1__S2__S2_L2_Test[totalSize];
        IIII_Result[] results = new IIII_Result[totalSize];

        for (int i = 0; i < totalSize; i++) {
            tests[i] = new S1__S1_L1__S2__S2_L2_Test();
            results[i] = new IIII_Result();
        }
        // Must be set before the workers start, since each worker reads workerSync at the top of
        // its first pass; control.stopping is then cleared, so any WorkerSync made before the
        // sleep ends is passed false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind here does not stop the run, and the workers still bind themselves to their
        // localAffinityMap entries.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        // List order is actor order; the indices 0 to 3 also choose each worker's quarter in the
        // consume steps and its localAffinityMap entry.
        ArrayList<CounterThread<IIII_Result>> currentRunners = new ArrayList<>(4);
        currentRunners.add(new EvbelixThread_actor1(tests, results, null));
        currentRunners.add(new EvbelixThread_actor2(tests, results, null));
        currentRunners.add(new EvbelixThread_actor3(tests, results, null));
        currentRunners.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<IIII_Result> runner : currentRunners) {
            runner.start();
        }
        // With config.time of zero or less there is no sleep, so stopping is set right after the
        // workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Workers see this only through the next WorkerSync that a tryStartUpdate winner creates,
        // so they finish their current pass, and possibly one more, before ending.
        control.stopping = true;
        return currentRunners;
    }

    /**
     * Arbitrates and records quarter idx of the arrays without resetting, on the last pass.
     * Example: totalSize 10 gives idx 0 to 3 the ranges [0,2), [2,5), [5,7) and [7,10), so the
     * quarters cover every index exactly once even when totalSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current, int totalSize, int idx) {
        int start = idx * totalSize / 4;
        int end   = (idx + 1) * totalSize / 4;

        for (int i = start; i < end; i++) {
            IIII_Result r = results[i];
            tests[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Splits the arrays into the same quarters as the final consume, but after recording zeroes
     * x1, x2 and r1 to r4, so the next pass over these reused objects starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current, int totalSize, int idx) {
        int start = idx * totalSize / 4;
        int end   = (idx + 1) * totalSize / 4;

        for (int i = start; i < end; i++) {
            IIII_Result r = results[i];
            S1__S1_L1__S2__S2_L2_Test   t = tests[i];

            // Recording must follow arbiter and precede the reset, or the counter would see the
            // outcome before arbitration or after it was cleared.
            t.arbiter(r);
            counter.record(r, 1);
            
            t.x1 = 0;
            t.x2 = 0;

            r.r1 = 0;
            r.r2 = 0;
			r.r3 = 0;
			r.r4 = 0;
        }
    }

    /**
     * Inner, non-static class, so it reads the enclosing runner's config, control and workerSync;
     * it runs actor1 over every instance, stride by stride.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S2__S2_L2_Test current;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.current = current;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one full sweep of all totalSize instances; the local counter collects
         * this thread's quarter across passes and is returned once a sync reports stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            // Binds to localAffinityMap[0]; worker k uses entry k.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so a replacement that another worker installs mid-pass is
                // not used until the next pass.
                WorkerSync sync = workerSync;
                int id = 0;

                // id takes the values 4, 8, 12 and so on, one per stride, and goes to
                // awaitCheckpoint after that stride; with strideCount 3 the last id is 12. Every
                // worker passes the same id sequence to the same sync.
                for (int i  = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    id += 4;
                    sync.awaitCheckpoint(id);
                }
                // Only on a stopping pass does the thread skip the reset and the sync swap; it
                // still records its own quarter, index 0 here.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 0);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 0);
                // Only the tryStartUpdate winner installs the new sync, built with the current
                // control.stopping; every worker still calls postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on indices l to r-1; r is l plus strideSize and never passes totalSize,
         * since totalSize is a multiple of strideSize.
         */
        private void evbelix_stride_actor1(int l, int r) {
            S1__S1_L1__S2__S2_L2_Test[] tests    = this.tests;
            IIII_Result[] results = this.results;

            for (int c = l; c < r; c++) {
                tests[c].actor1();
            }
        }

        /**
         * Drops the arrays so a finished worker no longer keeps every instance reachable.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            current = null;
        }
    }
    /**
     * Second worker: same loop as actor1's, bound to localAffinityMap[1], consuming quarter 1 and
     * passing each results[c] to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S2__S2_L2_Test current;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.current = current;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int id = 0;

                for (int i  = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    id += 4;
                    sync.awaitCheckpoint(id);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Pairs each tests[c] with results[c] for actor2 over the stride l to r-1.
         */
        private void evbelix_stride_actor2(int l, int r) {
            S1__S1_L1__S2__S2_L2_Test[] tests    = this.tests;
            IIII_Result[] results = this.results;

            for (int c = l; c < r; c++) {
                S1__S1_L1__S2__S2_L2_Test t = tests[c];
                IIII_Result current = results[c];
                int trap = current.evbelix_trap;
                t.actor2(current);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            current = null;
        }
    }
    /**
     * Third worker: runs actor3 over every instance, consumes quarter 2 and binds to
     * localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S2__S2_L2_Test current;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.current = current;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Records quarter 2 of the arrays even though it runs actor3 on all of them; which thread
         * records an index depends only on idx.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int id = 0;

                for (int i  = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    id += 4;
                    sync.awaitCheckpoint(id);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int l, int r) {
            S1__S1_L1__S2__S2_L2_Test[] tests    = this.tests;
            IIII_Result[] results = this.results;

            for (int c = l; c < r; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            current = null;
        }
    }
    /**
     * Fourth worker: runs actor4 with results[c], consumes quarter 3 and binds to
     * localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S2__S2_L2_Test current;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_L2_Test[] tests, IIII_Result[] results, S1__S1_L1__S2__S2_L2_Test current) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.current = current;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            // Keeps the same pass structure as the other three, since all four share each
            // WorkerSync and its id sequence.
            while (true) {
                WorkerSync sync = workerSync;
                int id = 0;

                for (int i  = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    id += 4;
                    sync.awaitCheckpoint(id);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Every worker uses the same stride range l to r-1 for the same id, so each instance gets
         * all four actors within that stride.
         */
        private void evbelix_stride_actor4(int l, int r) {
            S1__S1_L1__S2__S2_L2_Test[] tests    = this.tests;
            IIII_Result[] results = this.results;

            for (int c = l; c < r; c++) {
                S1__S1_L1__S2__S2_L2_Test t = tests[c];
                IIII_Result current = results[c];
                int trap = current.evbelix_trap;
                t.actor4(current);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            current = null;
        }
    }
}
