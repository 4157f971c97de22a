/*
 * Runs a four-thread concurrency test over many instances of L1_L2__S1__S2__S2_L1_Test and tallies
 * the LLLLL_Result outcomes in Counter objects. A sanity phase first runs one instance on four
 * plain threads, then runs a sized batch through a resource estimator that measures bytes
 * allocated and time taken. The main run fills arrays of tests and results, starts four worker
 * threads that each call one actor method over every instance stride by stride, and lets them loop
 * in rounds until the configured time has passed. The workers share the volatile workerSync, which
 * one of them replaces each round; each worker settles and records its own quarter of the results.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__S1__S2__S2_L1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Shared by the four workers and internalRun; each worker reads it once per round, and the
     * worker whose tryStartUpdate succeeds replaces it with a fresh instance for the next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor or by arbiter ends the sanity
     * check before the resource estimate is taken.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared instance; the thread objects for actors 2 and 3 differ
     * only in calling actor2() and actor3() with no result, and actor4 passes the result like this
     * one.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test first;
        L1_L2__S1__S2__S2_L1_Test test;
        LLLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_L1_Test first, L1_L2__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.first = first;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            
            test.actor1(result);
        }

        /**
         * Drops the references after the thread is joined, so the finished thread object no longer
         * keeps the test and result reachable.
         */
        @Override
        public void purge() {
            this.first = null;
            this.test = null;
            this.result = null;
        }
            
    } 
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test first;
        L1_L2__S1__S2__S2_L1_Test test;
        LLLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_L1_Test first, L1_L2__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.first = first;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            
            // actor2 takes no result argument; only actor1 and actor4 write into LLLLL_Result
            // directly.
            test.actor2();
        }

        @Override
        public void purge() {
            this.first = null;
            this.test = null;
            this.result = null;
        }
            
    } 
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test first;
        L1_L2__S1__S2__S2_L1_Test test;
        LLLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_L1_Test first, L1_L2__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.first = first;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            
            test.actor3();
        }

        @Override
        public void purge() {
            this.first = null;
            this.test = null;
            this.result = null;
        }
            
    } 
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test first;
        L1_L2__S1__S2__S2_L1_Test test;
        LLLLL_Result result;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_L1_Test first, L1_L2__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.first = first;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            
            test.actor4(result);
        }

        @Override
        public void purge() {
            this.first = null;
            this.test = null;
            this.result = null;
        }
            
    } 

    /**
     * Runs each actor exactly once, all four on the same instance and result, and records the
     * single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        
        L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();
        LLLLL_Result result = new LLLLL_Result();
        

        
            // The first constructor argument is passed as null for all four threads; only test and
            // result are read by internalRun.
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            
            // Threads are joined in order t1 to t4, so if several fail, the throwable of the
            // lowest-numbered thread is the one rethrown and the later threads are neither joined
            // nor purged.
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
            
            
        
        // arbiter runs only after all four threads have been joined, so it sees every actor's
        // effects on the shared instance.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size instances in index order and returns the bytes it allocated
     * meanwhile, as the difference of two readings of AllocProfileSupport.getAllocatedBytes.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The start reading is taken inside the thread, so only allocation during the actor
            // loop is counted, not the thread's creation.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1(results[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and is left as is; only the array references are cleared.
            this.tests = null;
            this.results = null;
        }
            
    } 
    /**
     * Same as the actor1 version but calls actor2() with no result; the results array is held yet
     * not read by the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
            
    } 
    /**
     * Same as the actor2 version but calls actor3().
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
            
    } 
    /**
     * Same as the actor1 version but calls actor4 with each instance's result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4(results[c]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
            
    } 
    /**
     * Lets config.adjustStrideCount try a batch of a chosen size; every outcome from those trial
     * runs is also recorded in the counter passed to the sanity check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] collects bytes allocated and results[1] elapsed nanoseconds; both are added
         * to, so earlier totals carried in by the caller are kept.
         */
        @Override
        public void runWith(int threads, long[] results) {
            long tAll = System.nanoTime();
            long bAll = AllocProfileSupport.getAllocatedBytes();
            // threads here is the number of test instances in the batch, not the number of threads
            // started; four actor threads always run, each looping over all threads instances.
            L1_L2__S1__S2__S2_L1_Test[] tests = new L1_L2__S1__S2__S2_L1_Test[threads];
            LLLLL_Result[] rs = new LLLLL_Result[threads];
            
            for (int t = 0; t < threads; t++) {
                L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();
                LLLLL_Result result = new LLLLL_Result();
                
                rs[t] = result;
                tests[t] = test;
                
            }

            
                // All four actors get the same arrays and size, so each instance is touched by
                // every actor once.
                LongThread a1 = new EvbelixThread_ResourceCheck_actor1(tests, rs, threads);
                LongThread a2 = new EvbelixThread_ResourceCheck_actor2(tests, rs, threads);
                LongThread a3 = new EvbelixThread_ResourceCheck_actor3(tests, rs, threads);
                LongThread a4 = new EvbelixThread_ResourceCheck_actor4(tests, rs, threads);
                
                a1.start();
                a2.start();
                a3.start();
                a4.start();
                
                
                // Each actor thread's own allocation is added to results[0]; if a join is
                // interrupted, that actor's result and purge are skipped and the next join
                // proceeds.
                try {
                    a1.join();
                    results[0] += a1.result();
                    a1.purge();
                    
                } catch (InterruptedException e) {}
                
                
                try {
                    a2.join();
                    results[0] += a2.result();
                    a2.purge();
                    
                } catch (InterruptedException e) {}
                
                
                try {
                    a3.join();
                    results[0] += a3.result();
                    a3.purge();
                    
                } catch (InterruptedException e) {}
                
                
                try {
                    a4.join();
                    results[0] += a4.result();
                    a4.purge();
                    
                } catch (InterruptedException e) {}
                
                
                // Arbitration waits until all four joins have returned, so each result reflects
                // every actor that ran on that instance.
                for (int c = 0; c < threads; c++) {
                    tests[c].arbiter(rs[c]);
                }
                
            
            // Each of the threads results is recorded once; for example a batch of 8 adds 8 to the
            // counter's total.
            for (int c = 0; c < threads; c++) {
                counter.record(rs[c], 1L);
            }

            long tAfter = System.nanoTime();
            long bAfter = AllocProfileSupport.getAllocatedBytes();

            // The whole-run byte count, including the array and instance allocation above, is also
            // added to results[0], alongside the per-actor amounts added earlier.
            results[0] += (bAfter - bAll);
            results[1] += (tAfter - tAll);
        }
    }

    /**
     * The stride count is set by the config from the estimator's measurements, so this check must
     * run before internalRun reads config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Starts the workers, sleeps for the configured time, then raises control.stopping and returns
     * the threads, which may still be running their last round.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        final int __strideSize = config.strideSize;
        final int __strideCount = config.strideCount;
        // For example strideSize 100 and strideCount 4 give 400 instances, which each worker walks
        // as 4 strides of 100.
        final int __size = __strideCount * __strideSize;
        L1_L2__S1__S2__S2_L1_Test[] tests = new L1_L2__S1__S2__S2_L1_Test[__size];
        LLLLL_Result[] results = new LLLLL_Result[__size];
        
        for (int c = 0; c < __size; c++) {
            L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();
            LLLLL_Result result = new LLLLL_Result();
            tests[c] = test;
            results[c] = result;
            
        }

        // Created before the threads start, so each worker's first read of workerSync sees a
        // usable instance; its stopping flag is false and it is sized for 4 workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        
        // Reset before the workers start, since each round's new WorkerSync copies
        // control.stopping at creation time.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run goes on without it.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        
            
        threads.add(new EvbelixThread_actor1(tests, results, null));
            
        threads.add(new EvbelixThread_actor2(tests, results, null));
            
        threads.add(new EvbelixThread_actor3(tests, results, null));
            
        threads.add(new EvbelixThread_actor4(tests, results, null));
            
        // Threads start in list order; each binds itself to its own entry of localAffinityMap when
        // local affinity is on.
        for (CounterThread t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep and stopping is raised at once, so the
        // workers finish after the round that sees it; an interrupted sleep likewise ends the wait
        // early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this directly; it takes effect when the next WorkerSync is built
        // with it, and that instance's stopping flag ends the loop one round later.
        control.stopping = true;

        return threads;
    }

    /**
     * Settles and records the quarter of slots owned by worker id, without resetting them, since
     * no later round will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__S1__S2__S2_L1_Test[] tests,
                                              LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test, int size, int id) {
        // For size 10 the quarters are 0 to 2, 2 to 5, 5 to 7 and 7 to 10 for ids 0 to 3, since
        // each bound is rounded down; every slot falls in exactly one quarter.
        final int __startN = id * size / 4;
        final int __endN = (id + 1) * size / 4;

        for (int c = __startN; c < __endN; c++) {
            LLLLL_Result result = results[c];
            
            tests[c].arbiter(result);
            
            counter.record(result, 1L);
        }
    }

    /**
     * Settles, records and then resets each slot in worker id's quarter, so the next round starts
     * from the same null state as a newly built instance and result.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__S1__S2__S2_L1_Test[] tests,
                                            LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test, int size, int id) {
        // Uses the same quarter split as evbelix_ni_consume_final, so a slot is settled and reset
        // by exactly one thread per round.
        final int __startN = id * size / 4;
        final int __endN = (id + 1) * size / 4;

        for (int c = __startN; c < __endN; c++) {
            LLLLL_Result result = results[c];
            
            L1_L2__S1__S2__S2_L1_Test test0 = tests[c];
            test0.arbiter(result);
            // x1 and x2 are set back to null so the actors of the next round do not see values
            // written in this round.
            test0.x1 = null;
            test0.x2 = null;
            
            // The result is recorded before its fields are cleared; clearing first would record
            // all-null outcomes.
            counter.record(result, 1L);
            
            // All five result fields go back to null, the default a new LLLLL_Result would hold.
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
            result.r5 = null;
            
        }
    }

    /**
     * Inner, not static, because the loop reads config, control and the shared workerSync of the
     * enclosing runner; its test field is passed as null and not read by the loop.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all instances: run the strides, then either settle and return on
         * stop or settle, reset and swap in the next WorkerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            
            final int __strideSize = config.strideSize;
            final int __strideCount = config.strideCount;
            final int __size = __strideSize * __strideCount;
            Counter<LLLLL_Result> counter = new Counter<>();
            

            // Worker 0 binds to entry 0 of the map, and workers 1 to 3 use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, so the checkpoints, the stopping test and
                // postUpdate in this round all use the same instance even after another worker
                // replaces the field.
                final WorkerSync s = workerSync;
                int n = 0;
                for (int index = 0; index < __size; index += __strideSize) {
                    int __endIndex = index + __strideSize;
                    
                    evbelix_stride_actor1(index, __endIndex);
                    
                    // The checkpoint target grows by 4 per stride, one per worker given to
                    // WorkerSync; with 4 strides the targets are 4, 8, 12 and 16.
                    n += 4;
                    s.awaitCheckpoint(n);
                }

                // stopping is the value copied from control.stopping when this WorkerSync was
                // built, so a stop set during a round is acted on in the round after.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, __size, 0);
                    return counter;
                }
                // Worker 0 settles only the first quarter of slots; the other three quarters are
                // settled by workers 1 to 3 with their own ids.
                evbelix_consume_reinit(counter, tests, results, null, __size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync, so
                // one new instance is published per round.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    
                    
                }
                // Called by every worker, including the one that published the new instance,
                // before the loop reads workerSync again.
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on each slot from index up to but not including __endIndex, passing that
         * slot's result.
         */
        private void evbelix_stride_actor1(int index, int __endIndex) {
            L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
            LLLLL_Result[] results = this.results;
            
            for (int c = index; c < __endIndex; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                LLLLL_Result result = results[c];
                int trap = result.evbelix_trap;
                
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
            
    } 

    /**
     * Same as EvbelixThread_actor1 but calls actor2() with no result, binds to affinity entry 1
     * and settles quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            
            final int __strideSize = config.strideSize;
            final int __strideCount = config.strideCount;
            final int __size = __strideSize * __strideCount;
            Counter<LLLLL_Result> counter = new Counter<>();
            

            // Entry 1 of the affinity map belongs to this second worker.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int n = 0;
                for (int index = 0; index < __size; index += __strideSize) {
                    int __endIndex = index + __strideSize;
                    
                    evbelix_stride_actor2(index, __endIndex);
                    
                    n += 4;
                    s.awaitCheckpoint(n);
                }

                if (s.stopping) {
                    // Quarter 1, the second of four slices of the slots, is this worker's share to
                    // settle.
                    evbelix_ni_consume_final(counter, tests, results, null, __size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, __size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    
                    
                }
                s.postUpdate();
            }
        }

        /**
         * The results array is loaded but the loop reads only tests, since actor2 takes no result.
         */
        private void evbelix_stride_actor2(int index, int __endIndex) {
            L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
            LLLLL_Result[] results = this.results;
            
            for (int c = index; c < __endIndex; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
            
    } 

    /**
     * Same as the actor2 worker but calls actor3(), binds to affinity entry 2 and settles quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            
            final int __strideSize = config.strideSize;
            final int __strideCount = config.strideCount;
            final int __size = __strideSize * __strideCount;
            Counter<LLLLL_Result> counter = new Counter<>();
            

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int n = 0;
                for (int index = 0; index < __size; index += __strideSize) {
                    int __endIndex = index + __strideSize;
                    
                    evbelix_stride_actor3(index, __endIndex);
                    
                    n += 4;
                    s.awaitCheckpoint(n);
                }

                if (s.stopping) {
                    // Quarter 2 is settled here, so every slot is still covered once between the
                    // four workers.
                    evbelix_ni_consume_final(counter, tests, results, null, __size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, __size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    
                    
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int index, int __endIndex) {
            L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
            LLLLL_Result[] results = this.results;
            
            for (int c = index; c < __endIndex; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
            
    } 

    /**
     * Same as EvbelixThread_actor1 but calls actor4 with each slot's result, binds to affinity
     * entry 3 and settles the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, LLLLL_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            
            final int __strideSize = config.strideSize;
            final int __strideCount = config.strideCount;
            final int __size = __strideSize * __strideCount;
            Counter<LLLLL_Result> counter = new Counter<>();
            

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int n = 0;
                for (int index = 0; index < __size; index += __strideSize) {
                    int __endIndex = index + __strideSize;
                    
                    evbelix_stride_actor4(index, __endIndex);
                    
                    n += 4;
                    s.awaitCheckpoint(n);
                }

                if (s.stopping) {
                    // Quarter 3 runs up to size itself, so slots left over by the rounding down of
                    // the other bounds are settled here.
                    evbelix_ni_consume_final(counter, tests, results, null, __size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, tests, results, null, __size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    
                    
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on each slot in the stride with that slot's result, in rising index order.
         */
        private void evbelix_stride_actor4(int index, int __endIndex) {
            L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
            LLLLL_Result[] results = this.results;
            
            for (int c = index; c < __endIndex; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                LLLLL_Result result = results[c];
                int trap = result.evbelix_trap;
                
                test.actor4(result);
            }
        }

        /**
         * Called once the worker has returned; it clears the arrays so the finished thread no
         * longer holds the shared tests and results.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
            
    } 

    
}
