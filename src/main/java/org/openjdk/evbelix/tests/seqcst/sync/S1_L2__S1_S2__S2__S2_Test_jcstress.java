/*
 * Runs a four-actor concurrency test over many S1_L2__S1_S2__S2__S2_Test instances, each filling
 * an III_Result that an arbiter step completes and a Counter tallies. sanityCheck first runs every
 * actor once on a single instance and rethrows any actor failure. It then hands the config a
 * resource estimator that times a batch of a given size and measures its allocation. internalRun
 * builds strideSize * strideCount instances, starts four CounterThreads that each run one actor
 * over all of them stride by stride, sleeps for the configured time, then raises the stop flag.
 * The workers share a volatile WorkerSync that is swapped for a new one after every round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner typed on III_Result, the three-field result each instance writes and the arbiter
 * completes.
 */
public final class S1_L2__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {
    
    /**
     * Volatile because one worker replaces it between rounds and the other three must read the new
     * object at the top of their next round.
     */
    volatile WorkerSync workerSync;
    
    public S1_L2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * API check runs first, so a broken actor or arbiter fails fast before the estimator builds
     * large arrays.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * One-shot wrapper that runs actor1 once against the shared test and result; owner is passed
     * as null by its only caller here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_S2__S2__S2_Test owner;
        S1_L2__S1_S2__S2__S2_Test test;
        III_Result result;
    
        public EvbelixThread_APICheck_actor1(S1_L2__S1_S2__S2__S2_Test owner, S1_L2__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor1(result);
        }
    
        /**
         * Drops the references once the thread has been joined, so the test instance and result do
         * not stay reachable through the thread object.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Same shape as the actor1 wrapper, but actor2 takes no result argument, so result is held
     * only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_S2__S2__S2_Test owner;
        S1_L2__S1_S2__S2__S2_Test test;
        III_Result result;
    
        public EvbelixThread_APICheck_actor2(S1_L2__S1_S2__S2__S2_Test owner, S1_L2__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor2();
        }
    
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_S2__S2__S2_Test owner;
        S1_L2__S1_S2__S2__S2_Test test;
        III_Result result;
    
        public EvbelixThread_APICheck_actor3(S1_L2__S1_S2__S2__S2_Test owner, S1_L2__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor3();
        }
    
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S1_S2__S2__S2_Test owner;
        S1_L2__S1_S2__S2__S2_Test test;
        III_Result result;
    
        public EvbelixThread_APICheck_actor4(S1_L2__S1_S2__S2__S2_Test owner, S1_L2__S1_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
    
        @Override
        public void internalRun() {
            test.actor4();
        }
    
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Builds one test and one result and runs all four actors on them concurrently, the smallest
     * run that still exercises the four-thread API.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L2__S1_S2__S2__S2_Test test = new S1_L2__S1_S2__S2__S2_Test();
        III_Result result = new III_Result();
        VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread_actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread thread_actor4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four start before any join, so the actors really overlap instead of running one
        // after another.
        thread_actor1.start();
        thread_actor2.start();
        thread_actor3.start();
        thread_actor4.start();
        // Joins in actor order; a throwable from an earlier thread is rethrown before later
        // threads are checked, so the first failing actor in that order is reported.
        thread_actor1.join();
        if (thread_actor1.throwable() != null) throw thread_actor1.throwable();
        thread_actor1.purge();
        thread_actor2.join();
        if (thread_actor2.throwable() != null) throw thread_actor2.throwable();
        thread_actor2.purge();
        thread_actor3.join();
        if (thread_actor3.throwable() != null) throw thread_actor3.throwable();
        thread_actor3.purge();
        thread_actor4.join();
        if (thread_actor4.throwable() != null) throw thread_actor4.throwable();
        thread_actor4.purge();
        // arbiter runs only after every actor has been joined, so it sees all actor writes; the
        // single outcome is then recorded with count 1.
        test.arbiter(result);
        counter.record(result, 1);
    }
    
    /**
     * Runs actor1 over the first size entries of the shared arrays and reports, as its long
     * result, the change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        
        /**
         * Allocation is read just before and just after the loop, so only the actor calls fall
         * inside the measured span, not thread start-up.
         */
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        
        /**
         * Index i pairs tests[i] with results[i]; size must not exceed either array's length.
         */
        private void evbelix_check_actor1(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }
    
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
     
