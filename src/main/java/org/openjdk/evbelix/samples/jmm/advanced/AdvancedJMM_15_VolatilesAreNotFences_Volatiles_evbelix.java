/*
 * Runs a two-thread concurrency test on the Volatiles state: one thread calls thread1() and the
 * other calls thread2(result) on the same objects, and each filled III_Result is tallied in a
 * Counter. sanityCheck first runs one pair of threads on a single state so exceptions surface
 * early, then lets the config tune its stride count from the time and allocation of trial runs.
 * internalRun fills arrays of strideSize*strideCount states and results, starts two workers,
 * sleeps for the configured time and then raises control.stopping. The workers walk the shared
 * arrays stride by stride and meet at WorkerSync checkpoints. At the end of each pass, each worker
 * records and resets its own half of the slots.
 */
package org.openjdk.evbelix.samples.jmm.advanced;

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

public final class AdvancedJMM_15_VolatilesAreNotFences_Volatiles_evbelix extends Runner<III_Result> {

    /**
     * Both workers share this object for the current pass, and each reads it once per pass. The
     * worker whose tryStartUpdate succeeds replaces it, and volatile makes the new instance
     * visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AdvancedJMM_15_VolatilesAreNotFences_Volatiles_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so an exception from thread1() or thread2() is thrown here
        // before any timed resource runs start.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one thread1() call on the single state of the API check; the test and result fields
     * are only held so purge can drop them.
     */
    private static class EvbelixThread_APICheck_thread1 extends VoidThread {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles test;
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles;
        III_Result result;

        public EvbelixThread_APICheck_thread1(AdvancedJMM_15_VolatilesAreNotFences.Volatiles test, AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles, III_Result result) {
            super("EvbelixThread_APICheck_thread1");
            this.test = test;
            this.volatiles = volatiles;
            this.result = result;
        }

        public void internalRun() {
            volatiles.thread1();
        }

