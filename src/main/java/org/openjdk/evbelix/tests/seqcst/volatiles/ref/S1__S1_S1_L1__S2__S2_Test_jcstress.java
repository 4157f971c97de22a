/*
 * Runs a four-actor concurrency test class under a harness runner that executes its actor methods
 * on four threads and tallies arbiter outcomes into counters. sanityCheck first runs each actor
 * once on a single shared instance to surface exceptions, then hands a TestResourceEstimator to
 * the config to size the stride count from measured allocation and time. internalRun allocates
 * strideSize * strideCount state pairs, starts four CounterThreads that sweep them stride by
 * stride, sleeps for config.time, then raises control.stopping. Workers coordinate through the
 * volatile workerSync: after each full pass they arbitrate and record their quarter of the states,
 * and a replacement WorkerSync carries the stop flag into the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * The generic parameter ties every counter and result in this runner to LLL_Result, the result
 * holder that actor2 and arbiter fill in.
 */
public final class S1__S1_S1_L1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Volatile because a worker replaces it at the end of a pass and the other workers must read
     * the new instance when they snapshot it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 so the API check can run it on its own thread; the test field is
     * always given null by its only caller.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test test;
        S1__S1_S1_L1__S2__S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L1__S2__S2_Test test, S1__S1_S1_L1__S2__S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result argument, so this thread writes nothing into result directly.
            subject.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references after the join lets the test instance and result be
            // collected even while the thread object is still reachable.
            this.test = null;
            this.subject = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but this is the only actor that receives the shared result
     * object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test test;
        S1__S1_S1_L1__S2__S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L1__S2__S2_Test test, S1__S1_S1_L1__S2__S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor2 is the only actor given the LLL_Result, so its writes are what the arbiter
            // later completes and the counter records.
            subject.actor2(result);
        }

        @Override
        public void purge() {
            this.test = null;
            this.subject = null;
            this.result = null;
        }
    }

    /**
     * Runs actor3 once on its own thread; like actor1 it needs no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test test;
        S1__S1_S1_L1__S2__S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L1__S2__S2_Test test, S1__S1_S1_L1__S2__S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor3();
        }

        @Override
        public void purge() {
            this.test = null;
            this.subject = null;
            this.result = null;
        }
    }

    /**
     * Runs actor4 once on its own thread; like actor1 and actor3 it needs no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_L1__S2__S2_Test test;
        S1__S1_S1_L1__S2__S2_Test subject;
        LLL_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L1__S2__S2_Test test, S1__S1_S1_L1__S2__S2_Test subject, LLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor4();
        }

        @Override
        public void purge() {
            this.test = null;
            this.subject = null;
            this.result = null;
        }
    }


    /**
     * Executes all four actors concurrently on one fresh instance, rethrows the first failure
     * found in join order, then arbitrates and records one sample.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        // Allocate states
        S1__S1_S1_L1__S2__S2_Test test = new S1__S1_S1_L1__S2__S2_Test();
        // A single instance and result are shared by all four threads, so they race on the same
        // fields just as in the real run.
        LLL_Result result = new LLL_Result();

        // The first constructor argument is null because these wrappers only need the subject and
        // result.
        VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null,test, result);
        VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null,test, result);
        VoidThread thread_actor3 = new EvbelixThread_APICheck_actor3(null,test, result);
        VoidThread thread_actor4 = new EvbelixThread_APICheck_actor4(null,test, result);

        // Actually run the thread to check the API
        thread_actor1.start();
        thread_actor2.start();
        thread_actor3.start();
        thread_actor4.start();


        // Joins in actor order; if actor1 and actor3 both threw, actor1's throwable is the one
        // rethrown and later threads are left unpurged.
        thread_actor1.join();
        if (thread_actor1.throwable() != null) {
            throw thread_actor1.throwable();
        }
        // Purging only after the throwable check keeps the thread's state intact if an exception
        // escapes.
        thread_actor1.purge();

        thread_actor2.join();
        if (thread_actor2.throwable() != null) {
            throw thread_actor2.throwable();
        }
        thread_actor2.purge();

        thread_actor3.join();
        if (thread_actor3.throwable() != null) {
            throw thread_actor3.throwable();
        }
        thread_actor3.purge();

        thread_actor4.join();
        if (thread_actor4.throwable() != null) {
            throw thread_actor4.throwable();
        }
        thread_actor4.purge();

        // Arbiter runs only after all four joins, so it sees every actor's writes.
        test.arbiter(result);
        // Records exactly one observation with weight 1 for the sanity run.
        counter.record(result, 1L);

    }


    /**
     * Runs actor1 across the first size instances and reports how many bytes were allocated around
     * the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of the two readings from AllocProfileSupport is the allocation
            // attributed to this actor's loop.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Only tests is read; results is kept for a uniform signature with the actor2 variant.
         */
        private void evbelix_check_actor1(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[i];
                t.actor1();
            }
        }

        /**
         * size is a primitive and is left as is; only the array references are released.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Like the actor1 resource thread, but pairs each instance with the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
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

        private void evbelix_check_actor2(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[i];
                LLL_Result r = results[i];
                // Index i links tests[i] with results[i], the pairing that runWith later
                // arbitrates.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Runs actor3 across the first size instances and reports the allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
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

        private void evbelix_check_actor3(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[i];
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
     * Runs actor4 across the first size instances and reports the allocation delta.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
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

        private void evbelix_check_actor4(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[i];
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
     * Simulates one pass over size fresh states so the config can judge cost; result[0]
     * accumulates bytes and result[1] accumulates nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to result rather than overwriting it, so repeated calls on the same array sum their
         * costs.
         */
        @Override
        public void runWith(int size, long[] result) {
            // Timing and allocation baselines are taken before the arrays are built, so allocating
            // the states counts toward the cost.
            long start = System.nanoTime();
            long startGC = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own instance and result; a size of 0 yields empty arrays and
            // threads that do no work.
            S1__S1_S1_L1__S2__S2_Test[] tests = new S1__S1_S1_L1__S2__S2_Test[size];
            LLL_Result[] results = new LLL_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1_S1_L1__S2__S2_Test t = new S1__S1_S1_L1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                tests[i] = t;
                results[i] = r;
            }

            // All four threads share the same arrays, so actors contend on each instance as they
            // do in the real run.
            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(tests,results, size);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(tests,results, size);
            LongThread thread_actor3 = new EvbelixThread_ResourceCheck_actor3(tests,results, size);
            LongThread thread_actor4 = new EvbelixThread_ResourceCheck_actor4(tests,results, size);

            // Starting all four before any join lets the actors overlap.
            thread_actor1.start();
            thread_actor2.start();
            thread_actor3.start();
            thread_actor4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the remaining joins still run.
            try {
                thread_actor1.join();
                result[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            try {
                thread_actor2.join();
                result[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            try {
                thread_actor3.join();
                result[0] += thread_actor3.result();
                thread_actor3.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            try {
                thread_actor4.join();
                result[0] += thread_actor4.result();
                thread_actor4.purge();
            } catch (InterruptedException e) {
                // Nothing
            }

            // Arbitration waits for every join so each result reflects all four actors.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }

            // Each state contributes one observation, so the counter holds size samples after this
            // loop.
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1L);
            }

            long finish = System.nanoTime();
            long finishGC = AllocProfileSupport.getAllocatedBytes();
            // Example: 1000 bytes from the threads plus an outer delta of 5000 adds 6000 to
            // result[0].
            result[0] += (finishGC - startGC);
            // Wall time spans allocation, the four threads, arbitration and recording.
            result[1] += (finish - start);
        }
    }

    /**
     * Passes an estimator bound to the sanity counter, so outcomes seen while sizing are also
     * recorded there.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Returns the started threads without joining them; callers collect each thread's counter
     * afterwards.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Allocate the state holders
        int totalStates = config.strideSize * config.strideCount;
        // Example: strideSize 100 and strideCount 5 give 500 states, indices 0 to 499.
        S1__S1_S1_L1__S2__S2_Test[] tests = new S1__S1_S1_L1__S2__S2_Test[totalStates];
        LLL_Result[] results = new LLL_Result[totalStates];

        // Every slot is filled up front so the workers never see a null instance or result.
        for (int c = 0; c < totalStates; c++) {
            tests[c] = new S1__S1_S1_L1__S2__S2_Test();
            results[c] = new LLL_Result();
        }

        // Reset the workerSync
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before threads start so the first WorkerSync, built with false, matches the
        // control flag.
        control.stopping = false;

        // Binding failures are swallowed, so the run proceeds unbound when affinity is not
        // available.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing
            }
        }

        // Four threads, matching the party count of 4 given to WorkerSync and the checkpoint step.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);

        // All four share the same arrays; the third argument is always null here.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        // Threads begin sweeping immediately and keep cycling passes until a WorkerSync with
        // stopping set reaches them.
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised right after startup;
        // interruption just ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing
            }
        }
        
        // Workers see this only through the next WorkerSync built from control.stopping, so at
        // least one more full pass runs after it is set.
        control.stopping = true;
        // The threads are still running when returned.
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the states for the given worker without resetting
     * them, used on the final pass.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> consumer, S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test, int strideSize, int threadIndex) {
        // The strideSize parameter receives totalStates from the workers, so the four quarters
        // cover the whole array.
        int start = threadIndex * strideSize / 4;
        // Integer division still tiles the range: for 10 states the quarters are 0-2, 2-5, 5-7 and
        // 7-10, each end equal to the next start.
        int end = (threadIndex + 1) * strideSize / 4;
        for (int strideStart = start; strideStart < end; strideStart++) {
            LLL_Result r = results[strideStart];
            tests[strideStart].arbiter(r);
            consumer.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final variant, but clears the state after recording so the next
     * pass starts fresh.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> consumer, S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test, int strideSize, int threadIndex) {
        int start = threadIndex * strideSize / 4;
        int end = (threadIndex + 1) * strideSize / 4;
        for (int strideStart = start; strideStart < end; strideStart++) {
            LLL_Result r = results[strideStart];
            S1__S1_S1_L1__S2__S2_Test t = tests[strideStart];
            t.arbiter(r);

            // x1 and x2 are reset only after arbiter has read them.
            t.x1 = null;
            t.x2 = null;

            consumer.record(r, 1L);

            // Result fields are cleared after record, so the recorded sample carries the values
            // arbiter produced.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;

        }
    }

    /**
     * A worker that repeatedly runs actor1 over every state, synchronizing with the other three
     * after each stride.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_S1_L1__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
             this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config here so it matches the array size allocated in internalRun.
            final int totalStates = (config.strideSize * config.strideCount);
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            // Index 0 of the affinity map belongs to actor1; actors 2, 3 and 4 use indices 1, 2
            // and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each iteration is one full pass over all strides; the loop exits only through the
            // stopping branch.
            while (true) {
                // Reading the volatile field once per pass means every stride and decision in this
                // pass uses the same WorkerSync.
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                // Example: totalStates 500 and strideSize 100 give strides starting at 0, 100,
                // 200, 300 and 400.
                for (int strideStart = 0; strideStart < totalStates; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    // Grows by 4, the number of workers, per stride, so after the k-th stride the
                    // value passed is 4k, identical across all four threads.
                    checkPoint += 4;
                    // Called between strides so that no worker moves to the next stride of the
                    // same instances before this call returns.
                    sync.awaitCheckpoint(checkPoint);
                }

                // Stopping is taken from the snapshot, so all four workers make the same choice
                // for this pass.
                if (sync.stopping) {
                    // Thread index 0 handles the first quarter; the states are left as they are
                    // because no further pass follows.
                    evbelix_ni_consume_final(counter, tests, results,  null, totalStates, 0);
                    return counter;
                }

                // Each worker arbitrates, records and resets only its own quarter, so the four do
                // not touch the same state.
                evbelix_consume_reinit(counter, tests, results, null, totalStates, 0);

                // The thread for which this returns true builds the next WorkerSync, copying the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    // Written before postUpdate so that workers leaving the final barrier read the
                    // replacement at the top of the next pass.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Final barrier:
                sync.postUpdate();
            }
        }
        /**
         * Applies actor1 to indices strideStart up to strideEnd exclusive.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1__S1_S1_L1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int strideIndex = strideStart; strideIndex < strideEnd; strideIndex++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[strideIndex];
                t.actor1();
            }
        }

        /**
         * Clears the shared arrays so this thread no longer keeps them alive.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, but with thread index 1 and actor2 writing into
     * results.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_S1_L1__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
             this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical control flow to actor1's loop; only the affinity slot, thread index and stride
         * body differ.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int totalStates = (config.strideSize * config.strideCount);
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 1 of the affinity map is reserved for this worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int strideStart = 0; strideStart < totalStates; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                if (sync.stopping) {
                    // Thread index 1 covers the second quarter, from totalStates/4 up to
                    // totalStates*2/4.
                    evbelix_ni_consume_final(counter, tests, results,  null, totalStates, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalStates, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Final barrier:
                sync.postUpdate();
            }
        }
        /**
         * Pairs each instance with its result by index and lets actor2 write into that result.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1_S1_L1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int strideIndex = strideStart; strideIndex < strideEnd; strideIndex++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[strideIndex];
                LLL_Result r = results[strideIndex];
                int ap = r.evbelix_trap;
                t.actor2(r);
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
     * Same pass structure as the other workers, with thread index 2 and actor3 as the stride body.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_S1_L1__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
             this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Thread index 2 is used in both consume calls, covering the third quarter of the states.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int totalStates = (config.strideSize * config.strideCount);
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int strideStart = 0; strideStart < totalStates; strideStart += strideSize) {
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results,  null, totalStates, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalStates, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Final barrier:
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1_S1_L1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int strideIndex = strideStart; strideIndex < strideEnd; strideIndex++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[strideIndex];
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
     * Same pass structure as the other workers, with thread index 3 and actor4 as the stride body.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_S1_L1__S2__S2_Test[] tests;
        LLL_Result[] results;
        S1__S1_S1_L1__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_S1_L1__S2__S2_Test[] tests, LLL_Result[] results, S1__S1_S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
             this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Thread index 3 covers the last quarter, whose end is exactly totalStates, so no trailing
         * state is skipped.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int totalStates = (config.strideSize * config.strideCount);
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int strideStart = 0; strideStart < totalStates; strideStart += strideSize) {
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results,  null, totalStates, 3);
                    return counter;
                }

                // Index 3 resets the tail quarter, so no states are left unreset between passes.
                evbelix_consume_reinit(counter, tests, results, null, totalStates, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Final barrier:
                sync.postUpdate();
            }
        }
        /**
         * Applies actor4 to indices strideStart up to strideEnd exclusive.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1_S1_L1__S2__S2_Test[] tests = this.tests;
            LLL_Result[] results = this.results;
            for (int strideIndex = strideStart; strideIndex < strideEnd; strideIndex++) {
                S1__S1_S1_L1__S2__S2_Test t = tests[strideIndex];
                t.actor4();
            }
        }

        /**
         * Releases the array references once the caller is done with the thread.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

}
