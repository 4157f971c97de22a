/*
 * Runs a four-actor concurrency test over arrays of test instances and tallies every observed
 * III_Result in a Counter. sanityCheck comes first: it runs one instance on four fresh threads so
 * that actor exceptions surface, then hands a TestResourceEstimator to the config to size the
 * strides. internalRun allocates stride_count instances with matching result objects, starts four
 * CounterThreads that share both arrays, sleeps for config.time and then raises control.stopping.
 * Each worker runs its own actor over one stride at a time and meets the others at WorkerSync
 * checkpoints. After every round it judges and resets its quarter of the instances. One worker
 * then publishes a fresh WorkerSync carrying the current stopping flag, which is how the stop
 * request reaches the loop.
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

public final class S1__S1_S2_L2__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Each worker reads this field once at the start of a round, and one worker replaces it
     * between rounds. Volatile makes a replacement written by one worker visible to the others on
     * their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by an actor propagates
     * before any sizing trial runs.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on its own thread for the API check. purge drops the references so the
     * instance and result are no longer reachable from the finished thread object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test owner;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L2__S2__S2_Test owner, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner  = owner;
            this.test   = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    /**
     * Of the four actors, only actor2 receives the shared result object, so every write into
     * III_Result during the run comes from this thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test owner;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L2__S2__S2_Test owner, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner  = owner;
            this.test   = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test owner;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L2__S2__S2_Test owner, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner  = owner;
            this.test   = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test owner;
        S1__S1_S2_L2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_L2__S2__S2_Test owner, S1__S1_S2_L2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner  = owner;
            this.test   = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    /**
     * Starts all four threads before joining any of them, so the actors can overlap on the single
     * instance. Joins follow the order t1 to t4, so the first thread in that order that holds a
     * throwable decides which exception is rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_S2_L2__S2__S2_Test  test   = new S1__S1_S2_L2__S2__S2_Test();
        III_Result result = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, and join gives it a happens-before edge to every
        // actor's writes. The combined outcome is recorded once, with count 1.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference in AllocProfileSupport
     * readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests   = tests;
            this.results = results;
            this.size    = size;
        }

        @SuppressWarnings("UnusedAssignment")
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            // For example, a reading of 1000 before the loop and 1400 after it returns 400.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Like the other resource threads, but actor2 also receives results[c], the result paired with
     * the same instance index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests   = tests;
            this.results = results;
            this.size    = size;
        }

        @SuppressWarnings("UnusedAssignment")
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests   = tests;
            this.results = results;
            this.size    = size;
        }

        @SuppressWarnings("UnusedAssignment")
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests   = tests;
            this.results = results;
            this.size    = size;
        }

        @SuppressWarnings("UnusedAssignment")
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * One sizing trial: the threads argument is used as the number of instances, and each of the
     * four actor threads loops over all of them. sizes[0] accumulates allocated bytes and sizes[1]
     * accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int threads, long[] sizes) {
            // Both baselines are taken before the arrays are built, so the allocation and
            // construction below count toward sizes[0] and sizes[1].
            long time1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S2_L2__S2__S2_Test[] tests = new S1__S1_S2_L2__S2__S2_Test[threads];
            III_Result[] results = new III_Result[threads];
            // Each index gets its own instance and result, and all four actors touch tests[c] and
            // results[c] for the same c.
            for (int c = 0; c < threads; c++) {
                S1__S1_S2_L2__S2__S2_Test test = new S1__S1_S2_L2__S2__S2_Test();
                results[c] = new III_Result();
                tests[c] = test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, threads);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, threads);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, threads);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, threads);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join sits in its own try. An interrupted join skips that thread's allocation
            // figure and purge, but the remaining threads are still joined.
            try {
                t1.join();
                sizes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t2.join();
                sizes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t3.join();
                sizes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t4.join();
                sizes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            // Arbitration waits until every join has been attempted, and only then are the
            // outcomes fed into the counter shared with the API check.
            for (int c = 0; c < threads; c++) {
                tests[c].arbiter(results[c]);
            }

            for (int c = 0; c < threads; c++) {
                counter.record(results[c], 1);
            }

            long time2 = System.nanoTime();
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            // sizes[0] receives both the four worker figures and the delta seen here. For example,
            // workers reporting 400, 300, 200 and 100 plus a local delta of 5000 add 6000.
            sizes[0] += (mem2 - mem1);
            sizes[1] += (time2 - time1);
        }
    }

    /**
     * The estimator carries the counter, so any trial runs the config makes also contribute
     * recorded outcomes.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total instances per round. For example, strideSize 100 and strideCount 40 give 4000
        // instances, processed as 40 strides.
        int stride_count = config.strideSize * config.strideCount;

        S1__S1_S2_L2__S2__S2_Test[] tests = new S1__S1_S2_L2__S2__S2_Test[stride_count];
        III_Result[] results = new III_Result[stride_count];
        for (int c = 0; c < stride_count; c++) {
            tests[c] = new S1__S1_S2_L2__S2__S2_Test();
            results[c] = new III_Result();
        }

        // Created before the threads start, so each worker's first read of workerSync sees this
        // instance. The worker count 4 matches the four threads added below, and the first
        // argument is false here rather than control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because the replacement WorkerSync built between
        // rounds copies control.stopping. A leftover true would end the run after the first round.
        control.stopping = false;

        // A failed bind is ignored, and the workers still start without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not try to recover from failed binding.
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // List order matches the ids 0 to 3 that each worker uses for its affinity slot and for
        // its quarter of the instances.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<III_Result> th : threads) {
            th.start();
        }

        // With config.time at zero or below, stopping is raised at once. Workers still finish the
        // round they are in, since the stop flag is checked only after all strides of a round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Someone had interrupted us, should stop everything
            }
        }
        // This does not halt the workers directly. It is copied into the next WorkerSync built
        // between rounds, and a worker leaves its loop only after finishing a round whose snapshot
        // has stopping set.
        control.stopping = true;

        // The threads are returned while still running, and nothing here waits for them.
        return threads;
    }

    /**
     * Used on the last round only: each worker judges and records its quarter of the instances
     * (the same id / 4 split as evbelix_consume_reinit) but does not reset them, because no
     * further round will run.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test rs_test, int stride_count, int id) {
        // Multiplying before dividing makes the four ranges tile the array exactly. For
        // stride_count 10: id 0 gets [0,2), id 1 [2,5), id 2 [5,7) and id 3 [7,10).
        int begin = (stride_count * id / 4);
        int end   = (stride_count * (id + 1) / 4);
        for (int e = begin; e < end; e++) {
            III_Result result = results[e];
            tests[e].arbiter(result); counter.record(result, 1);
        }
    }

    /**
     * Judges and records each instance in this worker's quarter, then clears its state so the next
     * round starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test rs_test, int stride_count, int id) {
        int begin = (stride_count * id / 4);
        int end   = (stride_count * (id + 1) / 4);
        for (int e = begin; e < end; e++) {
            III_Result result = results[e];S1__S1_S2_L2__S2__S2_Test test = tests[e];
            test.arbiter(result); counter.record(result, 1);
            // The reset comes after counter.record. Zeroing first would make the counter record
            // the cleared values instead of the observed outcome.
            test.x1 = 0;
            test.x2 = 0;
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }
    }

    /**
     * An inner class, not static, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests   = tests;
            this.results = results;
            this.test    = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed from config, and it must equal the value internalRun used to size the
            // shared arrays, or the loop would run past their end.
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            // Slot 0 of the affinity map belongs to this worker, matching id 0.
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                // The snapshot keeps every checkpoint and the stopping check of one round on the
                // same object, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // With stride_size 100 and stride_count 4000, the strides are [0,100), [100,200)
                // and so on up to [3900,4000).
                for (int c = 0; c < stride_count; c += stride_size) {
                    int stride_start = c;
                    int stride_end   = c + stride_size;

                    evbelix_stride_actor1(stride_start, stride_end);
    
                    // Every worker adds 4, the worker count, after each stride, so all four pass
                    // the same targets 4, 8, 12 and so on. For 40 strides the last target is 160.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Read from this round's snapshot, so a stop raised in control.stopping is seen
                // one replacement later.
                if (sync.stopping) {
                    // The last round records its quarter without resetting it, and the worker then
                    // leaves with its counter.
                    evbelix_ni_consume_final(counter, tests, results, null, stride_count, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, stride_count, 0);

                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, sampling control.stopping at that moment. Every worker calls
                    // postUpdate afterwards.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }
        return counter;
    }

    /**
     * Runs actor1 on each instance in [stride_start, stride_end), reading the shared array through
     * a local copy of the field.
     */
    private void evbelix_stride_actor1(int stride_start, int stride_end) {
        S1__S1_S2_L2__S2__S2_Test[] tests   = this.tests;
        III_Result    [] results = this.results;
        for (int e = stride_start; e < stride_end; e++) {
            tests[e].actor1();
        }
    }

        /**
         * Drops the array references once the thread's counter has been produced.
         */
        @Override
        public void purge() {
            tests   = null;
            results = null;
            test    = null;
        }
    }

    /**
     * Same round and checkpoint loop as actor1, but with id 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests   = tests;
            this.results = results;
            this.test    = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<III_Result> evbelix_iteration_actor2() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < stride_count; c += stride_size) {
                    int stride_start = c;
                    int stride_end   = c + stride_size;

                    evbelix_stride_actor2(stride_start, stride_end);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On the stopping round this worker records indices from its id 1 quarter and
                // exits.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, stride_count, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, stride_count, 1);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }
        return counter;
    }

    /**
     * The only stride loop that passes results[e], so the result of each instance is filled in by
     * this thread alone.
     */
    private void evbelix_stride_actor2(int stride_start, int stride_end) {
        S1__S1_S2_L2__S2__S2_Test[] tests   = this.tests;
        III_Result    [] results = this.results;
        for (int e = stride_start; e < stride_end; e++) {
            S1__S1_S2_L2__S2__S2_Test  test   = tests[e];
            III_Result result = results[e];
            int trap = result.evbelix_trap;
            test.actor2(result);

        }
    }

        @Override
        public void purge() {
            tests   = null;
            results = null;
            test    = null;
        }
    }

    /**
     * Same loop as actor1, using id 2 for affinity and for the quarter it consumes.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests   = tests;
            this.results = results;
            this.test    = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<III_Result> evbelix_iteration_actor3() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < stride_count; c += stride_size) {
                    int stride_start = c;
                    int stride_end   = c + stride_size;

                    evbelix_stride_actor3(stride_start, stride_end);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, stride_count, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, stride_count, 2);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }
        return counter;
    }

    /**
     * Runs actor3 on each instance of the stride, with no access to the result array.
     */
    private void evbelix_stride_actor3(int stride_start, int stride_end) {
        S1__S1_S2_L2__S2__S2_Test[] tests   = this.tests;
        III_Result    [] results = this.results;
        for (int e = stride_start; e < stride_end; e++) {
            tests[e].actor3();
        }
    }

        @Override
        public void purge() {
            tests   = null;
            results = null;
            test    = null;
        }
    }

    /**
     * Same loop as actor1, using id 3. Its quarter ends exactly at stride_count.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_S2_L2__S2__S2_Test[] tests;
        III_Result[] results;
        S1__S1_S2_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_S2_L2__S2__S2_Test[] tests, III_Result[] results, S1__S1_S2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests   = tests;
            this.results = results;
            this.test    = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<III_Result> evbelix_iteration_actor4() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            // Slot 3 of the affinity map belongs to this worker, so localAffinityMap must have at
            // least four entries when localAffinity is set.
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[3]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < stride_count; c += stride_size) {
                    int stride_start = c;
                    int stride_end   = c + stride_size;

                    evbelix_stride_actor4(stride_start, stride_end);
    
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // With id 3 the range is [3 * stride_count / 4, stride_count), which covers
                    // whatever the other three quarters leave.
                    evbelix_ni_consume_final(counter, tests, results, null, stride_count, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, stride_count, 3);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }
        return counter;
    }

    /**
     * Runs actor4 on each instance of the stride, with no access to the result array.
     */
    private void evbelix_stride_actor4(int stride_start, int stride_end) {
        S1__S1_S2_L2__S2__S2_Test[] tests   = this.tests;
        III_Result    [] results = this.results;
        for (int e = stride_start; e < stride_end; e++) {
            tests[e].actor4();
        }
    }

        /**
         * Clears the references held by this worker after its run.
         */
        @Override
        public void purge() {
            tests   = null;
            results = null;
            test    = null;
        }
    }
}
