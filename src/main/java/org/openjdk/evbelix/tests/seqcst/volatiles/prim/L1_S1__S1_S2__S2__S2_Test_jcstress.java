/*
 * Runs a four-actor concurrency test on L1_S1__S1_S2__S2__S2_Test objects and counts the
 * III_Result values the runs produce. sanityCheck first runs every actor once on a single object.
 * It then gives a resource estimator to the config, which uses it to size strides. internalRun
 * builds an array of test/result pairs, starts four CounterThreads that each sweep the whole array
 * with their own actor method, sleeps for the configured time and then raises control.stopping.
 * The workers meet at WorkerSync checkpoints after each chunk of strideSize elements, split the
 * arrays into four quarters for the arbiter and counting, and elect one of themselves to publish a
 * fresh WorkerSync that carries the stop flag into the next iteration.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * config and control are not declared here, so they are inherited from Runner. The four public
 * worker classes further down are inner, non-static classes because they read config, control and
 * workerSync from this instance. The check threads are static and get everything through their
 * constructors.
 */
public final class L1_S1__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {
    
    /**
     * Only passes the forked config up; all per-run arrays and sync state are built later in
     * internalRun.
     */
    public L1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The API check runs before the resource check, so an exception from an actor stops
     * sanityCheck before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    // ------------------------------ APIChecks -----------------------------------
    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test other;
        L1_S1__S1_S2__S2__S2_Test test;
        III_Result result;
        
        /**
         * All four API-check threads receive the same test and result instances, so their actors
         * run concurrently against one object pair.
         */
        public EvbelixThread_APICheck_actor1(L1_S1__S1_S2__S2__S2_Test other, L1_S1__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.other = other;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            // Only actor1 is handed the result object; the actor methods used by the other three
            // check threads take no arguments.
            test.actor1(result);
        }
        