    /**
     * Same as the actor1 resource thread, but calls actor2, which takes no result, so results is
     * carried only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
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
        
        private void evbelix_check_actor2(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }
    
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
     
    /**
     * Same pattern for actor3: loops actor3 over all instances and returns the allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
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
        
        private void evbelix_check_actor3(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }
    
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
     
    /**
     * Same pattern for actor4: loops actor4 over all instances and returns the allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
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
        
        private void evbelix_check_actor4(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }
    
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
     
    /**
     * Estimator passed to the config; each runWith call performs a full actor-and-arbiter pass
     * over size fresh instances and records the outcomes into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }
        /**
         * data is an in/out accumulator: data[0] gains bytes allocated, data[1] gains elapsed
         * nanoseconds, so repeated calls add up rather than overwrite.
         */
        @Override
        public void runWith(int size, long[] data) {
            // Start marks are taken before the arrays are built, so array setup counts toward both
            // time and allocation.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Fresh instances per call; nothing is reused from an earlier estimate.
            final S1_L2__S1_S2__S2__S2_Test[] tests = new S1_L2__S1_S2__S2__S2_Test[size];
            final III_Result[] results = new III_Result[size];
            for (int i = 0; i < size; i++) {
                final S1_L2__S1_S2__S2__S2_Test test = new S1_L2__S1_S2__S2__S2_Test();
                final III_Result result = new III_Result();
                tests[i] = test;
                results[i] = result;
            }
            // All four threads share the same tests and results arrays, each calling its own actor
            // on every index.
            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread thread_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread thread_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);
            thread_actor1.start();
            thread_actor2.start();
            thread_actor3.start();
            thread_actor4.start();
            // Each join sits in its own try, so an interrupt while waiting on one thread skips
            // only that thread's allocation figure and purge, and the remaining joins still
            // happen.
            try {
                thread_actor1.join();
                data[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread_actor2.join();
                data[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread_actor3.join();
                data[0] += thread_actor3.result();
                thread_actor3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread_actor4.join();
                data[0] += thread_actor4.result();
                thread_actor4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // arbiter runs only after all four joins, over every index, before any result is
            // recorded.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            // Every result is recorded with count 1, so a call with size N adds N samples to the
            // counter.
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // data[0] ends up with each actor thread's own delta plus the caller's delta measured
            // around the whole call; data[1] gets the wall-clock span of the call.
            data[0] += (endAlloc - startAlloc);
            data[1] += (endTime - startTime);
        }
    }
    
    /**
     * The config decides how strides are sized and calls runWith on this estimator as it needs.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    /**
     * Starts the workers, lets them run for config.time milliseconds, then sets the stop flag and
     * returns the still-running threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total instance count; with strideSize 100 and strideCount 3 this is 300, processed as
        // three strides of 100 per round.
        final int size = config.strideSize * config.strideCount;
        final S1_L2__S1_S2__S2__S2_Test[] tests = new S1_L2__S1_S2__S2__S2_Test[size];
        final III_Result[] results = new III_Result[size];
        for (int i = 0; i < size; i++) {
            tests[i] = new S1_L2__S1_S2__S2__S2_Test();
            results[i] = new III_Result();
        }
        // First sync is built with stopping false and four parties, one per worker, so at least
        // one full round runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a flag left set from an earlier run cannot end this
        // one after its first round.
        control.stopping = false;
        // Binding failure is ignored; the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        // Each worker gets the same two arrays; the third argument is null and is not read by the
        // workers.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this directly; it is copied into the next WorkerSync built between
        // rounds, which is what ends the loop.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Final pass for worker id (0 to 3): runs arbiter on each result in its quarter and records
     * it, leaving fields as they are since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> result, S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test arbiter, int size, int id) {
        // Slice bounds use integer division; for size 10, ids 0..3 get [0,2), [2,5), [5,7),
        // [7,10), which together cover every index once.
        final int from = (id * size / 4);
        final int to = ((id + 1) * size / 4);
        for (int i = from; i < to; i++) {
            final III_Result r = results[i];
            tests[i].arbiter(r);
            result.record(r, 1);
        }
    }
    
    /**
     * Between-round pass: judges and records this worker's quarter, then zeroes test and result
     * fields so the next round starts from the same values.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> result, S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test arbiter, int size, int id) {
        // Uses the same slicing as evbelix_ni_consume_final, so each worker judges and records
        // only its own quarter. No result is counted twice across the four threads.
        final int from = (id * size / 4);
        final int to = ((id + 1) * size / 4);
        for (int i = from; i < to; i++) {
            final III_Result r = results[i];
            S1_L2__S1_S2__S2__S2_Test t = tests[i];
            t.arbiter(r);
            // Test fields are reset only after arbiter has read them for this round.
            t.x1 = 0;
            t.x2 = 0;
            // Recorded before r1..r3 are zeroed; reversing these steps would record zeros instead
            // of the observed outcome.
            result.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Inner, non-static class because it reads the runner's config, control and workerSync fields;
     * it runs actor1 in every round until a round's sync reports stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        S1_L2__S1_S2__S2__S2_Test test;
    
        public EvbelixThread_actor1(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test test) {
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
         * Returns a private counter holding only the outcomes from index slice 0, which this
         * worker judged; the caller combines the four threads' counters.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Each actor uses its own entry of localAffinityMap: index 0 here, 1 to 3 for the
            // other actors.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // One loop pass is one round: run every stride, then either finish or reset this
            // worker's slice and move to the next WorkerSync.
            for (;;) {
                // Read once per round so all checkpoints and the stopping test in this round use
                // the same sync object, even if another worker publishes a new one meanwhile.
                final WorkerSync sync = workerSync;
                {
                    int check = 0;
                    // Steps by stride up to size; with size 300 and stride 100 this calls the
                    // stride method for [0,100), [100,200), [200,300).
                    for (int iteration = 0; iteration < size; iteration += stride) {
                        evbelix_stride_actor1(iteration, iteration + stride);
                        // The checkpoint target grows by four, one per worker, each stride: 4, 8,
                        // 12 for three strides, so no worker starts stride k+1 until all four have
                        // reported stride k.
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                }
                // All four workers hold the same sync here, so they see the same stopping value
                // and all end in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                    return counter;
                }
                // Slice 0 is reset while other workers may reset theirs; slices do not overlap, so
                // each index is touched by one worker only.
                evbelix_consume_reinit(counter, tests, results, null, size, 0);
                // Only the worker that wins tryStartUpdate publishes the next WorkerSync; it
                // copies control.stopping, so the round after the stop flag is raised is the last.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the publish step, before the loop
                // rereads workerSync.
                sync.postUpdate();
            }
        }
    
        /**
         * Runs actor1 on indices from (inclusive) to to (exclusive), pairing each test with its
         * result.
         */
        @SuppressWarnings("unused")
        private void evbelix_stride_actor1(int from, int to) {
            // Fields are copied to locals so the loop reads them once rather than on each pass.
            S1_L2__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _results = results;
            for (int i = from; i < to; i++) {
                final S1_L2__S1_S2__S2__S2_Test instance = _tests[i];
                final III_Result result = _results[i];
                int mainTrap = result.evbelix_trap;
                instance.actor1(result);
            }
        }
    
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
     
    /**
     * Worker for actor2: same round structure as actor1, with affinity map index 1 and result
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        S1_L2__S1_S2__S2__S2_Test test;
    
        public EvbelixThread_actor2(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test test) {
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
         * Returns a counter with only the outcomes from slice 1, judged by this worker.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                {
                    int check = 0;
                    for (int iteration = 0; iteration < size; iteration += stride) {
                        evbelix_stride_actor2(iteration, iteration + stride);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * actor2 takes no result, so only the test array is indexed here.
         */
        @SuppressWarnings("unused")
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _results = results;
            for (int i = from; i < to; i++) {
                final S1_L2__S1_S2__S2__S2_Test instance = _tests[i];
                instance.actor2();
            }
        }
    
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
     
