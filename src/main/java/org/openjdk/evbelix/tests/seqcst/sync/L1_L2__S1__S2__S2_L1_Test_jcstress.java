/*
 * Drives a four-actor concurrency test over L1_L2__S1__S2__S2_L1_Test objects and tallies
 * IIIII_Result outcomes in Counters. sanityCheck first runs each actor once on a single shared
 * instance, then hands a TestResourceEstimator to the config so that trial runs at a given stride
 * can be timed and sized. internalRun allocates totalStride test/result pairs and starts four
 * CounterThreads, each sweeping every slot with its own actor. They loop in passes until
 * config.time has elapsed and control.stopping is raised. The workers share the arrays and the
 * volatile workerSync. At the end of each pass each worker judges and records only its own quarter
 * of the slots, and then one of them installs a fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Runner specialised to IIIII_Result; config and control are not declared here, so they come from
 * the Runner base and are read by every worker below.
 */
public final class L1_L2__S1__S2__S2_L1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * One-shot thread for the API check that runs actor1 once against the shared test and result;
     * actor1 and actor4 receive r, while actor2 and actor3 are called with no result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test unused;
        L1_L2__S1__S2__S2_L1_Test test;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_L1_Test unused, L1_L2__S1__S2__S2_L1_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.unused = unused;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor1(r);
        }

        /**
         * Clears every reference once the thread has been joined, so the finished thread no longer
         * holds the single test and result.
         */
        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test unused;
        L1_L2__S1__S2__S2_L1_Test test;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_L1_Test unused, L1_L2__S1__S2__S2_L1_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.unused = unused;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test unused;
        L1_L2__S1__S2__S2_L1_Test test;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_L1_Test unused, L1_L2__S1__S2__S2_L1_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.unused = unused;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S2__S2_L1_Test unused;
        L1_L2__S1__S2__S2_L1_Test test;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_L1_Test unused, L1_L2__S1__S2__S2_L1_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.unused = unused;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor4(r);
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once, all four concurrently on one test and one result, so that an
     * exception from the actors surfaces before any measured run. Threads are joined in actor
     * order, and the first joined thread that holds a throwable rethrows it. If several fail, only
     * the lowest-numbered actor's throwable is thrown, and the threads after it are neither joined
     * nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();

        IIIII_Result r = new IIIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // The arbiter runs only after all four joins, so it sees the state every actor left in
        // test and r; the outcome is then recorded once with count 1.
        test.arbiter(r);
        counter.record(r, 1L);
    }

    /*****************************************************
     *                   EvbeLixThreads.
     *****************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Each resource-check thread walks slots 0 to stride-1 of the shared arrays with one
         * actor, and reports through internalRun the change in
         * AllocProfileSupport.getAllocatedBytes across that walk.
         */
        L1_L2__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int stride;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            // The before and after samples bracket only the actor loop, so thread start-up falls
            // outside the reported byte delta.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, stride);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                IIIII_Result r = results[c];
                test.actor1(r);
            }
        }

        /**
         * Clears the arrays but keeps stride; the estimator calls this only after it has read
         * result().
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int stride;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, stride);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * actor2 is invoked without a result object, so only the tests array is indexed in this
         * loop; actor3 below works the same way.
         */
        private void evbelix_check_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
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
        L1_L2__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int stride;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, stride);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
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
        L1_L2__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int stride;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, stride);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int stride) {
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                IIIII_Result r = results[c];
                test.actor4(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Trial run used when adjusting the stride count: runWith builds stride fresh pairs and runs
     * all four actors over them concurrently. It then judges and records every slot into the
     * counter passed in by sanityCheck, and adds the cost to ds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * ds[0] collects bytes and ds[1] nanoseconds; both are added to rather than assigned, so
         * one array can sum several runs. Example: four threads reporting 1000 bytes each, plus a
         * whole-run delta of 9000, add 13000 to ds[0].
         */
        @Override
        public void runWith(int stride, long[] ds) {
            // Time and byte sampling start before the arrays are built, so allocating the stride
            // pairs counts toward both ds entries.
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S2__S2_L1_Test[] tests = new L1_L2__S1__S2__S2_L1_Test[stride];
            IIIII_Result[] results = new IIIII_Result[stride];
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();
                IIIII_Result r = new IIIII_Result();
                results[c] = r;
                tests[c] = test;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, stride);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, stride);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, stride);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, stride);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join skips that thread's addition to ds[0] and its purge; the
            // remaining threads are still joined in order.
            try {
                actor1.join();
                ds[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                ds[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                ds[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                ds[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }

            // Unlike the main run, no slot is split among threads here: the calling thread
            // arbitrates every slot after all joins, then records every slot.
            for (int c = 0; c < stride; c++) {
                L1_L2__S1__S2__S2_L1_Test test = tests[c];
                IIIII_Result r = results[c];
                test.arbiter(r);
            }

            for (int c = 0; c < stride; c++) {
                counter.record(results[c], 1L);
            }

            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // The whole-run byte delta is added on top of the per-thread deltas already summed
            // into ds[0] above.
            ds[0] += endBytes - startBytes;
            ds[1] += end - start;
        }
    }

    /**
     * Passes an estimator bound to counter to config.adjustStrideCount; any runWith call made
     * through it records into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The API check runs first, so a throwing actor ends sanityCheck before any resource trial
     * starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Final drain for worker index which (0 to 3), where stride is the total slot count. It runs
     * the arbiter and records the slots in [which*stride/4, (which+1)*stride/4). For stride 10 the
     * four slices are [0,2), [2,5), [5,7) and [7,10), so together they cover every slot exactly
     * once. 4*stride must fit in an int. Slots are left as the arbiter leaves them, since no pass
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test, int stride, int which) {
        int start = (which) * stride / 4;
        int end = (which + 1) * stride / 4;

        for (int s = start; s < end; s++) {
            IIIII_Result r = results[s];
            L1_L2__S1__S2__S2_L1_Test t = tests[s];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slice as the final drain. After recording, it zeroes the test's x1 and
     * x2 and all five result fields, so the next pass starts every slot from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test, int stride, int which) {
        int start = (which) * stride / 4;
        int end = (which + 1) * stride / 4;

        for (int s = start; s < end; s++) {
            IIIII_Result r = results[s];
            L1_L2__S1__S2__S2_L1_Test t = tests[s];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // Recording comes before the zeroing on the next line, so the counter receives the
            // arbiter's outcome rather than the cleared fields.
            counter.record(r, 1);
            r.r1 = r.r2 = r.r3 = r.r4 = r.r5 = 0;
        }
    }

    public L1_L2__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /*****************************************************
     *                   Thread states.
     *****************************************************/

    volatile WorkerSync workerSync;

    /**
     * Sets up one run. totalStride pairs are shared by all four workers, a WorkerSync is created
     * for four parties with stopping false, and control.stopping is cleared before any worker
     * starts. The calling thread then only sleeps and raises control.stopping, returning the
     * started threads, which may still be running.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
    	// Example: strideSize 100 and strideCount 5 give 500 slots, and every worker visits all
    	// 500 in each pass.
    	int stride = config.strideSize * config.strideCount;
    	L1_L2__S1__S2__S2_L1_Test[] tests = new L1_L2__S1__S2__S2_L1_Test[stride];
    	IIIII_Result[] results = new IIIII_Result[stride];
    	for (int c = 0; c < stride; c++) {
                tests[c] = new L1_L2__S1__S2__S2_L1_Test();
                results[c] = new IIIII_Result();
            }

    	// Four parties, matching the four workers started below; stopping is false, so the first
    	// pass can never end the run.
    	workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Anything tryBind throws is caught and dropped, so the run continues either way.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow this exception.
            }
        }

        // The third constructor argument is null for every worker; each worker reaches test
        // objects only through the shared arrays.
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
            list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        list.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised immediately after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Swallow this exception.
            }
        }
        // Workers never read control.stopping directly. It takes effect only when a WorkerSync is
        // built after it is set, and workers then complete one full pass on that sync before
        // returning.
        control.stopping = true;
        return list;
    }
                 
 /*****************************************************
  *                   Thread actors.
  *****************************************************/

            public class EvbelixThread_actor1 extends CounterThread<IIIII_Result>  {
                /**
                 * Inner non-static class, so config, control and workerSync are read from the
                 * enclosing runner; tests and results are the arrays shared by all four workers.
                 */
                L1_L2__S1__S2__S2_L1_Test[] tests; IIIII_Result[] results; L1_L2__S1__S2__S2_L1_Test test;

                   public EvbelixThread_actor1(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
                       super("EvbelixThread_actor1");
                
                       this.tests = tests;
                       this.results = results;
                       this.test = test;
                   }

                        @Override
                        public Counter<IIIII_Result> internalRun() {
                            return evbelix_iteration_actor1();
                        }

/*****************************************************
 *                   Actor runnables.
 *****************************************************/

    private Counter<IIIII_Result> evbelix_iteration_actor1() {
        // Each pass walks all totalStride slots in strideSize chunks and waits at the sync after
        // every chunk. progress grows by 4 per chunk, so with strideCount 3 the checkpoints are 4,
        // 8 and 12. totalStride is a multiple of strideSize, so the last chunk ends exactly at
        // totalStride.
        int totalStride = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

        // Local variables pulling the results and affinity arrays
                L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
                IIIII_Result[] results = this.results;
        
        if (config.localAffinity) {
            // Worker index 0 takes entry 0 of localAffinityMap; the other workers use entries 1, 2
            // and 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        
        int progress;
        WorkerSync sync;
        while (true) {
            // Re-sample the states every iteration, because they can be swapped mid-flight...
                    sync = workerSync;
        
            // progress restarts at zero for the sync read at the top of each pass, because
            // checkpoint values are counted per sync.
            progress = 0;
            for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                     evbelix_stride_actor1(strideStart, strideStart + strideSize);
                progress += 4;
                     sync.awaitCheckpoint(progress);
            }

            // Arrived at the end of iteration, check if we need to finish
            if (sync.stopping) {
                // On a sync whose stopping flag is set, the last pass is drained without reinit,
                // worker 0 taking the first quarter of slots. The returned counter therefore holds
                // only this worker's quarter from every pass.
                evbelix_ni_consume_final(counter, tests, results, null, totalStride, 0);
                return counter;
            }

            // Consume the results for the next iteration
            evbelix_consume_reinit(counter, tests, results, null, totalStride, 0);

            // The worker that wins the update installs a fresh sync state for the next iteration.
            if (sync.tryStartUpdate()) {
                // Only the winner of tryStartUpdate writes the volatile field, and the new sync
                // copies control.stopping as it stands now; that is how the main thread's stop
                // request reaches the workers. Every worker, winner or not, then calls postUpdate
                // on the old sync before re-reading workerSync.
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * Runs actor1 for slots srs inclusive to sre exclusive; actor1 is one of the two actors that
     * receive their slot's result object.
     */
    private void evbelix_stride_actor1(final int srs, final int sre) {

    	final L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
    	final IIIII_Result[] results = this.results;

        for (int s = srs; s < sre; s++) {
            L1_L2__S1__S2__S2_L1_Test curObj = tests[s];
            IIIII_Result r = results[s];
            int jct = r.evbelix_trap;
              curObj.actor1(r);
                    }
}


                       /**
                        * Clears the array and test references held by this thread once the runner
                        * is done with it.
                        */
                       @Override
                       public void purge() {
                        tests = null;
                        results = null;
                    this.test = null;
                       }

            }
                      
                
                        public class EvbelixThread_actor2 extends CounterThread<IIIII_Result>  {
                            L1_L2__S1__S2__S2_L1_Test[] tests; IIIII_Result[] results; L1_L2__S1__S2__S2_L1_Test test;

                               public EvbelixThread_actor2(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
                                   super("EvbelixThread_actor2");
                            
                                   this.tests = tests;
                                   this.results = results;
                                   this.test = test;
                               }

                                    @Override
                                    public Counter<IIIII_Result> internalRun() {
                                        return evbelix_iteration_actor2();
                                    }

/*****************************************************
 *                   Actor runnables.
 *****************************************************/

    private Counter<IIIII_Result> evbelix_iteration_actor2() {
        // Same pass structure as actor1; index 1 selects the affinity entry and the second quarter
        // of slots in both drains.
        int totalStride = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

        // Local variables pulling the results and affinity arrays
                L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
                IIIII_Result[] results = this.results;
        
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        
        int progress;
        WorkerSync sync;
        while (true) {
            // Re-sample the states every iteration, because they can be swapped mid-flight...
                    sync = workerSync;
        
            progress = 0;
            for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                     evbelix_stride_actor2(strideStart, strideStart + strideSize);
                progress += 4;
                     sync.awaitCheckpoint(progress);
            }

            // Arrived at the end of iteration, check if we need to finish
            if (sync.stopping) {
                // Second quarter: for totalStride 10 this is slots 2 to 4.
                evbelix_ni_consume_final(counter, tests, results, null, totalStride, 1);
                return counter;
            }

            // Consume the results for the next iteration
            evbelix_consume_reinit(counter, tests, results, null, totalStride, 1);

            // The worker that wins the update installs a fresh sync state for the next iteration.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * actor2 gets no result object, so only tests is indexed.
     */
    private void evbelix_stride_actor2(final int srs, final int sre) {

    	final L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
    	final IIIII_Result[] results = this.results;

        for (int s = srs; s < sre; s++) {
            L1_L2__S1__S2__S2_L1_Test curObj = tests[s];
              curObj.actor2();
                    }
}


                       @Override
                       public void purge() {
                        tests = null;
                        results = null;
                    this.test = null;
                       }

            }
                      
                
                        public class EvbelixThread_actor3 extends CounterThread<IIIII_Result>  {
                            L1_L2__S1__S2__S2_L1_Test[] tests; IIIII_Result[] results; L1_L2__S1__S2__S2_L1_Test test;

                               public EvbelixThread_actor3(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
                                   super("EvbelixThread_actor3");
                            
                                   this.tests = tests;
                                   this.results = results;
                                   this.test = test;
                               }

                                    @Override
                                    public Counter<IIIII_Result> internalRun() {
                                        return evbelix_iteration_actor3();
                                    }

/*****************************************************
 *                   Actor runnables.
 *****************************************************/

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
        // Same pass structure with index 2, covering slots from 2*totalStride/4 up to but not
        // including 3*totalStride/4.
        int totalStride = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

        // Local variables pulling the results and affinity arrays
                L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
                IIIII_Result[] results = this.results;
        
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        
        int progress;
        WorkerSync sync;
        while (true) {
            // Re-sample the states every iteration, because they can be swapped mid-flight...
                    sync = workerSync;
        
            progress = 0;
            for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                     evbelix_stride_actor3(strideStart, strideStart + strideSize);
                progress += 4;
                     sync.awaitCheckpoint(progress);
            }

            // Arrived at the end of iteration, check if we need to finish
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, tests, results, null, totalStride, 2);
                return counter;
            }

            // Consume the results for the next iteration
            evbelix_consume_reinit(counter, tests, results, null, totalStride, 2);

            // The worker that wins the update installs a fresh sync state for the next iteration.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor3(final int srs, final int sre) {

    	final L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
    	final IIIII_Result[] results = this.results;

        for (int s = srs; s < sre; s++) {
            L1_L2__S1__S2__S2_L1_Test curObj = tests[s];
              curObj.actor3();
                    }
}


                       @Override
                       public void purge() {
                        tests = null;
                        results = null;
                    this.test = null;
                       }

            }
                      
                
                        public class EvbelixThread_actor4 extends CounterThread<IIIII_Result>  {
                            L1_L2__S1__S2__S2_L1_Test[] tests; IIIII_Result[] results; L1_L2__S1__S2__S2_L1_Test test;

                               public EvbelixThread_actor4(L1_L2__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, L1_L2__S1__S2__S2_L1_Test test) {
                                   super("EvbelixThread_actor4");
                            
                                   this.tests = tests;
                                   this.results = results;
                                   this.test = test;
                               }

                                    @Override
                                    public Counter<IIIII_Result> internalRun() {
                                        return evbelix_iteration_actor4();
                                    }

/*****************************************************
 *                   Actor runnables.
 *****************************************************/

    private Counter<IIIII_Result> evbelix_iteration_actor4() {
        // Index 3 drains the last slice, whose end 4*totalStride/4 equals totalStride. No slot is
        // left undrained even when totalStride is not a multiple of 4; for 10 slots this worker
        // takes slots 7 to 9.
        int totalStride = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

        // Local variables pulling the results and affinity arrays
                L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
                IIIII_Result[] results = this.results;
        
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        
        int progress;
        WorkerSync sync;
        while (true) {
            // Re-sample the states every iteration, because they can be swapped mid-flight...
                    sync = workerSync;
        
            progress = 0;
            for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                     evbelix_stride_actor4(strideStart, strideStart + strideSize);
                progress += 4;
                     sync.awaitCheckpoint(progress);
            }

            // Arrived at the end of iteration, check if we need to finish
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, tests, results, null, totalStride, 3);
                return counter;
            }

            // Consume the results for the next iteration
            evbelix_consume_reinit(counter, tests, results, null, totalStride, 3);

            // The worker that wins the update installs a fresh sync state for the next iteration.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor4(final int srs, final int sre) {

    	final L1_L2__S1__S2__S2_L1_Test[] tests = this.tests;
    	final IIIII_Result[] results = this.results;

        // actor4, like actor1, is given its slot's result object, so both arrays are indexed here.
        for (int s = srs; s < sre; s++) {
            L1_L2__S1__S2__S2_L1_Test curObj = tests[s];
            IIIII_Result r = results[s];
            int jct = r.evbelix_trap;
              curObj.actor4(r);
                    }
}


                       @Override
                       public void purge() {
                        tests = null;
                        results = null;
                    this.test = null;
                       }

            }
                      
    }
