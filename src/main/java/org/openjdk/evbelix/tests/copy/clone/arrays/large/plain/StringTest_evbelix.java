/*
 * Runs a two-actor concurrency test over StringTest objects and tallies each ZII_Result outcome in
 * a Counter. The sanity phase first runs one instance through both actors on fresh threads. It
 * then hands a resource estimator to config.adjustStrideCount. The main phase preallocates
 * strideSize*strideCount test/result pairs and starts two CounterThreads that sweep them stride by
 * stride, meeting at WorkerSync checkpoints. After each round, each thread records and resets its
 * half of the results, and one thread publishes a fresh WorkerSync carrying control.stopping. The
 * main thread sleeps for config.time, raises control.stopping and returns the threads, whose
 * counters hold the tallies.
 */
package org.openjdk.evbelix.tests.copy.clone.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {

/**
 * Shared by both actor threads, which re-read it at the start of every round; whichever thread
 * wins tryStartUpdate replaces it, and volatile makes the new instance visible to the other actor.
 */
volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);




    }



    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        // The API check runs before the resource check, and both record into the same counter, so
        // the counter also holds results from the sanity runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test during the API check; purge drops all three references
     * so the objects can be collected once the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest owner;
        StringTest test;
        ZII_Result result;

        public EvbelixThread_APICheck_actor1(StringTest owner, StringTest test, ZII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Counterpart of the actor1 thread that hands the shared result to actor2, which is where
     * outcomes get written.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest owner;
        StringTest test;
        ZII_Result result;

        public EvbelixThread_APICheck_actor2(StringTest owner, StringTest test, ZII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Both actors race on one fresh test and result. Each thread is joined in turn and any
     * throwable it captured is rethrown, so if actor1 failed, actor2 is never joined and nothing
     * is recorded. On success the single result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest test = new StringTest();
        ZII_Result result = new ZII_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size tests and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] tests;
        ZII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] tests, ZII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            long endB = AllocProfileSupport.getAllocatedBytes();
            return (endB - startB);
        }

        private void evbelix_check_actor1(StringTest[] tests, ZII_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, except each test is paired with results[c] by index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] tests;
        ZII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] tests, ZII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            long endB = AllocProfileSupport.getAllocatedBytes();
            return (endB - startB);
        }

        private void evbelix_check_actor2(StringTest[] tests, ZII_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Lets config.adjustStrideCount probe the cost of a workload of a given size; every probed
     * result is also recorded into the wrapped counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;
        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res rather than overwriting it: res[0] gains the two actor threads' byte deltas
         * plus this thread's own delta over the whole call, and res[1] gains the elapsed
         * nanoseconds. The caller must therefore zero res before a fresh measurement.
         */
        public void runWith(int s, long[] res) {
            long startTime = System.nanoTime();
            long startB = AllocProfileSupport.getAllocatedBytes();

            StringTest[] tests = new StringTest[s];
            ZII_Result[] results = new ZII_Result[s];
            for (int c = 0; c < s; c++) {
                StringTest test = new StringTest();
                ZII_Result result = new ZII_Result();
                tests[c] = test;
                results[c] = result;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(tests, results, s);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(tests, results, s);
            actor1Thread.start();
            actor2Thread.start();
            // If a join is interrupted, that actor's bytes are not added and the thread is not
            // purged, but all results are still recorded below.
            try {
                actor1Thread.join();
                res[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // pass, stats will be speculative
            }
            try {
                actor2Thread.join();
                res[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // pass, stats will be speculative
            }
            for (ZII_Result result : results) {
                counter.record(result, 1);
            }
            long endTime = System.nanoTime();
            long endB = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endB - startB);
            res[1] += (endTime - startTime);
        }
    }


    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        ResourceEstimator res = new TestResourceEstimator(counter);
        config.adjustStrideCount(res);
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 4 give 400 pairs; each actor sweeps all 400 in
        // four strides, and at tally time thread 0 takes indices 0 to 199 and thread 1 takes 200
        // to 399.
        int maxCount = config.strideSize * config.strideCount;

        StringTest[] tests = new StringTest[maxCount];
        ZII_Result[] results = new ZII_Result[maxCount];
        for (int i = 0; i < maxCount; i++) {
            tests[i] = new StringTest();
            results[i] = new ZII_Result();
        }

        // The worker sync coordinates among the actors:
        // (1) waits for the actors to reach the safe point;
        // (2) substitutes a new WorkSync for iteration;
        // (3) releases actors from safe point when new iteration
        //    interval should start;
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // The control object controls harness behavior in rare corner cases,
        // for example when run times out.
        control.stopping = false;

        ArrayList<CounterThread<ZII_Result>> threads = new ArrayList<>();

        // Binds the harness thread itself; the actor threads bind to their own entries of
        // localAffinityMap when they start.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing we can do here, rely on OS scheduler to do the right thing.
            }
        }

        // No single shared test is passed; the actors work only through the arrays.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));

        for (CounterThread<ZII_Result> th : threads) {
            th.start();
        }

        // With time zero or below, stopping is raised at once, yet the actors still run at least
        // two full rounds. The first WorkerSync was built with stopping false, so the flag only
        // takes effect through the sync built after round one.
        if (config.time > 0) {
            try {
              TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Actors never read this flag directly; it reaches them only when the next WorkerSync is
        // built with control.stopping, so they stop after finishing the round that uses that sync.
        control.stopping = true;

        return threads;
    }

    /**
     * Records the last round's results for one half of the arrays without resetting them. Integer
     * division splits the range without gap or overlap: with maxCount 5, thread 0 gets indices 0
     * and 1 and thread 1 gets 2, 3 and 4.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] tests, ZII_Result[] results, StringTest test, int maxCount,
                                      int threadId) {
        int startIndex = (threadId + 0) * maxCount / 2;
        int endIndex   = (threadId + 1) * maxCount / 2;
        for (int index = startIndex; index < endIndex; index++) {
            ZII_Result result = results[index];
            StringTest otherTest = tests[index];


            counter.record(result, 1);
        }
    }

    /**
     * Uses the same halving as the final tally, but after recording it clears the test's copy
     * field and zeroes r1, r2 and r3, so the next round starts from default values. It is called
     * only after the round's last awaitCheckpoint and before postUpdate.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] tests, ZII_Result[] results, StringTest test, int maxCount, int threadId) {
        int startIndex = (threadId + 0) * maxCount / 2;
        int endIndex   = (threadId + 1) * maxCount / 2;
        for (int index = startIndex; index < endIndex; index++) {
            ZII_Result result = results[index];
            StringTest otherTest = tests[index];
            otherTest.copy = null;

            counter.record(result, 1);
            result.r1 = false;
            result.r2 = 0;
            result.r3 = 0;

        }
    }
/**
 * Inner class so that it reads the enclosing runner's workerSync, config and control; thread 0
 * tallies the lower half of the arrays.
 */
public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
    StringTest[] tests;
    ZII_Result[] results;
    StringTest test;

    public EvbelixThread_actor1(StringTest[] tests, ZII_Result[] results, StringTest test) {
        super("EvbelixThread_actor1");
        this.tests = tests;
        this.results = results;
        this.test = test;
    }

    @Override
    public Counter<ZII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<ZII_Result> evbelix_iteration_actor1() {
        int maxCount = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<ZII_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        WorkerSync sync = null;
        while (true) {
            // The sync is read once per round, so a replacement published mid-round is picked up
            // only at the next round.
            sync = workerSync;
            int checkpoint = 0;
            for (int base = 0; base < maxCount; base += stride) {
                evbelix_stride_actor1(base, base + stride);
                // The target grows by the actor count (2, matching the count given to WorkerSync)
                // per stride, so after stride k it is 2k; both actors must use the same sequence.
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
            // Stopping is only checked after the whole round, so the final round is never
            // reinitialized and is left for evbelix_ni_consume_final.
            if (sync.stopping) {
                break;
            }
            evbelix_consume_reinit(counter, tests, results, test, maxCount, 0);
            // Only the thread that wins tryStartUpdate builds the next sync, and it copies
            // control.stopping into it; both threads still call postUpdate on the old one.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        // The final round skipped the reset, so its outcomes are recorded here exactly once.
        evbelix_ni_consume_final(counter, tests, results, test, maxCount, 0);
        return counter;
    }

    /**
     * Runs actor1 on indices base up to max, exclusive; result objects are not touched by this
     * actor.
     */
    private void evbelix_stride_actor1(int base, int max) {
        StringTest[] tests = this.tests;
        ZII_Result[] results = this.results;
        for (int c = base; c < max; c++) {
            tests[c].actor1();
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
 * Mirror of the actor1 thread that writes outcomes via actor2, binds to localAffinityMap[1] and
 * tallies the upper half as thread 1.
 */
public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
    StringTest[] tests;
    ZII_Result[] results;
    StringTest test;

    public EvbelixThread_actor2(StringTest[] tests, ZII_Result[] results, StringTest test) {
        super("EvbelixThread_actor2");
        this.tests = tests;
        this.results = results;
        this.test = test;
    }

    @Override
    public Counter<ZII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<ZII_Result> evbelix_iteration_actor2() {
        int maxCount = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<ZII_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        WorkerSync sync = null;
        while (true) {
            sync = workerSync;
            int checkpoint = 0;
            for (int base = 0; base < maxCount; base += stride) {
                evbelix_stride_actor2(base, base + stride);
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
            // As with actor1, the stop check follows the full round, so the last round's results
            // are left for the final tally rather than reset.
            if (sync.stopping) {
                break;
            }
            evbelix_consume_reinit(counter, tests, results, test, maxCount, 1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        evbelix_ni_consume_final(counter, tests, results, test, maxCount, 1);
        return counter;
    }

    /**
     * Pairs each test with the result at the same index, so results[c] only ever receives outcomes
     * from tests[c].
     */
    private void evbelix_stride_actor2(int base, int max) {
        StringTest[] tests = this.tests;
        ZII_Result[] results = this.results;
        for (int c = base; c < max; c++) {
            StringTest test = tests[c];
            ZII_Result result = results[c];
            int key = result.evbelix_trap;
            test.actor2(result);
        }
    }
    /**
     * Drops the array and test references once the harness is done with this thread.
     */
    @Override
    public void purge() {
        this.tests = null;
        this.results = null;
        this.test = null;
    }
}
}