        @Override
        public void purge() {
            // Clearing the references after the join means this thread object no longer keeps the
            // test and result reachable.
            other = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test other;
        L1_S1__S1_S2__S2__S2_Test test;
        III_Result result;
        
        public EvbelixThread_APICheck_actor2(L1_S1__S1_S2__S2__S2_Test other, L1_S1__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.other = other;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            // Same shape as the actor1 check thread, except actor2 is called with no result
            // argument.
            test.actor2();
        }
        
        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test other;
        L1_S1__S1_S2__S2__S2_Test test;
        III_Result result;
        
        public EvbelixThread_APICheck_actor3(L1_S1__S1_S2__S2__S2_Test other, L1_S1__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.other = other;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor3();
        }
        
        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test other;
        L1_S1__S1_S2__S2__S2_Test test;
        III_Result result;
        
        public EvbelixThread_APICheck_actor4(L1_S1__S1_S2__S2__S2_Test other, L1_S1__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.other = other;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor4();
        }
        
        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Builds one fresh test and one result, starts all four actors on them and joins them in the
     * order actor1 to actor4. A throwable is rethrown as soon as its thread is joined. If actor1
     * and actor3 both fail, only actor1's throwable surfaces, and the arbiter and counter are
     * skipped. On success exactly one sample is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__S1_S2__S2__S2_Test test = new L1_S1__S1_S2__S2__S2_Test();
        // Acquire first iteration resources
        III_Result result = new III_Result();
        // Create threads
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);
        // Start threads
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        // Join actor1
        actor1Thread.join();
        // Throwing here leaves this thread unpurged, and the threads after it are never joined or
        // purged.
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        // Purge actor1 Thread
        actor1Thread.purge();
        // Join actor2
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        // Purge actor2 Thread
        actor2Thread.purge();
        // Join actor3
        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        // Purge actor3 Thread
        actor3Thread.purge();
        // Join actor4
        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        // Purge actor4 Thread
        actor4Thread.purge();
        // Run arbiter method
        test.arbiter(result);
        // The arbiter runs only after all four joins have returned without a throwable, and
        // exactly one sample with count 1 is added.
        counter.record(result, 1L);
    }
    
    // ------------------------------ Resource sanity check -----------------------------------
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        /**
         * Unlike the measured workers, a resource-check thread walks indices 0 to size-1 in one
         * pass with no checkpoints between elements.
         */
        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // Allocation is sampled on this thread just around the loop, so the returned value is
            // the byte difference AllocProfileSupport reports across running actor1 over size
            // elements.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }
        
        private void evbelix_check_actor1(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test test = tests[i];
                III_Result result = results[i];
                test.actor1(result);
            }
        }
        
        @Override
        public void purge() {
            // size is kept; only the two array references are cleared.
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        /**
         * Same measurement as the actor1 resource thread, bracketing a loop of actor2 calls.
         */
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }
        
        private void evbelix_check_actor2(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test test = tests[i];
                test.actor2();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }
        
        private void evbelix_check_actor3(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test test = tests[i];
                test.actor3();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }
        
        private void evbelix_check_actor4(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test test = tests[i];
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
     * Measures one trial run of size elements. allocData[0] accumulates bytes and allocData[1]
     * accumulates elapsed nanoseconds, and both are added to rather than overwritten, so repeated
     * calls with the same array keep summing.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        
        /**
         * Trial runs record into the counter passed to sanityCheck, so every element of every
         * trial adds a sample there.
         */
        final Counter<III_Result> counter;
        
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] allocData) {
            // The time and allocation baselines are taken before the arrays are built. Object
            // creation, thread start and join, the arbiter and recording all count toward this
            // run's figures.
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            // Init estimated stride
            L1_S1__S1_S2__S2__S2_Test[] tests = new L1_S1__S1_S2__S2__S2_Test[size];
            III_Result[] results = new III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test test = new L1_S1__S1_S2__S2__S2_Test();
                III_Result result = new III_Result();
                tests[i] = test;
                results[i] = result;
            }
            // Create Evbelix threads
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            // Start threads
            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();
            // Join actor1 thread
            try {
                // Each worker's allocation figure is added once its join returns. If the join is
                // interrupted, that figure and the purge are skipped and the next actor is joined.
                actor1Thread.join();
                allocData[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ignored) { }
            // Join actor2 thread
            try {
                actor2Thread.join();
                allocData[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ignored) { }
            // Join actor3 thread
            try {
                actor3Thread.join();
                allocData[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException ignored) { }
            // Join actor4 thread
            try {
                actor4Thread.join();
                allocData[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException ignored) { }
            // The arbiter runs once per element, only after all four join attempts, so no actor is
            // still running when its join returned normally.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            // Consumes results
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1L);
            }
            long estop = System.nanoTime();
            long estartAllocated = AllocProfileSupport.getAllocatedBytes();
            // allocData[0] receives both the per-thread sums and this thread's own delta since
            // startAllocated. For example, worker figures of 4000 bytes in total and a delta of
            // 24000 add 28000 for this call.
            allocData[0] += (estartAllocated - startAllocated);
            allocData[1] += (estop - startTime);
        }
    }
    
    /**
     * config.adjustStrideCount receives the estimator. Whatever sizes it passes to runWith are run
     * and measured, and their samples go to this counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    // ------------------------------ Shared state ------------------------------------------------
    
    /** Sync manager for worker threads */
    volatile WorkerSync workerSync;
    
    // ------------------------------ Per iteration ----------------------------------------------
    
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // The array holds strideCount chunks of strideSize elements each. With strideSize 100 and
        // strideCount 3 it holds 300 elements, swept by each worker in three chunks. The product
        // is an int, so it has to stay within int range.
        int stride = config.strideSize * config.strideCount;
        // Init stride
        L1_S1__S1_S2__S2__S2_Test[] tests = new L1_S1__S1_S2__S2__S2_Test[stride];
        III_Result[] results = new III_Result[stride];
        // Fresh objects start with all fields zero. This is the same state that
        // evbelix_consume_reinit restores between iterations.
        for (int i = 0; i < stride; i++) {
            L1_S1__S1_S2__S2__S2_Test test = new L1_S1__S1_S2__S2__S2_Test();
            III_Result result = new III_Result();
            tests[i] = test;
            results[i] = result;
        }
        // Init sync manager
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset stop flag
        control.stopping = false;
        // Init affinity
        if (config.localAffinity) {
            // Any Exception from tryBind is swallowed and the run continues; the per-thread bind
            // calls in the worker loops have no such guard.
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {}
        }
        // Create Evbelix threads
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Every worker gets the same two arrays and a null test. Each worker class uses one fixed
        // index, 0 to 3, both for its quarter in the consume steps and for its localAffinityMap
        // slot.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        // Start Evbelix threads
        for (CounterThread<III_Result> t : threads) {
            // The threads start only after workerSync and control.stopping have been reset,
            // because each worker's loop begins by reading workerSync.
            t.start();
        }
        // Server thread will stop the stride execution loop after given timeout
        if (config.time > 0) {
            // With time 0 or negative there is no sleep and the flag is raised at once. The first
            // WorkerSync was built with stopping false, so every worker still completes one
            // iteration and consumes it with evbelix_consume_reinit before a later sync can carry
            // the stop.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {}
        }
        // Raising the flag does not halt the workers directly. It takes effect only when an
        // elected worker copies it into a new WorkerSync. The threads are returned here without
        // being joined.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Runs the arbiter and records one sample per element of this actor's quarter, with no reset
     * because no iteration follows. Quarters come from integer division: with stride 10, actors 0
     * to 3 get [0,2), [2,5), [5,7) and [7,10), which together cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test, int stride, int actor) {
        int strideStart = actor * stride / 4;
        int strideEnd = (actor + 1) * stride / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            III_Result result = results[i];
            tests[i].arbiter(result);
            counter.record(result, 1L);
        }
    }
    
    /**
     * Same quarter split as the final pass, so the four workers consume disjoint index ranges
     * concurrently. Each element is also returned to zeroed fields so the next sweep starts from
     * the same values a freshly built pair has.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test, int stride, int actor) {
        // actor * stride and (actor + 1) * stride are computed in int before dividing, so 4 *
        // stride has to fit in an int for the bounds to be right.
        int strideStart = actor * stride / 4;
        int strideEnd = (actor + 1) * stride / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            III_Result result = results[i];
            L1_S1__S1_S2__S2__S2_Test t = tests[i];
            t.arbiter(result);
            // The test fields are zeroed only after the arbiter has run on this element, so the
            // arbiter still saw this iteration's values.
            t.x1 = 0;
            t.x2 = 0;
            counter.record(result, 1L);
            // The result fields are cleared only after record, so the recorded sample is the
            // result as the arbiter left it.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }
    }
    
    // ------------------------------ Generated tests ----------------------------------------------
    
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1_S2__S2__S2_Test test;
        
        public EvbelixThread_actor1(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Loops over whole iterations until a WorkerSync that was created with stopping set is
         * seen at the end of one. Each iteration runs actor1 across the whole array in strideSize
         * chunks with a checkpoint after each chunk. The worker then consumes quarter 0 and takes
         * part in replacing workerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int c = 0;
            int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses slot 0 of localAffinityMap; the other workers use slots 1 to 3, so the map
                // needs at least four entries when localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Take the current sync manager
                WorkerSync sync = workerSync;
                // Reading the volatile field once per iteration keeps every checkpoint and the
                // stop test of this iteration on the same WorkerSync object, even after another
                // worker has replaced the field.
                c = 0;
                // Execute iteration
                for (int i0 = 0; i0 < stride; i0 += s) {
                    evbelix_stride_actor1(i0, i0 + s);
                    // c grows by 4 per chunk, matching the 4 given to WorkerSync, and restarts at
                    // 0 because each iteration uses a new WorkerSync. Three chunks give
                    // checkpoints 4, 8 and 12.
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // See if we need to stop
                if (sync.stopping) {
                    // On the stop path the quarter is consumed without reset and the counter is
                    // returned. No replacement sync is elected and postUpdate is not called.
                    evbelix_ni_consume_final(counter, tests, results, test, stride, 0);
                    return counter;
                }
                // Consume iteration results and reinitialize everything for next iteration
                evbelix_consume_reinit(counter, tests, results, test, stride, 0);
                // Election for sync reset
                if (sync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate publishes the replacement. It
                    // copies the current control.stopping, so the next iteration's stop test sees
                    // a flag raised during this one.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Arrive and await others before proceeding with the new loop
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on elements start to m-1. The fields are copied into locals once, so the
         * loop reads locals rather than the instance fields on each element.
         */
        private void evbelix_stride_actor1(int start, int m) {
            L1_S1__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _rs = results;
            for (int i = start; i < m; i++) {
                L1_S1__S1_S2__S2__S2_Test s = _tests[i];
                III_Result r1 = _rs[i];
                int evbelix_trap = r1.evbelix_trap;
                s.actor1(r1);
            }
        }
        
        @Override
        public void purge() {
            // Drops this worker's array references; the Counter it returned is kept by whoever
            // collected it.
            tests = null;
            results = null;
            test = null;
        }
    }
    
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1_S2__S2__S2_Test test;
        
        public EvbelixThread_actor2(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same iteration loop as actor1's worker, using quarter 1 and affinity slot 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int c = 0;
            int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Take the current sync manager
                WorkerSync sync = workerSync;
                c = 0;
                // Execute iteration
                for (int i0 = 0; i0 < stride; i0 += s) {
                    // actor2 takes no result, so during the sweep this worker passes only test
                    // objects. Its results reference is used by the consume steps.
                    evbelix_stride_actor2(i0, i0 + s);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // See if we need to stop
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, stride, 1);
                    return counter;
                }
                // Consume iteration results and reinitialize everything for next iteration
                evbelix_consume_reinit(counter, tests, results, test, stride, 1);
                // Election for sync reset
                if (sync.tryStartUpdate()) {
                    // Whichever of the four workers wins the election publishes the sync, so any
                    // one of them may be the writer for a given iteration.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Arrive and await others before proceeding with the new loop
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor2(int start, int m) {
            L1_S1__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _rs = results;
            for (int i = start; i < m; i++) {
                L1_S1__S1_S2__S2__S2_Test s = _tests[i];
                s.actor2();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1_S2__S2__S2_Test test;
        
        public EvbelixThread_actor3(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        /**
         * Same iteration loop as actor1's worker, using quarter 2 and affinity slot 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int c = 0;
            int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Take the current sync manager
                WorkerSync sync = workerSync;
                c = 0;
                // Execute iteration
                for (int i0 = 0; i0 < stride; i0 += s) {
                    evbelix_stride_actor3(i0, i0 + s);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // See if we need to stop
                if (sync.stopping) {
                    // Consumes quarter 2 only; the other quarters are consumed by their own
                    // workers on their stop paths.
                    evbelix_ni_consume_final(counter, tests, results, test, stride, 2);
                    return counter;
                }
                // Consume iteration results and reinitialize everything for next iteration
                evbelix_consume_reinit(counter, tests, results, test, stride, 2);
                // Election for sync reset
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Arrive and await others before proceeding with the new loop
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor3 on each test in start to m-1 without touching the result array.
         */
        private void evbelix_stride_actor3(int start, int m) {
            L1_S1__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _rs = results;
            for (int i = start; i < m; i++) {
                L1_S1__S1_S2__S2__S2_Test s = _tests[i];
                s.actor3();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1_S2__S2__S2_Test test;
        
        public EvbelixThread_actor4(L1_S1__S1_S2__S2__S2_Test[] tests, III_Result[] results, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        /**
         * Same iteration loop as actor1's worker, using quarter 3 and affinity slot 3, which ends
         * at the last index of the array.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int c = 0;
            int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Take the current sync manager
                WorkerSync sync = workerSync;
                c = 0;
                // Execute iteration
                for (int i0 = 0; i0 < stride; i0 += s) {
                    evbelix_stride_actor4(i0, i0 + s);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // See if we need to stop
                if (sync.stopping) {
                    // With stride 10, quarter 3 is [7,10), so the last three elements are
                    // arbitrated and counted here.
                    evbelix_ni_consume_final(counter, tests, results, test, stride, 3);
                    return counter;
                }
                // Consume iteration results and reinitialize everything for next iteration
                evbelix_consume_reinit(counter, tests, results, test, stride, 3);
                // Election for sync reset
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Arrive and await others before proceeding with the new loop
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor4 on each test in start to m-1 without touching the result array.
         */
        private void evbelix_stride_actor4(int start, int m) {
            L1_S1__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _rs = results;
            for (int i = start; i < m; i++) {
                L1_S1__S1_S2__S2__S2_Test s = _tests[i];
                s.actor4();
            }
        }
        
        @Override
        public void purge() {
            // Clears the test reference as well, matching the purge of the other three workers.
            tests = null;
            results = null;
            test = null;
        }
    }
}
