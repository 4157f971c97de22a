/*
 * Runs a two-thread stress harness for ShortTest: one thread calls actor1 and the other calls
 * actor2(result) on the same array of test instances, and the observed S_Result values are
 * counted. sanityCheck first runs one pair on plain threads so exceptions surface, then runs an
 * estimation pass that feeds allocation and timing figures to the config. internalRun allocates
 * the arrays, starts both CounterThreads, sleeps for config.time milliseconds and then raises
 * control.stopping. The workers share the volatile workerSync to advance stride by stride in step,
 * and after each full pass each worker consumes its own half of the results.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {
    /**
     * Both workers read this at the start of every pass, and one of them replaces it between
     * passes, so it must be volatile for the new instance to be seen by the other thread.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counts) throws Throwable {
        // The API check runs a single pair before any bulk allocation, so an exception from the
        // actors fails fast instead of surfacing inside the sized runs.
        evbelix_sanityCheck_API(counts);
        evbelix_sanityCheck_Resource(counts);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest test;
        ShortTest subject;
        S_Result result;

        public EvbelixThread_APICheck_actor1(ShortTest test, ShortTest subject, S_Result result) { super("EvbelixThread_APICheck_actor1"); this.test = test; this.subject = subject; this.result = result; }

        @Override
        public void internalRun() {
            // actor1 receives no result object, so only actor2 can write into the shared S_Result.
            subject.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references after join lets the test and result objects be collected
            // while the runner keeps the thread object.
            test = null;
            subject = null;
            result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest test;
        ShortTest subject;
        S_Result result;

        public EvbelixThread_APICheck_actor2(ShortTest test, ShortTest subject, S_Result result) { super("EvbelixThread_APICheck_actor2"); this.test = test; this.subject = subject; this.result = result; }

        @Override
        public void internalRun() {
            subject.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<S_Result> counts) throws Throwable {
        ShortTest test = new ShortTest();
        S_Result result = new S_Result();

        // The test field is passed null because only subject and result are used by these threads.
        VoidThread t1_actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2_actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        t1_actor1.start();
        t2_actor2.start();
        // Each thread is joined before its throwable is read, so the check sees the final state; a
        // failure in actor1 is rethrown before actor2's outcome is examined.
        t1_actor1.join();
        if (t1_actor1.throwable() != null) throw t1_actor1.throwable();
        t1_actor1.purge();
        t2_actor2.join();
        if (t2_actor2.throwable() != null) throw t2_actor2.throwable();
        t2_actor2.purge();

        // Exactly one observation is recorded for this single run.
        counts.record(result, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] tests;
        S_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] tests, S_Result[] results, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.tests = tests; this.results = results; this.size = size; }

        @Override
        public long internalRun() {
            // The allocation reading is taken before and after the loop, and the difference is
            // returned as the bytes attributed to this actor's calls.
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(ShortTest[] tests, S_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                // The results array is not touched here because actor1 takes no result argument.
                tests[i].actor1();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] tests;
        S_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] tests, S_Result[] results, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.tests = tests; this.results = results; this.size = size; }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(ShortTest[] tests, S_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<S_Result> counts;

        public TestResourceEstimator(Counter<S_Result> counts) {
            this.counts = counts;
        }

        @Override
        public void runWith(int iters, long[] resources) {
            // Builds iters fresh test/result pairs, runs both actors over all of them, and adds to
            // resources[0] (bytes) and resources[1] (nanoseconds); for iters = 1000 this is 1000
            // actor1 calls and 1000 actor2 calls.
            long start_time = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] tests = new ShortTest[iters];
            S_Result[] results = new S_Result[iters];
            for (int c = 0; c < iters; c++) {
                ShortTest test = new ShortTest();
                S_Result result = new S_Result();
                tests[c] = test;
                results[c] = result;
            }
            LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, iters);
            LongThread t2_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, iters);
            t1_actor1.start();
            t2_actor2.start();
            // If a join is interrupted, that actor's bytes are not added and its purge is skipped,
            // but the method still records results and timing.
            try {
                t1_actor1.join();
                resources[0] += t1_actor1.result();
                t1_actor1.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                t2_actor2.join();
                resources[0] += t2_actor2.result();
                t2_actor2.purge();
            } catch (InterruptedException e) {
                // skip
            }

            // Record items into result set
            for (int c = 0; c < iters; c++) {
                S_Result result = results[c];
                counts.record(result, 1);
            }
            long end_time = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // resources[0] receives the two per-thread deltas above plus the whole-call delta
            // measured here, which includes the array and object allocation.
            resources[0] += endBytes - startBytes;
            resources[1] += end_time - start_time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counts) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counts);
        // The estimator is handed to the config, which can use runWith to choose the stride count
        // for the main run.
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // The same product is computed by each worker, so the array bounds and the worker loops
        // agree; for example, strideSize 100 and strideCount 4 give 400 slots.
        int ITERS = config.strideSize * config.strideCount;
        ShortTest[] all_tests = new ShortTest[ITERS];
        S_Result[] all_results = new S_Result[ITERS];
        for (int c = 0; c < ITERS; c++) {
            all_tests[c] = new ShortTest();
            all_results[c] = new S_Result();
        }

        // The first sync is created with stopping false and two parties, one for each actor
        // thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Later syncs copy control.stopping when they are created, so it must be false before the
        // threads start.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; ignore failures
            }
        }

        ArrayList<CounterThread<S_Result>> threads = new ArrayList<>(2);
        // The per-thread test field is null; the workers use only the shared arrays.
        threads.add(new EvbelixThread_actor1(all_tests, all_results, null));
        threads.add(new EvbelixThread_actor2(all_tests, all_results, null));

        // Start all threads at once
        for (CounterThread<S_Result> t : threads) {
            t.start();
        }

        // With time of zero or less, stopping is raised at once, but the workers still finish at
        // least one full pass because they check stopping only after a pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing to do
            }
        }
        // The workers see this flag through the next WorkerSync they create, not by reading
        // control directly.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<S_Result> counts, ShortTest[] all_tests, S_Result[] all_results, ShortTest t, int ITERS, int consume_tid) {
        // Each consumer records its own half of the results.
        int init_count = (ITERS * (consume_tid) / 2);
        int next_count = (ITERS * (consume_tid + 1) / 2);

        for (int c = init_count; c < next_count; c++) {
            S_Result result = all_results[c];
            ShortTest test = all_tests[c];
            counts.record(result, 1);
            
        }
    }

    public static void evbelix_consume_reinit(Counter<S_Result> counts, ShortTest[] all_tests, S_Result[] all_results, ShortTest t, int ITERS, int consume_tid) {
        // Each consumer records its own half of the results and resets
        // those slots with fresh tests and cleared results.
        int init_count = (ITERS * (consume_tid) / 2);
        int next_count = (ITERS * (consume_tid + 1) / 2);

        for (int c = init_count; c < next_count; c++) {
            S_Result result = all_results[c];
            ShortTest test = all_tests[c];
            // Each slot gets a fresh ShortTest so the next pass starts from new state, while the
            // S_Result object is reused.
            all_tests[c] = new ShortTest();
            counts.record(result, 1);
            
            // Clearing r1 after recording keeps a value from this pass out of the next pass's
            // count.
            result.r1 = 0;
            
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] tests;
        S_Result[] results;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] tests, S_Result[] results, ShortTest test) { super("EvbelixThread_actor1"); this.tests = tests; this.results = results; this.test = test; }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<S_Result> evbelix_iteration_actor1() {
            // The same formula as in internalRun keeps the loop within the allocated arrays.
            final int ITERS = config.strideSize * config.strideCount;
            final int STRIDE = config.strideSize;
            Counter<S_Result> counts = new Counter<>();;

            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // The sync is read once per pass, so both strides and the stop decision use the
                // same instance even if the field is replaced mid-pass.
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Start iteration
                for (int count = 0; count < ITERS; count += STRIDE) {
                    evbelix_stride_actor1(count, count + STRIDE);

                    // Both actors build the same sequence 2, 4, 6, ..., so after each stride they
                    // wait on matching checkpoint values of the shared sync.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Loop intermediate end here. After that, we either have the verdict,
                // or want to do some consumer chores before ultimate doomsday.
                if (sync.stopping) {
                    // Thread index 0 selects the first half of the slots; actor2 passes 1 for the
                    // second half.
                    evbelix_ni_consume_final(counts, tests, results, null, ITERS, 0);
                    break;
                } else {
                    // Consume results, then hand over to a fresh WorkerSync
                    evbelix_consume_reinit(counts, tests, results, null, ITERS, 0);
                    // Only the thread that wins tryStartUpdate creates the next sync, and both
                    // threads call postUpdate before looping back to read the field.
                    if (sync.tryStartUpdate()) {
                        // The new sync inherits control.stopping, which is how the stop request
                        // set in internalRun reaches the workers.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counts;
        }


        private void evbelix_stride_actor1(int count, int targetCount) {
            final ShortTest[] tests = this.tests;
            final S_Result[] results = this.results;

            for (int c = count; c < targetCount; c++) {
                // Each call works on its own slot, c, which is the same index that actor2 uses in
                // the other thread during this stride.
                tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] tests;
        S_Result[] results;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] tests, S_Result[] results, ShortTest test) { super("EvbelixThread_actor2"); this.tests = tests; this.results = results; this.test = test; }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<S_Result> evbelix_iteration_actor2() {
            final int ITERS = config.strideSize * config.strideCount;
            final int STRIDE = config.strideSize;
            Counter<S_Result> counts = new Counter<>();;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Start iteration
                for (int count = 0; count < ITERS; count += STRIDE) {
                    evbelix_stride_actor2(count, count + STRIDE);

                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Loop intermediate end here. After that, we either have the verdict,
                // or want to do some consumer chores before ultimate doomsday.
                if (sync.stopping) {
                    // actor2 passes index 1, so together with actor1's index 0 the whole array is
                    // recorded once in the final tally.
                    evbelix_ni_consume_final(counts, tests, results, null, ITERS, 1);
                    break;
                } else {
                    // Consume results, then hand over to a fresh WorkerSync
                    evbelix_consume_reinit(counts, tests, results, null, ITERS, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counts;
        }


        private void evbelix_stride_actor2(int count, int targetCount) {
            final ShortTest[] tests = this.tests;
            final S_Result[] results = this.results;

            for (int c = count; c < targetCount; c++) {
                ShortTest test = tests[c];
                // The result at index c is the object that the final or reinitializing consumer
                // will record for this slot.
                S_Result result = results[c];
                int evbelix_trap = result.evbelix_trap;
                
                // actor2 writes its observation into the result for this slot, and that value is
                // counted at the end of the pass.
                test.actor2(result);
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