    /**
     * Worker for actor3: same round structure, with affinity map index 2 and result slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        S1_L2__S1_S2__S2__S2_Test test;
    
        public EvbelixThread_actor3(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test test) {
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
         * Returns a counter with only the outcomes from slice 2, judged by this worker.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                {
                    int check = 0;
                    for (int iteration = 0; iteration < size; iteration += stride) {
                        evbelix_stride_actor3(iteration, iteration + stride);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        @SuppressWarnings("unused")
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _results = results;
            for (int i = from; i < to; i++) {
                final S1_L2__S1_S2__S2__S2_Test instance = _tests[i];
                instance.actor3();
            }
        }
    
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
     
    /**
     * Worker for actor4: same round structure, with affinity map index 3 and result slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L2__S1_S2__S2__S2_Test[] tests;
        III_Result[] results;
        S1_L2__S1_S2__S2__S2_Test test;
    
        public EvbelixThread_actor4(S1_L2__S1_S2__S2__S2_Test[] tests, III_Result[] results, S1_L2__S1_S2__S2__S2_Test test) {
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
         * Returns a counter with only the outcomes from slice 3, the last quarter, which ends at
         * index size.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                {
                    int check = 0;
                    for (int iteration = 0; iteration < size; iteration += stride) {
                        evbelix_stride_actor4(iteration, iteration + stride);
                        check += 4;
                        sync.awaitCheckpoint(check);
                    }
                }
                // When stopping, the final pass judges and records without resetting, since no
                // further round reads these instances.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        @SuppressWarnings("unused")
        private void evbelix_stride_actor4(int from, int to) {
            S1_L2__S1_S2__S2__S2_Test[] _tests = tests;
            III_Result[] _results = results;
            for (int i = from; i < to; i++) {
                final S1_L2__S1_S2__S2__S2_Test instance = _tests[i];
                instance.actor4();
            }
        }
    
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
     
}
