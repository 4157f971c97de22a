/*
 * Stress-runs S1__S1_L1__S1_L2__S2_Test: actor1 to actor4 run concurrently on many instances, then
 * arbiter fills an IIII_Result that a Counter tallies. sanityCheck first runs each actor once on
 * one instance, then lets config.adjustStrideCount size trial runs through TestResourceEstimator.
 * internalRun builds strideSize × strideCount instance/result pairs, starts four workers that
 * share those arrays and the volatile workerSync, sleeps config.time milliseconds and raises
 * control.stopping. Each worker walks the whole array in strides with a checkpoint after each,
 * then arbitrates, records and resets its quarter, and stops after a round whose WorkerSync
 * carries the stopping flag.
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

public final class S1__S1_L1__S1_L2__S2_Test_jcstress extends Runner<IIII_Result>  {
    /**
     * Replaced at the end of each round by the worker for which tryStartUpdate returns true;
     * volatile so the new instance written by that worker is seen by the other workers when they
     * read the field at the start of their next round.
     */
    volatile WorkerSync workerSync;
    
    public S1__S1_L1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so an actor that throws ends the run before
     * any stride sizing is tried; exceptions from either step propagate to the caller.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the given instance; within this class the shared field is only stored
     * and cleared. The actor2 to actor4 classes below have the same shape, differing only in which
     * actor they call and whether it is given the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test shared;
        S1__S1_L1__S1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S1_L2__S2_Test spawnStateArg, S1__S1_L1__S1_L2__S2_Test testObj, IIII_Result resultObj) {
            super("EvbelixThread_APICheck_actor1");
            shared = spawnStateArg;
            test = testObj;
            result = resultObj;
        }
        
        @Override
        public void internalRun() {
            test.actor1();
        }
        
        /**
         * Drops the references after the join so the test object and result can be collected while
         * the thread object itself is still held.
         */
        public void purge() {
            shared = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test shared;
        S1__S1_L1__S1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S1_L2__S2_Test spawnStateArg, S1__S1_L1__S1_L2__S2_Test testObj, IIII_Result resultObj) {
            super("EvbelixThread_APICheck_actor2");
            shared = spawnStateArg;
            test = testObj;
            result = resultObj;
        }
        
        @Override
        public void internalRun() {
            // actor2 and actor3 both receive the single shared result, while actor1 and actor4 are
            // called with no result argument.
            test.actor2(result);
        }
        
        public void purge() {
            shared = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test shared;
        S1__S1_L1__S1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S1_L2__S2_Test spawnStateArg, S1__S1_L1__S1_L2__S2_Test testObj, IIII_Result resultObj) {
            super("EvbelixThread_APICheck_actor3");
            shared = spawnStateArg;
            test = testObj;
            result = resultObj;
        }
        
        @Override
        public void internalRun() {
            test.actor3(result);
        }
        
        public void purge() {
            shared = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test shared;
        S1__S1_L1__S1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S1_L2__S2_Test spawnStateArg, S1__S1_L1__S1_L2__S2_Test testObj, IIII_Result resultObj) {
            super("EvbelixThread_APICheck_actor4");
            shared = spawnStateArg;
            test = testObj;
            result = resultObj;
        }
        
        @Override
        public void internalRun() {
            test.actor4();
        }
        
        public void purge() {
            shared = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Executes all four actors once, concurrently, on one fresh instance and one result, so a
     * failure in any actor shows up before the long run. Threads are joined in order 1 to 4 and
     * the first stored throwable found in that order is rethrown, after which the later threads
     * are neither joined nor purged. Only when all four have finished does arbiter fill the
     * result, which is then recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L1__S1_L2__S2_Test test = new S1__S1_L1__S1_L2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, test, result);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();
        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }
        tActor4.purge();
        test.arbiter(result);
        counter.record(result, 1);
    }
    
    /**
     * Resource-check worker that calls actor1 on every element of the trial array and returns the
     * bytes AllocProfileSupport reports across that loop. The other three ResourceCheck classes
     * differ only in the actor they call and whether results[i] is passed.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test tests[];
        IIII_Result results[];
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of two readings taken around the loop, for example 5000
            // before and 5800 after gives 800.
            return endAlloc - startAlloc;
        }
        
        private void evbelix_check_actor1(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1();
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test tests[];
        IIII_Result results[];
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        
        private void evbelix_check_actor2(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2(results[i]);
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test tests[];
        IIII_Result results[];
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        
        private void evbelix_check_actor3(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3(results[i]);
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test tests[];
        IIII_Result results[];
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        
        private void evbelix_check_actor4(S1__S1_L1__S1_L2__S2_Test tests[], IIII_Result results[], int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    /**
     * Lets config.adjustStrideCount run trials of a chosen size; every trial outcome goes into the
     * same counter the API check records into, so trial results are tallied alongside it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Builds size fresh instance/result pairs, runs the four actors over all of them in
         * parallel, then arbitrates and records each pair. result[0] accumulates bytes, adding
         * each actor thread's own delta plus the whole-method delta measured on the calling
         * thread; result[1] accumulates elapsed nanoseconds. Both slots are added to rather than
         * overwritten, so the caller sees totals across repeated calls.
         */
        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1__S1_L2__S2_Test tests[] = new S1__S1_L1__S1_L2__S2_Test[size];
            IIII_Result results[] = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L1__S1_L2__S2_Test t = new S1__S1_L1__S1_L2__S2_Test();
                IIII_Result r = new IIII_Result();
                results[i] = r;
                tests[i] = t;
            }
            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
            // An interrupt while joining skips that thread's allocation figure and its purge, but
            // the remaining threads are still joined and every result is still arbitrated and
            // recorded.
            try {
                threadActor1.join();
                result[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor2.join();
                result[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor3.join();
                result[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor4.join();
                result[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits until all four join attempts are done, so each arbiter call sees
            // the state the actors left for that index.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            result[0] += (endAlloc - startAlloc);
            result[1] += (endTime - startTime);
        }
    }
    
    /**
     * Stride sizing is left to config.adjustStrideCount, which calls runWith on the estimator with
     * the sizes it chooses.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        
        // Pairs per round; for strideSize 10 and strideCount 5 this is 50, walked by each worker
        // in five strides of ten.
        final int size = config.strideSize * config.strideCount;
        
        S1__S1_L1__S1_L2__S2_Test[] tests = new S1__S1_L1__S1_L2__S2_Test[size];
        IIII_Result[] results = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            tests[i] = new S1__S1_L1__S1_L2__S2_Test();
            results[i] = new IIII_Result();
        }

        // First barrier object for the four workers, built with stopping false, so the first round
        // always ends with a reinit and a fresh WorkerSync rather than a final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; the flag reaches the workers only when a worker copies
        // control.stopping into a new WorkerSync at the end of a round.
        control.stopping = false;
        
        // A failed binding attempt is ignored, so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // (Try to) fall through.
            }
        }
        
        // Threads are added in actor order, matching the threadNum 0 to 3 each uses for its
        // affinity slot and its result slice. The null last argument becomes each worker's test
        // field.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        
        // Even with time zero or negative at least two full rounds run: the first WorkerSync
        // carries stopping false, and only the one built at the end of round one can carry the
        // flag. An interrupt only shortens the wait.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Picked up by the next WorkerSync a worker creates; the threads are returned without
        // waiting for them to finish.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Final-round consumer: arbitrates and records this thread's slice without zeroing any fields,
     * since the loop ends after it and no later round reuses the arrays.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
            S1__S1_L1__S1_L2__S2_Test[] spawnStates,
            IIII_Result[] results,
            S1__S1_L1__S1_L2__S2_Test t,
            int size,
            int threadNum) {

        // each of the 4 actor threads consumes its own quarter of the results
        int chunkStart = threadNum * size / 4;
        // Bounds come from integer division, so the four slices tile the array with no gap or
        // overlap even when size is not a multiple of four: size 10 gives 0–2, 2–5, 5–7 and 7–10.
        // The products are int, so they hold only while 4 × size fits in an int.
        int chunkEnd = (threadNum + 1) * size / 4;

        for (int i = chunkStart; i < chunkEnd; i++) {
            IIII_Result r = results[i];
            spawnStates[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Between-rounds consumer: for each index in this thread's slice it arbitrates, records, then
     * sets the instance's x1 and x2 and the result's r1 to r4 to zero so the next round starts
     * from zeroed fields. Zeroing r after record keeps the arbitrated values in place while they
     * are counted.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
            S1__S1_L1__S1_L2__S2_Test[] spawnStates,
            IIII_Result[] results,
            S1__S1_L1__S1_L2__S2_Test t,
            int size,
            int threadNum) {

        int chunkStart = threadNum * size / 4;
        int chunkEnd = (threadNum + 1) * size / 4;

        for (int i = chunkStart; i < chunkEnd; i++) {
            IIII_Result r = results[i];
            S1__S1_L1__S1_L2__S2_Test s = spawnStates[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * Inner rather than static, so it reads the outer runner's config, control and workerSync.
     * Each worker returns its own Counter, filled only from its threadNum slice, so the four
     * counters together cover every index once per round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1__S1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L1__S1_L2__S2_Test[] spawnStates, IIII_Result[] results, S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.tests = spawnStates;
            this.results = results;
            this.test = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round reads workerSync once into s and uses that instance for every checkpoint and
         * the end-of-round decision, even if another worker replaces the field meanwhile. The
         * checkpoint target rises by 4 per stride, the same count of workers WorkerSync was built
         * with: strideCount 3 gives targets 4, 8 and 12.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            final int threadNum = 0;

            if (config.localAffinity) {
                // Binds this thread to the localAffinityMap entry at its threadNum.
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }
            while (true) {
                int checkpoint = 0;
                s = workerSync;
                int segmentStart = 0;
                while (segmentStart < size) {
                    // size is strideSize × strideCount, so the last segmentEnd equals size exactly
                    // and the stride never runs past the arrays.
                    int segmentEnd = segmentStart + stride;
                    evbelix_stride_actor1(segmentStart, segmentEnd);
                    segmentStart += stride;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                
                // The stop check comes only after the whole array has been walked, so a round is
                // never cut short; the final consume does no reset because the loop ends.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, size, threadNum);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, test, size, threadNum);
                
                // The worker for which tryStartUpdate returns true publishes a new WorkerSync
                // holding the current control.stopping; every worker then calls postUpdate on the
                // instance it used this round before reading the field again.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Calls actor1 on indices from up to but excluding to; actor1 takes no result argument.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L1__S1_L2__S2_Test[] spawnStates = tests;
            IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                S1__S1_L1__S1_L2__S2_Test t = spawnStates[i];
                t.actor1();
            }
        }
        
        /**
         * Clears the array and test references so a purged worker no longer keeps the round's data
         * reachable.
         */
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    
    /**
     * Same round structure as actor1, with threadNum 1, its own slice, and a stride that passes
     * each index's result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1__S1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L1__S1_L2__S2_Test[] spawnStates, IIII_Result[] results, S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.tests = spawnStates;
            this.results = results;
            this.test = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            final int threadNum = 1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }
            while (true) {
                int checkpoint = 0;
                s = workerSync;
                int segmentStart = 0;
                while (segmentStart < size) {
                    int segmentEnd = segmentStart + stride;
                    evbelix_stride_actor2(segmentStart, segmentEnd);
                    segmentStart += stride;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, size, threadNum);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, test, size, threadNum);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }
        
        /**
         * Each call gets results[i], the same result object actor3 receives for that index and
         * that is later passed to arbiter.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L1__S1_L2__S2_Test[] spawnStates = tests;
            IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                S1__S1_L1__S1_L2__S2_Test t = spawnStates[i];
                IIII_Result r = results[i];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    
    /**
     * Same as actor2 apart from threadNum 2 and calling actor3, so actor2 and actor3 both write
     * into the result of each index.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1__S1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L1__S1_L2__S2_Test[] spawnStates, IIII_Result[] results, S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.tests = spawnStates;
            this.results = results;
            this.test = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            final int threadNum = 2;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }
            while (true) {
                int checkpoint = 0;
                s = workerSync;
                int segmentStart = 0;
                while (segmentStart < size) {
                    int segmentEnd = segmentStart + stride;
                    evbelix_stride_actor3(segmentStart, segmentEnd);
                    segmentStart += stride;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, size, threadNum);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, test, size, threadNum);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }
        
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L1__S1_L2__S2_Test[] spawnStates = tests;
            IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                S1__S1_L1__S1_L2__S2_Test t = spawnStates[i];
                IIII_Result r = results[i];
                int trap = r.evbelix_trap;
                t.actor3(r);
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    
    /**
     * Same as actor1 apart from threadNum 3 and calling actor4, which, like actor1, is given no
     * result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1__S1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L1__S1_L2__S2_Test[] spawnStates, IIII_Result[] results, S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.tests = spawnStates;
            this.results = results;
            this.test = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            final int threadNum = 3;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }
            while (true) {
                int checkpoint = 0;
                s = workerSync;
                int segmentStart = 0;
                while (segmentStart < size) {
                    int segmentEnd = segmentStart + stride;
                    evbelix_stride_actor4(segmentStart, segmentEnd);
                    segmentStart += stride;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, size, threadNum);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, test, size, threadNum);
                
                // Any of the four workers may be the one that replaces workerSync; which one is
                // decided by tryStartUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return counter;
        }
        
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L1__S1_L2__S2_Test[] spawnStates = tests;
            IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                S1__S1_L1__S1_L2__S2_Test t = spawnStates[i];
                t.actor4();
            }
        }
        
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
}
