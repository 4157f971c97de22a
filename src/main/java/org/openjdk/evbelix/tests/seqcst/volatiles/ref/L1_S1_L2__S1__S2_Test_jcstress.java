/*
 * Drives L1_S1_L2__S1__S2_Test: its three actors run concurrently on many instances, and each
 * arbiter outcome is tallied in a counter. sanityCheck first runs every actor once on one
 * instance, each on its own thread, then passes the config a resource estimator that measures the
 * time and allocated bytes of trial runs. internalRun builds strideSize*strideCount test and
 * result pairs, starts three workers that share the workerSync field, sleeps for the configured
 * time and sets control.stopping. Each worker walks all instances in strides, meeting the others
 * at checkpoints, then judges and records its own third and resets it for the next round. A round
 * whose WorkerSync was built after the stop flag was set is the last: its third is recorded
 * without a reset and the worker returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Native test implementation: org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test
 */

public final class L1_S1_L2__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Replaced each round by whichever worker wins tryStartUpdate; being volatile, the new object
     * is visible to the other workers, which each read it once at the top of a round.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs every actor once on a single instance first, so API failures come out as thrown
     * exceptions, and then hands a resource estimator to the config; outcomes from both steps go
     * into the same counter.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the given instance; the sanity check passes null for outer, and purge
     * drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L2__S1__S2_Test outer;
        L1_S1_L2__S1__S2_Test test;
        LLLL_Result result;
        public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S2_Test outer, L1_S1_L2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            this.test.actor1(this.result);
        }

        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_L2__S1__S2_Test outer;
        L1_S1_L2__S1__S2_Test test;
        LLLL_Result result;
        public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S2_Test outer, L1_S1_L2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            this.test.actor2();
        }

        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_L2__S1__S2_Test outer;
        L1_S1_L2__S1__S2_Test test;
        LLLL_Result result;
        public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S2_Test outer, L1_S1_L2__S1__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            this.test.actor3();
        }

        public void purge() {
            this.outer = null;
            this.test = null;
            this.result = null;
        }
    }
    /**
     * Starts all three actors on one shared instance, joins them in order and rethrows the first
     * stored throwable it meets, so a failure in actor1 is reported even if actor2 also failed.
     * The arbiter runs only after every join, and then exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1_L2__S1__S2_Test test = new L1_S1_L2__S1__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        actor1.start(); actor2.start(); actor3.start();
        actor1.join(); if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join(); if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join(); if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        test.arbiter(result);
        counter.record(result, 1);
    }
    /**
     * Runs actor1 over all size instances and returns the bytes this thread allocated meanwhile,
     * as the difference of two getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor1(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1(results[c]);
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor2(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L2__S1__S2_Test[] tests;
        LLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return (AllocProfileSupport.getAllocatedBytes() - started);
        }
        private void evbelix_check_actor3(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }
    /**
     * Measures one trial over size instances: estimations[0] accumulates allocated bytes and
     * estimations[1] elapsed nanoseconds, both added to rather than overwritten, so repeated calls
     * sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        @SuppressWarnings({"unchecked", "MismatchedReadAndWriteOfArray"})
        public void runWith(int size, long[] estimations) {
            long started = System.nanoTime();
            long startedAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1_L2__S1__S2_Test[] tests = new L1_S1_L2__S1__S2_Test[size];
            LLLL_Result[] results = new LLLL_Result[size];
            // Each slot gets its own fresh pair, so the actors racing on slot c never share state
            // with any other slot.
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2_Test test = new L1_S1_L2__S1__S2_Test();
                LLLL_Result result = new LLLL_Result();
                results[c] = result; tests[c] = test;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            actor1.start(); actor2.start(); actor3.start();
            try {
                // If a join is interrupted, that actor's allocation is not added and its purge is
                // skipped; the run goes on with the next actor.
                actor1.join(); estimations[0] += actor1.result(); actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join(); estimations[0] += actor2.result(); actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join(); estimations[0] += actor3.result(); actor3.purge();
            } catch (InterruptedException e) {}
            // Arbiter and recording come after all three join attempts, so each result holds the
            // final field values.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1L);
            }
            long ended = System.nanoTime();
            long endedAlloc = AllocProfileSupport.getAllocatedBytes();
            // This delta covers the master thread's own allocations for the arrays and instances,
            // on top of the per-thread sums added above; the elapsed time spans allocation through
            // recording.
            estimations[0] += (endedAlloc - startedAlloc);
            estimations[1] += (ended - started);
        }
    }
    /**
     * The estimator keeps this counter, so outcomes of any trial runs the config makes through it
     * are recorded as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates all instances up front, starts the three workers, lets them run for config.time
     * milliseconds and then sets control.stopping; it returns the still running threads without
     * joining them.
     */
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {

        // Dynamic "tests" and "results" arrays below are blown to their maximum required size,
        // then partitioned logically into sequence of individual test instances. This allows reusing
        // both "tests" and "results" arrays naturally and efficiently.

        int totalActors = config.strideSize*config.strideCount;
        // For example, strideSize 4 and strideCount 3 give 12 test and result pairs, walked as
        // strides [0,4), [4,8) and [8,12).
        L1_S1_L2__S1__S2_Test[] tests = new L1_S1_L2__S1__S2_Test[totalActors];
        LLLL_Result[] results = new LLLL_Result[totalActors];
        for (int c = 0; c < totalActors; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test();
            LLLL_Result result = new LLLL_Result();
            tests[c] = test;
            results[c] = result;
        }

        // The first round's sync is built with stopping false, so every worker runs at least one
        // full round before it can see a stop; the count 3 matches the three workers started
        // below.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Bind to all CPUs on master thread if running locally
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Each worker class hard-codes its affinity slot and its consume slice, 0, 1 and 2.
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));

        for (CounterThread<LLLL_Result> f : list) {
            f.start();
        }

        // With time 0 or less the flag is set right after the start, yet the workers still finish
        // the round in progress and one more, since stopping reaches them only through the next
        // WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers read this flag only when building the next WorkerSync, not between strides.
        control.stopping = true;

        return list;
    }

    /**
     * Judges and records slice index of the instances without resetting them, as no round follows.
     * With totalActors 10 the slices are [0,3), [3,6) and [6,10); integer division keeps them
     * adjacent and covering every instance.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test test, int totalActors, int index) {
        int begin = index * totalActors / 3;
        int end   = (index + 1) * totalActors / 3;

        for (int c = begin; c < end; c++) {
            LLLL_Result result = results[c];
            tests[c].arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
     * Works like the final consume over the same slice, but also clears x1, x2 and the four result
     * fields, so the next round starts each instance from nulls as a freshly built one would. The
     * arbiter runs before the fields are cleared, and the result is recorded before its fields are
     * nulled.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test test, int totalActors, int index) {
        int begin = index * totalActors / 3;
        int end   = (index + 1) * totalActors / 3;

        for (int c = begin; c < end; c++) {
            LLLL_Result result = results[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1_L2__S1__S2_Test test_r = tests[c];
            test_r.arbiter(result);
            test_r.x1 = null;
            test_r.x2 = null;
            counter.record(result, 1L);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
        }
    }

    /**
     * Inner rather than static, so it reads the runner's config, control and workerSync; it runs
     * actor1 on every instance each round and returns the outcomes recorded for slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
         L1_S1_L2__S1__S2_Test[] tests;
         LLLL_Result[] results;
         L1_S1_L2__S1__S2_Test test;
        public EvbelixThread_actor1(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Computed from config the same way internalRun sized the arrays, so the strides end
            // exactly at the array length.
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // Local to this thread, passed only to its own consume calls and finally returned as
            // the thread's result.
            Counter<LLLL_Result> counter = new Counter<>();

            // Bind to affinity
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that every checkpoint and the stopping test of this round
                // use the same object, even after another worker installs a replacement.
                WorkerSync sync = workerSync;
                int strideTaken = 0;
                int check = 0;
                // Checkpoints go 3, 6, 9 and onward, one step of 3 per stride, matching the three
                // parties of the WorkerSync; with strideCount 3 the last call is
                // awaitCheckpoint(9).
                while (strideTaken < totalActors) {
                    evbelix_stride_actor1(strideTaken, strideTaken + strideSize);
                    strideTaken += strideSize;
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                // Consuming follows the round's last awaitCheckpoint call, and each worker touches
                // only its own third of the instances.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalActors, 0);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalActors, 0);

                // Only the thread that wins tryStartUpdate installs the next WorkerSync, copying
                // the current control.stopping into it; every thread then calls postUpdate on the
                // old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on instances start to end-1, writing r1 and r2 of the matching result; this
         * is the only worker whose actor takes a result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1_L2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                L1_S1_L2__S1__S2_Test test = tests[c];
                LLLL_Result result = results[c];
                int trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        /**
         * Nulls the array and instance references once the thread is done with them.
         */
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, using affinity slot 1 and consume slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
         L1_S1_L2__S1__S2_Test[] tests;
         LLLL_Result[] results;
         L1_S1_L2__S1__S2_Test test;
        public EvbelixThread_actor2(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // Bind to affinity
            if (config.localAffinity) {
                // Slot 1 of the affinity map, distinct from the slots 0 and 2 that the other
                // workers use.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int strideTaken = 0;
                int check = 0;
                while (strideTaken < totalActors) {
                    evbelix_stride_actor2(strideTaken, strideTaken + strideSize);
                    strideTaken += strideSize;
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Slice 1 is the middle third: with totalActors 12, instances 4 to 7.
                    evbelix_ni_consume_final(counter, tests, results, null, totalActors, 1);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalActors, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor2 takes no result; it only stores "1" to x1 of each instance in the range.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1_L2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                tests[c].actor2();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, using affinity slot 2 and consume slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
         L1_S1_L2__S1__S2_Test[] tests;
         LLLL_Result[] results;
         L1_S1_L2__S1__S2_Test test;
        public EvbelixThread_actor3(L1_S1_L2__S1__S2_Test[] tests, LLLL_Result[] results, L1_S1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalActors = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // Bind to affinity
            if (config.localAffinity) {
                // Slot 2 of the affinity map, so the map must hold at least three entries when
                // local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int strideTaken = 0;
                int check = 0;
                while (strideTaken < totalActors) {
                    evbelix_stride_actor3(strideTaken, strideTaken + strideSize);
                    strideTaken += strideSize;
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Slice 2 ends at totalActors itself, so any remainder left by dividing by 3
                    // lands here.
                    evbelix_ni_consume_final(counter, tests, results, null, totalActors, 2);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalActors, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor3 only stores "3" to x2 of each instance in the range.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1_L2__S1__S2_Test[] tests = this.tests;
            LLLL_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                tests[c].actor3();
            }
        }

        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }
}
