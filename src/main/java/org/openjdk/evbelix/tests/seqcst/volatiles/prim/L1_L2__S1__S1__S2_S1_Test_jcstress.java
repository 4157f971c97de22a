/*
 * Runs a four-actor concurrency test on arrays of test objects and counts the outcomes each
 * arbiter produces. sanityCheck first runs the four actors once on a single instance, then runs
 * resource estimation through TestResourceEstimator and config.adjustStrideCount. internalRun
 * builds strideSize*strideCount test/result pairs, starts four CounterThreads, sleeps for
 * config.time and then sets control.stopping. Each actor thread walks the whole array stride by
 * stride, meeting the others at WorkerSync checkpoints. After each round it arbitrates, records
 * and resets its own quarter of the array. The volatile workerSync field is the state all four
 * threads share; one thread replaces it between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L2__S1__S1__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    // Shared by the actor threads; replaced with a fresh instance after each run.
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource estimate, and both record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test instance and writes into the shared result object; purge
     * drops the references so they can be collected after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S1__S1__S2_S1_Test other;
        L1_L2__S1__S1__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S1_Test other, L1_L2__S1__S1__S2_S1_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");

            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // Only actor1 is handed the result object; the other three actors take no arguments.
            test.actor1(result);
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S1__S1__S2_S1_Test other;
        L1_L2__S1__S1__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S1_Test other, L1_L2__S1__S1__S2_S1_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");

            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the other API check threads, calling actor3 once.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S1__S1__S2_S1_Test other;
        L1_L2__S1__S1__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S1_Test other, L1_L2__S1__S1__S2_S1_Test test, IIII_Result result) {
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

    /**
     * Same shape as the other API check threads, calling actor4 once.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L2__S1__S1__S2_S1_Test other;
        L1_L2__S1__S1__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S1_Test other, L1_L2__S1__S1__S2_S1_Test test, IIII_Result result) {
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
     * Runs every actor once, concurrently, on a single test instance and records the result.
     * @throws Throwable whatever an actor thread threw
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        // A single test and a single result are shared by all four threads, so the actors race on
        // one instance.
        L1_L2__S1__S1__S2_S1_Test test = new L1_L2__S1__S1__S2_S1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result result = new org.openjdk.evbelix.infra.results.IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads are started before any join, so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order 1 to 4. The first non-null throwable is rethrown at once,
        // which leaves the later threads neither joined nor purged.
        t1.join();
        if (t1.throwable() != null)
            throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null)
            throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null)
            throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null)
            throw t4.throwable();
        t4.purge();

        // The arbiter runs only after all four joins, and Thread.join gives it a happens-before
        // view of every actor's writes.
        test.arbiter(result);
        // The single sanity run adds one observation of its outcome to the counter.
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over size test instances and returns the allocated-bytes delta measured around
     * that loop, for resource estimation.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        org.openjdk.evbelix.infra.results.IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_S1_Test[] tests,
                                                   IIII_Result[] results,
                                                   int size) {
            super ("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is endBytes minus startBytes read from AllocProfileSupport, so it
            // covers only the actor loop and not thread setup.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
        * Run the actor method in the loop to estimate resource consumption per actor method call.
        */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] res, int strideSize) {
            // Index i pairs tests[i] with res[i]; strideSize here is the size that runWith passes,
            // equal to both array lengths.
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[i];

                t.actor1(res[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread but calls actor2, so the results array is
     * carried but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        org.openjdk.evbelix.infra.results.IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_S1_Test[] tests,
                                                   IIII_Result[] results,
                                                   int size) {
            super ("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
        * Run the actor method in the loop to estimate resource consumption per actor method call.
        */
        private void evbelix_check_actor2(L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] res, int strideSize) {
            // Each instance gets exactly one actor2 call.
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[i];

                t.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same measurement as the other resource threads, looping actor3 over every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        org.openjdk.evbelix.infra.results.IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_S1_Test[] tests,
                                                   IIII_Result[] results,
                                                   int size) {
            super ("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
        * Run the actor method in the loop to estimate resource consumption per actor method call.
        */
        private void evbelix_check_actor3(L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] res, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[i];

                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same measurement as the other resource threads, looping actor4 over every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        org.openjdk.evbelix.infra.results.IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_S1_Test[] tests,
                                                   IIII_Result[] results,
                                                   int size) {
            super ("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
        * Run the actor method in the loop to estimate resource consumption per actor method call.
        */
        private void evbelix_check_actor4(L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] res, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[i];

                t.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Performs one trial of size instances with all four actors and adds allocation and elapsed
     * time into the caller's array. Every outcome is also recorded into the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] accumulates bytes and result[1] accumulates nanoseconds. Both use +=, so
         * repeated calls with the same array add up rather than overwrite.
         */
        @Override
        public void runWith(int size, long[] result) {
            // Both the clock and the allocation reading start before the arrays are built, so
            // setup cost is part of the measurement.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S1__S2_S1_Test[] tests = new L1_L2__S1__S1__S2_S1_Test[size];
            IIII_Result[] results = new IIII_Result[size];

            // Each slot gets its own fresh test and result, so instances are never shared across
            // indices.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1__S2_S1_Test test = new L1_L2__S1__S1__S2_S1_Test();
                IIII_Result res = new IIII_Result();
                results[c] = res;
                tests[c] = test;
            }

            // All four threads get the same arrays; they touch each instance concurrently, one
            // actor each.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped. The remaining threads are still joined.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbiters run only after every join has finished, so each sees all four actors'
            // effects. Recording follows in a separate pass.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This adds the whole-trial allocation delta on top of the per-actor deltas already
            // summed into result[0].
            result[0] += endBytes - startBytes;
            result[1] += endTime - startTime;
        }
    }

    /**
     * Estimate resource consumption (time and allocation) for running the test.
     * @param counter counter for recording the results
     * @throws Throwable whatever the estimation threw
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The counter given here receives the records from every runWith call made on this
        // estimator.
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The full array holds strideSize*strideCount pairs; for example, strideSize 100 and
        // strideCount 5 give 500 pairs.
        int strideSize = config.strideSize * config.strideCount;
        final L1_L2__S1__S1__S2_S1_Test[] tests = new L1_L2__S1__S1__S2_S1_Test[strideSize];
        final IIII_Result[] results = new IIII_Result[strideSize];

        // Every index gets its own pair; the actor threads later reset these in place rather than
        // reallocating them.
        for (int c = 0; c < strideSize; c++) {
            tests[c] = new L1_L2__S1__S1__S2_S1_Test();
            results[c] = new IIII_Result();
        }

        // Created with stopping false and four parties, so the first round can never be the final
        // one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a true value left from an earlier run cannot leak
        // into the next WorkerSync the actors create.
        control.stopping = false;
        // A failure to bind affinity on this thread is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // Actor i is given thread index i-1 in its consume calls, which is what splits the arrays
        // into quarters.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        // The threads are started here and keep running after this method returns.
        for (CounterThread t : threads){
            t.start();
        }

        // With config.time at zero or below there is no sleep, and stopping is raised right after
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // Ok, do nothing
            }
        }

        // Actors do not read control.stopping directly. It reaches them only when a thread builds
        // the next WorkerSync with it, which the round after that checks as current.stopping.
        // Because the first WorkerSync carries false, at least two rounds run.
        control.stopping = true;

        // The list is returned while the threads may still be running; each thread's counter is
        // what its internalRun returns.
        return threads;
    }

    /**
     * Runs the arbiter on this thread's share of the tests and records the results, without resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] results, L1_L2__S1__S1__S2_S1_Test test, int strideSize, int threadIndex) {
        // The thread takes indices [threadIndex*n/4, (threadIndex+1)*n/4). For n=10 the four
        // threads get 0..2, 2..5, 5..7 and 7..10, so integer division still covers every index
        // exactly once.
        int beginIndex = threadIndex * strideSize / 4;
        int endIndex = (threadIndex + 1) * strideSize / 4;
        // No state is reset here, because the caller returns right after this final pass.
        for (int i = beginIndex; i < endIndex; i++) {
            IIII_Result result = results[i];
            L1_L2__S1__S1__S2_S1_Test t = tests[i];
            t.arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
    * Records this thread's share of the results and resets the tests and results for the next run.
    */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1__S2_S1_Test[] tests, IIII_Result[] results, L1_L2__S1__S1__S2_S1_Test test, int strideSize, int threadIndex) {
        // Uses the same quarter split as the final consume, so each thread only arbitrates and
        // resets the indices it owns.
        int beginIndex = threadIndex * strideSize / 4;
        int endIndex = (threadIndex + 1) * strideSize / 4;
        for (int i = beginIndex; i < endIndex; i++) {

            IIII_Result result = results[i];
            L1_L2__S1__S1__S2_S1_Test t = tests[i];
            // The arbiter runs before x1 and x2 are zeroed, so it works on the state the actors
            // left from this round.
            t.arbiter(result);
            // When reusing for the next run, reset the states.
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before r1 to r4 are cleared; reversing these steps would
            // record zeroed results.
            counter.record(result, 1L);

            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

    /**
     * Inner, not static, so it reads the outer config, control and the shared workerSync. It calls
     * actor1 with its result object on every index, round after round, until a round's WorkerSync
     * is stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_S1_Test[] tests,
                                     IIII_Result[] results,
                                     L1_L2__S1__S1__S2_S1_Test test) {
            super ("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // A round covers the whole array; refreshCount is the total pair count, the same
            // product that internalRun used to size the arrays.
            int refreshCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            // Actor1 binds to entry 0 of the affinity map; actors 2 to 4 use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Reading the field once per round keeps every checkpoint and the stop check on
                // the same WorkerSync, even after another thread replaces the field.
                WorkerSync current = workerSync;
                int step = 0;
                // For strideSize 100 and refreshCount 500, this runs five strides: 0-100, 100-200
                // and so on up to 400-500.
                for (int index = 0; index < refreshCount; index += strideSize) {
                    evbelix_stride_actor1(index, index+strideSize);
                    // The checkpoint target grows by four per stride, one per actor. Five strides
                    // wait on 4, 8, 12, 16 and 20.
                    step += 4;
                    // Wait until all four actors have finished this stride.
                    current.awaitCheckpoint(step);
                }
                // A stopping round does a final consume without reset and ends the thread with its
                // accumulated counter.
                if (current.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, refreshCount, 0);
                    return counter;
                } else {
                    // Otherwise this thread records and resets its quarter so the arrays can be
                    // reused in the next round.
                    evbelix_consume_reinit(counter, tests, results, null, refreshCount, 0);
                    // Only a thread that gets true from tryStartUpdate builds the next WorkerSync,
                    // carrying the current control.stopping into it.
                    if (current.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every thread calls postUpdate, whether or not it built the new WorkerSync,
                    // before rereading workerSync at the top of the loop.
                    current.postUpdate();
                }
            } while (true);
        }

        /**
         * The arrays are copied to locals once per stride, so the loop body does not reload the
         * fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;

            for (int index = start; index < end; index ++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[index];

                IIII_Result r = results[index];
                int evbelix_trap = r.evbelix_trap;

                // Each index gets exactly one actor1 call per round, writing into that index's own
                // result.
                t.actor1(r);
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
     * Mirror of the actor1 thread for actor2, using thread index 1 for its quarter and affinity
     * map entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_S1_Test[] tests,
                                     IIII_Result[] results,
                                     L1_L2__S1__S1__S2_S1_Test test) {
            super ("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int refreshCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            // The same round loop as actor1; this thread must stop on the same round as the
            // others, or the checkpoint counts would no longer line up.
            do {
                WorkerSync current = workerSync;
                int step = 0;
                for (int index = 0; index < refreshCount; index += strideSize) {
                    evbelix_stride_actor2(index, index+strideSize);
                    step += 4;
                    // Wait until all four actors have finished this stride.
                    current.awaitCheckpoint(step);
                }
                if (current.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, refreshCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, refreshCount, 1);
                    if (current.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    current.postUpdate();
                }
            } while (true);
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;

            for (int index = start; index < end; index ++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[index];

                // actor2 takes no result, so the results array goes unused in this loop.
                t.actor2();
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
     * Mirror of the actor1 thread for actor3, using thread index 2 for its quarter and affinity
     * map entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_S1_Test[] tests,
                                     IIII_Result[] results,
                                     L1_L2__S1__S1__S2_S1_Test test) {
            super ("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int refreshCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                WorkerSync current = workerSync;
                int step = 0;
                for (int index = 0; index < refreshCount; index += strideSize) {
                    evbelix_stride_actor3(index, index+strideSize);
                    step += 4;
                    // Wait until all four actors have finished this stride.
                    current.awaitCheckpoint(step);
                }
                // A stopping round ends this thread after it arbitrates and records indices [2n/4,
                // 3n/4) without resetting them.
                if (current.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, refreshCount, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, refreshCount, 2);
                    if (current.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    current.postUpdate();
                }
            } while (true);
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;

            for (int index = start; index < end; index ++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[index];

                // Each index gets exactly one actor3 call per round.
                t.actor3();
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
     * Mirror of the actor1 thread for actor4, using thread index 3 for its quarter and affinity
     * map entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_S1_Test[] tests,
                                     IIII_Result[] results,
                                     L1_L2__S1__S1__S2_S1_Test test) {
            super ("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int refreshCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                WorkerSync current = workerSync;
                int step = 0;
                for (int index = 0; index < refreshCount; index += strideSize) {
                    evbelix_stride_actor4(index, index+strideSize);
                    step += 4;
                    // Wait until all four actors have finished this stride.
                    current.awaitCheckpoint(step);
                }
                // With thread index 3, the final and reinit passes end at index n, which covers
                // any remainder left by the integer division.
                if (current.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, refreshCount, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, refreshCount, 3);
                    if (current.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    current.postUpdate();
                }
            } while (true);
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;

            for (int index = start; index < end; index ++) {
                L1_L2__S1__S1__S2_S1_Test t = tests[index];

                // Each index gets exactly one actor4 call per round.
                t.actor4();
            }
        }

        /**
         * Drops the array references after the thread has finished, so the test objects can be
         * collected.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }

    }

}