        public void purge() {
            test = null;
            volatiles = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_thread2 extends VoidThread {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles test;
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles;
        III_Result result;

        public EvbelixThread_APICheck_thread2(AdvancedJMM_15_VolatilesAreNotFences.Volatiles test, AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles, III_Result result) {
            super("EvbelixThread_APICheck_thread2");
            this.test = test;
            this.volatiles = volatiles;
            this.result = result;
        }

        public void internalRun() {
            volatiles.thread2(result);
        }

        public void purge() {
            test = null;
            volatiles = null;
            result = null;
        }
    }

    /**
     * Runs one thread1()/thread2() pair on a fresh state and records the single result. A
     * throwable from either thread is rethrown after its join; thread1 is checked first, so if
     * both fail only thread1's throwable is reported.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
         AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles = new AdvancedJMM_15_VolatilesAreNotFences.Volatiles();
        III_Result result = new III_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_thread1(null, volatiles, result);
        VoidThread thread2 = new EvbelixThread_APICheck_thread2(null, volatiles, result);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        // Once the thread has finished, purge drops its references to the state and result.
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        counter.record(result, 1);
    }

    /**
     * Runs thread1() over the first size states and returns the bytes allocated around that loop,
     * as reported by AllocProfileSupport, so the estimator can add them up.
     */
    private static class EvbelixThread_ResourceCheck_thread1 extends LongThread {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_thread1(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_thread1");
            this.states = states;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_thread1(states, results, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_thread1(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                states[i].thread1();
            }
        }

        public void purge() {
            states = null;
            results = null;
        }
    }

    /**
     * Same shape as the thread1 resource thread, but passes the result slot with the same index,
     * so states[i] always pairs with results[i].
     */
    private static class EvbelixThread_ResourceCheck_thread2 extends LongThread {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_thread2(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_thread2");
            this.states = states;
            this.results = results;
            this.size = size;
        }

        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_thread2(states, results, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_thread2(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                states[i].thread2(results[i]);
            }
        }

        public void purge() {
            states = null;
            results = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try out a stride size. Each runWith builds size fresh states,
     * runs both methods over them on two threads and records every result. It adds bytes to
     * counts[0] and nanoseconds to counts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] counts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // allocate the state instances
            AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states = new AdvancedJMM_15_VolatilesAreNotFences.Volatiles[size];
            III_Result[] results = new III_Result[size];
            // Each index gets its own state and result, so the two threads only ever meet on the
            // same index.
            for (int i = 0; i < size; i++) {
                AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles = new AdvancedJMM_15_VolatilesAreNotFences.Volatiles();
                III_Result result = new III_Result();
                results[i] = result;
                states[i] = volatiles;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_thread1(states, results, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_thread2(states, results, size);

            thread1.start();
            thread2.start();
            // If join is interrupted, that thread's allocation count is not added and its purge is
            // skipped, but the run still goes on to record results.
            try {
                thread1.join();
                counts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                thread2.join();
                counts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Results are recorded only after both join attempts, so the counter reads each slot
            // after the threads are done with it.
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // On top of the per-thread deltas, counts[0] also gets the allocation delta of the
            // whole run measured on this thread. counts[1] gets the elapsed time, setup included.
            counts[0] += (alloc2 - alloc1);
            counts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // adjustStrideCount decides how often and with which sizes it calls runWith; the estimator
        // only supplies measurements.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // len is the number of slots per pass. With strideSize 4 and strideCount 3 that is 12
        // slots, walked in 3 strides of 4.
        final int len = config.strideSize * config.strideCount;
         final AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states = new AdvancedJMM_15_VolatilesAreNotFences.Volatiles[len];
        final III_Result[] results = new III_Result[len];

        for (int i = 0; i < len; i++) {
            states[i] = new  AdvancedJMM_15_VolatilesAreNotFences.Volatiles();
            results[i] = new III_Result();
        }
        // The first WorkerSync, for 2 workers, is created with stopping false, so at least one
        // full pass runs before any worker can see a stop.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, because later WorkerSync instances copy control.stopping
        // when they are created.
        control.stopping = false;

        // If binding fails, the failure is ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass, no binding can be performed
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_thread1(states, results, null));
        threads.add(new EvbelixThread_thread2(states, results, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // The workers run on their own during this sleep. With time 0 or less, stopping is raised
        // at once, yet the first pass still completes because its WorkerSync was made with
        // stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        control.stopping = true;
        // The threads are returned while still running; the caller collects their counters.
        return threads;
    }

    /**
     * Records this thread's half of the results without resetting anything; the workers call it
     * only on their final pass. threadIndex 0 covers [0, len/2) and 1 covers [len/2, len), so with
     * len 7 the halves are 0..2 and 3..6 and every slot is covered once, even for odd len.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, AdvancedJMM_15_VolatilesAreNotFences.Volatiles test, int len, int threadIndex) {
        int left = (threadIndex * len / 2);
        int right = ((threadIndex + 1) * len / 2);
        for (int i = left; i < right; i++) {
             III_Result result = results[i];
            AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles  = states[i];
            counter.record(result, 1);
        }
    }

    /**
     * Uses the same halves as the final consume. After each result is recorded, the state fields
     * x, y and b and the result fields r1..r3 go back to 0, so the next pass starts from the
     * initial values. Recording must come before the result is zeroed, or the counter would see
     * zeros.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, AdvancedJMM_15_VolatilesAreNotFences.Volatiles test, int len, int threadIndex) {
        int left = (threadIndex * len / 2);
        int right = ((threadIndex + 1) * len / 2);
        for (int i = left; i < right; i++) {
             III_Result result = results[i];
             AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles  = states[i];
            volatiles.x = 0;
            volatiles.y = 0;
            volatiles.b = 0;

            counter.record(result, 1);

            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }
    }

    /**
     * This worker calls thread1() on every state in index order and owns half 0 of the
     * record-and-reset work.
     */
    public class EvbelixThread_thread1 extends CounterThread<III_Result> {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states;
        III_Result[] results;
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles test;

        public EvbelixThread_thread1(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, AdvancedJMM_15_VolatilesAreNotFences.Volatiles test) {
            super("EvbelixThread_thread1");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_thread1();
        }

        private Counter<III_Result> evbelix_iteration_thread1() {
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        final Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each pass runs every stride, then either finishes or resets and loops. The sync is
            // read into a local, so the whole pass, stopping check included, uses one instance
            // even if the other worker publishes a new one.
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_thread1(start, start + stride);
                    // check rises by 2 per stride, matching the 2 parties the WorkerSync was built
                    // with. With 3 strides the checkpoints are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping was copied from control.stopping when this sync was built. A stop
                // raised mid-pass therefore takes effect only at the end of the pass that runs on
                // the next WorkerSync built after it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, states, results, null, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, states, results, null, len, 0);
                    // The worker whose tryStartUpdate returns true builds the next WorkerSync and
                    // reads control.stopping at that moment. Either way, each worker then calls
                    // postUpdate on the old sync before its next pass reads workerSync again.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private  void evbelix_stride_thread1(int start, int end) {
            final AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] localStates = this.states;
            final III_Result[] localResults = this.results;
            for (int i = start; i < end; i++) {
                 AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles = localStates[i];
                volatiles.thread1();
            }
        }

        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

    /**
     * This worker calls thread2 with the matching result slot for every state and owns half 1 of
     * the record-and-reset work. Between them, the two workers record every slot once per pass.
     */
    public class EvbelixThread_thread2 extends CounterThread<III_Result> {
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states;
        III_Result[] results;
        AdvancedJMM_15_VolatilesAreNotFences.Volatiles test;

        public EvbelixThread_thread2(AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] states, III_Result[] results, AdvancedJMM_15_VolatilesAreNotFences.Volatiles test) {
            super("EvbelixThread_thread2");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_thread2();
        }

        private Counter<III_Result> evbelix_iteration_thread2() {
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        final Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of the affinity map, while the thread1 worker uses the
                // first.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_thread2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping is read from this pass's sync just as in the thread1 worker, and then
                // half 1 is recorded.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, states, results, null, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, states, results, null, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Covers indices start through end-1 of one stride; result slot i belongs to state i, the
         * same pairing the consume methods rely on.
         */
        private  void evbelix_stride_thread2(int start, int end) {
            final AdvancedJMM_15_VolatilesAreNotFences.Volatiles[] localStates = this.states;
            final III_Result[] localResults = this.results;
            for (int i = start; i < end; i++) {
                 AdvancedJMM_15_VolatilesAreNotFences.Volatiles volatiles = localStates[i];
                III_Result result = localResults[i];
                int trap_r = result.evbelix_trap;
                volatiles.thread2(result);
            }
        }

        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

}
