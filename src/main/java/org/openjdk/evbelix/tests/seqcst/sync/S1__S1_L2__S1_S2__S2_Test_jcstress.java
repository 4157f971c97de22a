/*
 * Runs a four-actor concurrency test that calls actor1 to actor4 on shared
 * S1__S1_L2__S1_S2__S2_Test objects, then has arbiter fill each III_Result and tallies the results
 * in Counters. sanityCheck first runs all four actors once on a single object, then hands a
 * resource estimator to the config so it can tune the stride count. internalRun builds testSize =
 * strideSize * strideCount object/result pairs and starts four worker threads. It lets them run
 * for config.time milliseconds and then raises control.stopping. Each worker runs its actor in
 * stride-sized blocks and meets the others at WorkerSync checkpoints. After every pass it
 * arbitrates, records and resets its own quarter of the arrays, and one worker swaps in a fresh
 * WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Runner specialised to III_Result, so every outcome the arbiter produces is a three-int result
 * counted by value.
 */
public final class S1__S1_L2__S1_S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by the four workers: each reads it at the start of a pass, and only the worker whose
     * tryStartUpdate succeeds replaces it, so the field is volatile for the new instance to be
     * seen by all.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, so a failure thrown by any actor or by the
     * arbiter on a single object surfaces before the stride count is tuned.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; t is always passed as null, and only s is used, since
     * actor1 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;

        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();

        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the test object and result
            // can be collected.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Only the actor2 wrapper passes r to its actor, because actor2 is the actor that writes into
     * the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;

        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);

        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;

        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();

        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;

        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();

        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs all four actors exactly once, concurrently, on one test object and one result, then
     * arbitrates and records that single outcome in the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
        III_Result r = new III_Result();

        // The first constructor argument is unused by these threads, so null is passed.
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();


        // Joins in actor order and rethrows the first stored throwable found, so a failure in
        // actor1 hides any failure in later actors, and threads after the failing one are left
        // unpurged.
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

        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();

        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        actor4Thread.purge();


        // The arbiter runs only after all four joins, so it sees every actor's writes through the
        // happens-before edge that Thread.join gives.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-probe thread whose long result is the number of bytes allocated while its actor ran
     * over every object, measured as the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Walks indices 0 to size-1, calling actor1 on each object; rs is passed in but not read
         * here.
         */
        private void evbelix_check_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[c];
                s.actor1();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Pairs object c with result c, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.actor2(r);
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same probe shape as actor1: calls actor3 on each object and ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[c];
                s.actor3();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same probe shape for actor4, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[c];
                s.actor4();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets the config try a candidate array size and learn its cost; each call adds into resources
     * rather than overwriting, so the caller can total several trials.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] collects bytes: each thread's own allocation delta, plus the whole run's
         * delta from start to end. resources[1] collects elapsed nanoseconds for the whole run,
         * including setup, arbitration and recording. For example, with size 2 the four threads
         * each add their delta, then one total delta and one duration are added.
         */
        @Override
        public void runWith(int size, long[] resources) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Fresh objects and results are built for each trial, so state never carries over
            // between estimator calls.
            S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If join is interrupted, that actor's allocation is not added and its purge is
            // skipped, but the run goes on to the next actor.
            try {
                actor1.join();
                resources[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                resources[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                resources[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                resources[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration runs for all indices before any recording, and only after every actor
            // thread has been joined or given up on.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // This whole-run delta includes the arrays and objects allocated above, so it overlaps
            // with the per-thread figures already added.
            resources[0] += (endAlloc - startAlloc);
            resources[1] += (endTime - startTime);
        }
    }

    /**
     * adjustStrideCount drives the estimator; how many sizes it tries and what it keeps is decided
     * inside the config.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the arrays and a first WorkerSync, starts the four workers, waits out the run time,
     * and returns the started threads while they are still finishing their last pass.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 3 and strideCount 2 give 6 object/result pairs, shared by all
        // four workers.
        final int testSize = config.strideSize * config.strideCount;
        S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[testSize];
        III_Result[] rs = new III_Result[testSize];

        for (int c = 0; c < testSize; c++) {
            S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Passed to every worker and to the consume methods, but those methods only use ss and rs.
        S1__S1_L2__S1_S2__S2_Test s = null;

        // Starts with stopping false and four parties, so every worker loops until a later
        // WorkerSync is built after control.stopping turns true.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a flag left set by an earlier run cannot end this one
        // at once.
        control.stopping = false;

        // Binding failures are ignored, so the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // could not bind
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));

        // Workers start in actor order, but none runs ahead of the others past a checkpoint.
        for (CounterThread t : threads) {
            t.start();
        }

        // With time 0 or less there is no wait, and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not read this flag directly; it is copied into the next WorkerSync one of
        // them creates, so they stop at the end of the pass after that swap.
        control.stopping = true;

        return threads;
    }

    /**
     * Final consume: arbitrates and records one actor's quarter of the indices without resetting
     * anything, since no further pass will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s, int testSize, int actorId) {
        // Integer division splits the range into four adjacent slices that cover every index
        // exactly once. For testSize 10 the slices are [0,2), [2,5), [5,7) and [7,10).
        int startI = (actorId + 0)*testSize/4;
        int endI   = (actorId + 1)*testSize/4;
        for (int c = startI; c < endI; c++) {
            III_Result r = rs[c];
            S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
            s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consume: same quarter split as the final consume, but each object and result is
     * zeroed after use so the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s, int testSize, int actorId) {
        int startI = (actorId + 0)*testSize/4;
        int endI   = (actorId + 1)*testSize/4;
        for (int c = startI; c < endI; c++) {
            III_Result r = rs[c];
            S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
            s0.arbiter(r);
            // The reset comes after the arbiter has read x1 and x2, and it must cover every field
            // the actors write, or the next pass would start from leftover values.
            s0.x1 = 0;
            s0.x2 = 0;
            counter.record(r, 1);
            // The result is cleared only after counter.record, so the recorded value is the
            // arbitrated one.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and owning consume slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S1_S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        /**
         * Returns this worker's own Counter; the four counters are separate and are not merged
         * here.
         */
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1()
        {
            // testSize is a whole multiple of stride, so the stride loop below never runs past the
            // end of the arrays.
            final int testSize = config.strideSize * config.strideCount;
            final int stride  = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            main:
            for (;;) {
                // Reads the volatile field once per pass, so the pass uses a single WorkerSync
                // even if another worker replaces the field meanwhile.
                WorkerSync ws = workerSync;
                int checks = 0;

                // For testSize 6 and stride 3 this runs strides [0,3) and [3,6), waiting at
                // checkpoints 4 and 8.
                for (int c = 0; c < testSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Grows by the four parties after each stride, so the k-th stride waits on
                    // checkpoint 4k of this pass.
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }

                // The stop decision comes from this pass's WorkerSync, so all four workers see the
                // same value and leave on the same pass.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 0);
                    break main;
                } else {
                    // Consumption starts only after the last awaitCheckpoint of the pass has
                    // returned, and each worker touches only its own slice.
                    evbelix_consume_reinit(counter, ss, rs, s, testSize, 0);
                    // Only the worker that wins tryStartUpdate builds the next WorkerSync,
                    // carrying whatever control.stopping holds at that moment.
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, winner or not, before it starts the next pass with
                    // the new workerSync.
                    ws.postUpdate();
                }
            }
            return counter;
        }
        /**
         * Parameters s and e are the stride bounds and shadow the field s. The arrays are copied
         * to locals before the loop.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
                s0.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor2, bound to affinity slot 1 and owning consume slice 1; it is the only
     * worker that hands a result to its actor.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S1_S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2()
        {
            final int testSize = config.strideSize * config.strideCount;
            final int stride  = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            main:
            for (;;) {
                WorkerSync ws = workerSync;
                int checks = 0;

                for (int c = 0; c < testSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 1);
                    break main;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, testSize, 1);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }
        /**
         * Runs actor2 on each index in [s, e), writing into the result at the same index.
         */
        private void evbelix_stride_actor2(int s, int e) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
                III_Result r = rs[c];
                // read the result's trap field before the actor call
                int v = r.evbelix_trap;
                s0.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor3, bound to affinity slot 2 and owning consume slice 2; it follows the same
     * pass loop as actor1.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S1_S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3()
        {
            final int testSize = config.strideSize * config.strideCount;
            final int stride  = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            main:
            for (;;) {
                WorkerSync ws = workerSync;
                int checks = 0;

                for (int c = 0; c < testSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 2);
                    break main;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, testSize, 2);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }
        private void evbelix_stride_actor3(int s, int e) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
                s0.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor4, bound to affinity slot 3 and owning the last consume slice, which ends at
     * testSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S1_S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4()
        {
            final int testSize = config.strideSize * config.strideCount;
            final int stride  = config.strideSize;
            final Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            main:
            for (;;) {
                WorkerSync ws = workerSync;
                int checks = 0;

                for (int c = 0; c < testSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checks += 4;
                    ws.awaitCheckpoint(checks);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 3);
                    break main;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, testSize, 3);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
            return counter;
        }
        /**
         * Calls actor4 on each object in [s, e); the result array is not read.
         */
        private void evbelix_stride_actor4(int s, int e) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                S1__S1_L2__S1_S2__S2_Test s0 = ss[c];
                s0.actor4();
            }
        }

        /**
         * Clears this worker's array references; the Counter it returned is not touched.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
