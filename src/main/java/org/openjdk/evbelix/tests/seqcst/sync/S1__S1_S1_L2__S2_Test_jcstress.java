/*
 * Runs a three-thread concurrency test over arrays of shared test objects and result holders, and
 * counts how often each result appears. A sanity phase first runs the actors once on a single
 * instance, then passes a resource estimator to the config, which runs timed trials. internalRun
 * builds the arrays, starts one worker per actor, sleeps for the configured time and then raises
 * the stop flag. Each worker runs its actor over every stride and meets the others at checkpoints
 * of the shared WorkerSync. Between rounds, each worker judges and resets its own third of the
 * arrays.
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
 * Generated from:
 * org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S1_L2__S2_Test
 */
public final class S1__S1_S1_L2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. It is volatile so that a
     * worker reading it at the top of its next round sees the new object rather than the finished
     * one.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> results) throws Throwable {
        // The API check runs first, so a failing actor is thrown here before the estimator runs
        // the larger trials.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Thread for the single-shot API check; purge drops its references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_L2__S2_Test t; S1__S1_S1_L2__S2_Test s; III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L2__S2_Test t, S1__S1_S1_L2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Only this wrapper hands the result holder to its actor, because actor2 is the only actor
     * that takes one.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_L2__S2_Test t; S1__S1_S1_L2__S2_Test s; III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L2__S2_Test t, S1__S1_S1_L2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_L2__S2_Test t; S1__S1_S1_L2__S2_Test s; III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L2__S2_Test t, S1__S1_S1_L2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once on a fresh instance, each in its own thread. The threads are joined in
     * actor order, and the first recorded throwable found is rethrown, so a later actor's error is
     * seen only if the earlier ones finished cleanly. The arbiter runs only after all three joins,
     * so it reads the final state, and the call records exactly one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_S1_L2__S2_Test s = new S1__S1_S1_L2__S2_Test();
        III_Result r = new III_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();

        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every instance in the trial arrays and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Like the actor1 check, but passes each instance the result holder at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Used by config.adjustStrideCount. Each runWith call performs one full trial of the given
     * size and records every outcome into the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to both slots rather than assigning them, so repeated calls with the same array sum
         * their costs. outl[0] gets the three per-actor readings plus the reading across this
         * whole method, and outl[1] gets the elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] outl) {
            long time = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();

            // The instances are created before the threads start, so their allocation falls inside
            // the outer measurement but outside the per-actor ones.
            S1__S1_S1_L2__S2_Test[] ss = new S1__S1_S1_L2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_S1_L2__S2_Test s = new S1__S1_S1_L2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            actor1.start();

            actor2.start();

            actor3.start();

            // If a join is interrupted, that thread's result is not added and the thread is not
            // purged, so its bytes are left out of outl[0].
            try {
                actor1.join();
                outl[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}

            try {
                actor2.join();
                outl[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}

            try {
                actor3.join();
                outl[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}

            // The arbiter runs only after the joins, so it judges each instance's final state
            // before that instance's outcome is counted.
            for (int c = 0; c < size; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < size; c++) {
                III_Result r = rs[c];
                counter.record(r, 1);
            }

            // The time covers allocation, the threaded run, judging and recording. For example, a
            // trial taking 2 ms adds 2000000 to outl[1].
            time = (System.nanoTime() - time);
            long after = AllocProfileSupport.getAllocatedBytes();
            outl[0] += (after - before);
            outl[1] += time;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total number of slots across all strides. With strideSize 50 and strideCount 4 this is
        // 200 instances, run as four strides of 50.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1_L2__S2_Test[] ss = new S1__S1_S1_L2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_S1_L2__S2_Test();
            rs[c] = new III_Result();
        }

        // Built with stopping false and a count of 3, matching the three workers. It must exist
        // before the threads start, because each worker reads the field at the top of its loop.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared here and set after the sleep. Each replacement WorkerSync copies this value, and
        // that copy is how the stop request reaches the workers.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Never mind
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // A zero or negative time skips the sleep, so stopping is raised almost at once and the
        // workers stop after the first round whose replacement copies the raised flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Be graceful.
            }
        }
        control.stopping = true;
        // The threads are returned while still running. Each one ends after it reaches a
        // WorkerSync whose stopping flag was copied from control.stopping after this assignment.
        return threads;
    }

    /**
     * Uses the same chunking as evbelix_consume_reinit but resets nothing, because no round
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs,
                                                  S1__S1_S1_L2__S2_Test s, int size, int tid) {
        // Splits the arrays into three nearly equal ranges by thread id. For size 10 the ranges
        // are 0 to 3, 3 to 6 and 6 to 10. The last range ends at size, so every slot is judged by
        // exactly one worker.
        int chunk = size * tid / 3;
        int chunkEnd = size * (tid + 1) / 3;
        for (int c = chunk; c < chunkEnd; c++) {
            III_Result r = rs[c];
            S1__S1_S1_L2__S2_Test s0 = ss[c];
            s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Judges and records each result in this worker's range. It then zeroes both the state fields
     * and the result fields, so the next round starts from the initial values. r is cleared only
     * after it has been passed to record.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs,
                                                S1__S1_S1_L2__S2_Test s, int size, int tid) {
        int chunk = size * tid / 3;
        int chunkEnd = size * (tid + 1) / 3;
        for (int c = chunk; c < chunkEnd; c++) {
            III_Result r = rs[c];
            S1__S1_S1_L2__S2_Test s0 = ss[c];
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner class rather than a static one, so it can read the runner's config, workerSync and
     * control directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; S1__S1_S1_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over the whole array stride by stride and waits at a checkpoint
         * after each stride. The checkpoint grows by 3, one per worker, so four strides give 3, 6,
         * 9 and 12. After a round, the worker stops if that round's WorkerSync was created with
         * stopping set. Otherwise it judges and resets its third of the arrays, installs a fresh
         * WorkerSync carrying the current stop flag if its tryStartUpdate succeeds, and calls
         * postUpdate on the old one.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int sizeStep = config.strideSize;
            Counter counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every stride of the round uses the same object even if
                // another worker replaces the field in the meantime.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += sizeStep) {
                    int from = c;
                    // Because size is strideSize times strideCount, to never passes size.
                    int to = c + sizeStep;
                    evbelix_stride_actor1(from, to);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The check comes after the full pass, so the final round's results are left for
                // evbelix_ni_consume_final, which judges them without resetting.
                if (sync.stopping) {
                    break;
                }
                // Thread id 0 selects the first third of the arrays; actor2 and actor3 use ids 1
                // and 2.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                s.actor1();
            }
        }

        /**
         * Drops the array references so the finished thread object no longer keeps the arrays
         * reachable.
         */
        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same round structure as actor1, but it runs actor2, passing each instance its own result
     * holder, and judges the middle third.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; S1__S1_S1_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int sizeStep = config.strideSize;
            Counter counter = new Counter();

            // Index 1 of the affinity map belongs to this worker, matching its thread id.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += sizeStep) {
                    int from = c;
                    int to = c + sizeStep;
                    evbelix_stride_actor2(from, to);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap; // acquire
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same round structure as actor1, but it runs actor3 and owns the last third of the arrays,
     * from size*2/3 up to size.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2_Test[] ss; III_Result[] rs; S1__S1_S1_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int sizeStep = config.strideSize;
            Counter counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += sizeStep) {
                    int from = c;
                    int to = c + sizeStep;
                    evbelix_stride_actor3(from, to);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_S1_L2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

}
