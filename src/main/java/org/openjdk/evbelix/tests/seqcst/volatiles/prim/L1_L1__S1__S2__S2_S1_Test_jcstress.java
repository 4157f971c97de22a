/*
 * Drives four concurrent actors over arrays of L1_L1__S1__S2__S2_S1_Test instances and counts the
 * IIII_Result outcomes that each arbiter call produces. sanityCheck runs first: an API pass runs
 * all four actors once on a single instance, then a resource pass hands a TestResourceEstimator to
 * config.adjustStrideCount so it can time and size trial runs. internalRun then allocates
 * strideSize * strideCount test/result pairs, starts one CounterThread per actor, sleeps for
 * config.time milliseconds and raises control.stopping. Each worker walks the arrays stride by
 * stride and meets the others at the shared volatile workerSync after every stride. At the end of
 * each round, each worker arbitrates and records its own quarter of the pairs into its own
 * Counter.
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

public final class L1_L1__S1__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round barrier for the four workers. It is volatile because one worker replaces it at
     * the end of a round while the others read it at the start of the next. Each worker copies it
     * into a local once per round, so the checkpoints and the stopping test in that round all use
     * the same instance.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API pass before the resource pass, so a throwable from any actor surfaces before
     * any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared test, passing the shared result; actor1 is the only actor
     * that receives the result object. evbelix_sanityCheck_API passes null for owner.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test owner;
        L1_L1__S1__S2__S2_S1_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S1_Test owner, L1_L1__S1__S2__S2_S1_Test test, IIII_Result result) {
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
         * Drops the references once the thread has been joined, so the test and result are no
         * longer held through this thread.
         */
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test owner;
        L1_L1__S1__S2__S2_S1_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S1_Test owner, L1_L1__S1__S2__S2_S1_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor2 check thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test owner;
        L1_L1__S1__S2__S2_S1_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S1_Test owner, L1_L1__S1__S2__S2_S1_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor2 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test owner;
        L1_L1__S1__S2__S2_S1_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S1_Test owner, L1_L1__S1__S2__S2_S1_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Single-instance API pass. All four actors start before any join, so they may overlap on the
     * one test object. The joins go in actor order and the first stored throwable found is
     * rethrown, so a failure in actor3 is reported only after actor1 and actor2 have joined
     * cleanly.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S1_Test test = new L1_L1__S1__S2__S2_S1_Test();
        IIII_Result result = new IIII_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);

        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();

        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();

        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();

        actor3Thread.join();
        if (actor3Thread.throwable() != null) throw actor3Thread.throwable();
        actor3Thread.purge();

        actor4Thread.join();
        if (actor4Thread.throwable() != null) throw actor4Thread.throwable();
        actor4Thread.purge();

        // arbiter runs only after every join has returned, so it sees the final state left by all
        // four actors; the one outcome is then recorded with weight 1.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Resource-pass worker for actor1. It runs actor1 over the first size pairs and returns how
     * many bytes AllocProfileSupport reported as allocated between the readings taken before and
     * after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            // Difference of the two readings; for example, 4096 before and 6144 after gives 2048.
            return AllocProfileSupport.getAllocatedBytes() - startGC;
        }

        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Resource-pass worker for actor2, with the same allocation measurement as the actor1 worker;
     * actor2 is called without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startGC;
        }

        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Resource-pass worker for actor3, shaped like the actor2 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startGC;
        }

        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Resource-pass worker for actor4, shaped like the actor2 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startGC;
        }

        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try a given number of pairs and learn what it costs. Each
     * runWith call adds allocated bytes into res[0] and elapsed nanoseconds into res[1], on top of
     * whatever the caller already stored there. The outcomes of these trial runs are also recorded
     * into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation are sampled before the arrays are built, so the totals include
            // allocating the size test/result pairs.
            long startTime = System.nanoTime();
            long startGC = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1__S2__S2_S1_Test[] tests = new L1_L1__S1__S2__S2_S1_Test[size];
            IIII_Result[] results = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S1_Test t = new L1_L1__S1__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();
                tests[i] = t;
                results[i] = r;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

            // All four threads start before any join, so the actors run concurrently over the same
            // pairs.
            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();

            // If a join is interrupted, that thread's byte count is not added and its arrays are
            // not purged; the remaining joins still proceed.
            try {
                actor1Thread.join();
                // res[0] receives each worker's own allocation delta here, in addition to the
                // whole-run delta added at the end.
                res[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // pass
            }

            try {
                actor2Thread.join();
                res[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // pass
            }

            try {
                actor3Thread.join();
                res[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException e) {
                // pass
            }

            try {
                actor4Thread.join();
                res[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // arbiter runs for every index 0 to size-1, and only after all joins. Each result is
            // then recorded with weight 1, so a size of 3 adds three records to the counter.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1L);
            }

            long endTime = System.nanoTime();
            long endGC = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endGC - startGC);
            res[1] += (endTime - startTime);
        }
    }
    /**
     * The estimator wraps the sanity counter, so outcomes from the sizing runs are added to the
     * one from the API pass.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays, starts the workers and returns them while they are still running.
     * The only thing it does after the sleep is set the stop flag.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 pairs, which each worker covers
        // in 5 strides per round.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S1_Test[] tests = new L1_L1__S1__S2__S2_S1_Test[size];
        IIII_Result[] results = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L1__S1__S2__S2_S1_Test t = new L1_L1__S1__S2__S2_S1_Test();
            IIII_Result r = new IIII_Result();
            tests[c] = t;
            results[c] = r;
        }

        // Created before any thread starts, so every worker reads a non-null barrier in its first
        // round. The 4 is the number of workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, because each replacement WorkerSync is built from
        // control.stopping.
        control.stopping = false;

        // A binding failure on this thread is ignored. Each worker binds itself separately to its
        // own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore...
            }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // One thread per actor, all sharing the same arrays; the third argument is null for every
        // thread.
        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        list.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // With a time of 0 or less, the flag is raised at once. Workers see the stop only through
        // workerSync, whose replacement is built from control.stopping at the end of each round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore...
            }
        }

        control.stopping = true;
        return list;
    }

    /**
     * Final-round consumer. The worker whose index actor is 0 to 3 arbitrates and records its
     * quarter of the pairs without resetting them. The bounds use integer division of actor * size
     * by 4, so a size of 10 gives the slices 0-2, 2-5, 5-7 and 7-10. Adjacent slices share a
     * bound, so together they cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test not_test, int size, int actor) {
        int strideFrom = actor * size / 4;
        int strideTo = (actor + 1) * size / 4;
        for (int i = strideFrom; i < strideTo; i++) {
            IIII_Result r = results[i];
            tests[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Mid-run consumer over the same quarter as evbelix_ni_consume_final. After arbitrating and
     * recording, it zeroes the test's x1 and x2 and the result's r1 to r4, so the next round
     * starts from zeros. arbiter runs before x1 and x2 are cleared, and record is called before r1
     * to r4 are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test not_test, int size, int actor) {
        int strideFrom = actor * size / 4;
        int strideTo = (actor + 1) * size / 4;
        for (int i = strideFrom; i < strideTo; i++) {
            IIII_Result r = results[i];
            L1_L1__S1__S2__S2_S1_Test t = tests[i];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, and the only worker that passes a result to its actor. As an inner class
     * it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // totalSize is strideSize times strideCount, so the strides tile it exactly: for 100
            // and 5 they start at 0, 100, 200, 300 and 400.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            // Binds to entry 0 of localAffinityMap; the workers for actor2 to actor4 use entries 1
            // to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once, so the whole round uses one barrier even after another worker
                // publishes a replacement.
                WorkerSync sync = workerSync;
                int expectedCount = 0;
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // expectedCount rises by 4 per stride, so the checkpoints wait on 4, 8, 12 and
                    // so on: one step of 4 for each stride across the four workers.
                    expectedCount += 4;
                    sync.awaitCheckpoint(expectedCount);
                }

                // The stop is checked only after a full round, so every stride has been passed by
                // all the checkpoints before any results are consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 0);
                    break;
                } else {
                    // Consumes and resets the quarter for actor index 0, while the other workers
                    // handle their own quarters.
                    evbelix_consume_reinit(counter, tests, results, null, totalSize, 0);
                    // The worker for which tryStartUpdate returns true builds the next barrier
                    // from control.stopping. Every worker then calls postUpdate on the old barrier
                    // before it reads workerSync again at the top of the loop.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor1 on each pair in the half-open range from..to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S2__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S1_Test not_test = tests[c];
                IIII_Result not_res = results[c];
                // touch the result's trap field before running the actor
                int not_trap = not_res.evbelix_trap;
                not_test.actor1(not_res);
            }
        }

        /**
         * The stride loop reads these fields, so purge belongs after the thread has finished
         * running.
         */
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2. It uses the same round, checkpoint and consume logic as the actor1 worker
     * with actor index 1, but its actor takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 1 of localAffinityMap is this worker's core.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int expectedCount = 0;
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    expectedCount += 4;
                    sync.awaitCheckpoint(expectedCount);
                }

                if (sync.stopping) {
                    // Index 1 selects the second quarter of the pairs, for example 2 to 5 when
                    // totalSize is 10.
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, totalSize, 1);
                    // Only the worker for which tryStartUpdate succeeds replaces workerSync. This
                    // worker still calls postUpdate either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor2 on each pair in from..to. results is read into a local but is not passed to
         * actor2.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S2__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S1_Test not_test = tests[c];
                not_test.actor2();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3, with actor index 2 for its affinity entry and its consume slice.
     * Otherwise it matches the actor2 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int expectedCount = 0;
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    evbelix_stride_actor3(stride, stride + strideSize);
                    expectedCount += 4;
                    sync.awaitCheckpoint(expectedCount);
                }

                if (sync.stopping) {
                    // Index 2 selects the third quarter, for example 5 to 7 when totalSize is 10.
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor3 on each pair in from..to, without a result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S2__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S1_Test not_test = tests[c];
                not_test.actor3();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4, with actor index 3 for its affinity entry and its consume slice.
     * Otherwise it matches the actor2 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S1_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S1_Test[] tests, IIII_Result[] results, L1_L1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int expectedCount = 0;
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    evbelix_stride_actor4(stride, stride + strideSize);
                    expectedCount += 4;
                    sync.awaitCheckpoint(expectedCount);
                }

                if (sync.stopping) {
                    // Index 3 takes the last quarter up to totalSize itself, for example 7 to 10
                    // when totalSize is 10.
                    evbelix_ni_consume_final(counter, tests, results, null, totalSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, totalSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor4 on each pair in from..to, without a result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S2__S2_S1_Test[] tests = this.tests;
            IIII_Result[] results = this.results;
            for (int c = from; c < to; c++) {
                L1_L1__S1__S2__S2_S1_Test not_test = tests[c];
                not_test.actor4();
            }
        }

        /**
         * Clears the array references; as with the other workers, this belongs after the run loop
         * has returned.
         */
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

}
