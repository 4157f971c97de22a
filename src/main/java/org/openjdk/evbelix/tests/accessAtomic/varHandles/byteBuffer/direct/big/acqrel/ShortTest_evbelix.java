/*
 * Runs two actors, actor1 and actor2, against many ShortTest instances and tallies each S_Result
 * outcome in a Counter. sanityCheck first runs both actors once on a single pair of threads. It
 * then lets the config size its stride count with an estimator that times a batch and measures its
 * allocation. internalRun builds the arrays, starts one CounterThread per actor, sleeps for the
 * configured time and then raises control.stopping. Each worker walks the arrays stride by stride,
 * meeting the other at WorkerSync checkpoints. It then records its half of the results and either
 * returns or reinitialises for another round under a WorkerSync that one worker publishes through
 * the shared volatile field.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.acqrel;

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
    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        // The single-pass API check runs before the estimator, so an exception thrown by either
        // actor surfaces before any batch is sized or timed.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Both workers read this at the top of each round; one of them replaces it between rounds,
     * which is why it is volatile.
     */
    volatile WorkerSync workerSync;

    /**
     * Calls actor1 once on the shared ShortTest during the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor2 once during the API check, handing it the shared S_Result to fill.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads are started before either is joined, so the two actors can overlap. A throwable
     * from t1 is rethrown before t2 is even joined, and purge runs only on a thread that finished
     * without one.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        S_Result r = new S_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        // Exactly one outcome is recorded, after both threads have finished writing r.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        /**
         * Returns the change in AllocProfileSupport.getAllocatedBytes across the loop, which the
         * estimator adds into out[0].
         */
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Touches entries 0 to count-1, so count must not exceed the array lengths.
         */
        private void evbelix_check_actor1(ShortTest[] s, S_Result[] r, int count) {
            for (int j = 0; j < count; j++) {
                s[j].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Pairs ss[j] with rs[j], so both arrays must hold at least count entries.
         */
        private void evbelix_check_actor2(ShortTest[] s, S_Result[] r, int count) {
            for (int j = 0; j < count; j++) {
                s[j].actor2(r[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<S_Result> counter;

        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to out rather than overwriting it: out[0] gains the allocated bytes and out[1] the
         * elapsed nanoseconds. For example, a run of 2,000,000 ns raises out[1] by that amount on
         * top of whatever it held.
         */
        @Override
        public void runWith(int size, long[] out) {
            long tStart = System.nanoTime();
            long mStart = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            S_Result[] rs = new S_Result[size];
            for (int j = 0; j < size; j++) {
                ShortTest s = new ShortTest();
                S_Result r = new S_Result();
                ss[j] = s;
                rs[j] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();
            // If a join is interrupted, that thread's result is not added and purge is skipped,
            // but the method carries on.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both joins, so each rs[j] holds values written by
            // both actors.
            for (int j = 0; j < size; j++) {
                counter.record(rs[j], 1);
            }

            long tEnd = System.nanoTime();
            long mEnd = AllocProfileSupport.getAllocatedBytes();
            out[0] += mEnd - mStart;
            out[1] += tEnd - tStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
        // Hands the estimator to config.adjustStrideCount, which uses it to fit the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // Total number of test instances. For example, strideSize 100 and strideCount 4 give 400
        // entries.
        int size = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[size];
        S_Result[] rs = new S_Result[size];
        for (int j = 0; j < size; j++) {
            ss[j] = new ShortTest();
            rs[j] = new S_Result();
        }
        // Starts the first round not stopping, with two workers to synchronise.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Failure to bind affinity is ignored, and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignore
            }
        }

        ArrayList<CounterThread<S_Result>> result = new ArrayList<>(2);
        // Both workers share the same arrays and get a null ShortTest for t.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<S_Result> t : result) {
            t.start();
        }
        // With time at zero or below there is no sleep, so stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }

        // Workers see this only through a WorkerSync created after it is set, so the current round
        // still completes.
        control.stopping = true;

        return result;
    }

    /**
     * Records one half of the results, chosen by off. With size 7, off 0 covers 0..2 (end 7/2 = 3)
     * and off 1 covers 3..6, so the two halves never overlap.
     */
    public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest s, int size, int off) {
        int start = (off + 0) * size / 2;
        int end = (off + 1) * size / 2;
        for (int j = start; j < end; j++) {
            S_Result r = rs[j];
            ShortTest t = ss[j];
            counter.record(r, 1);
        }
    }

    /**
     * Same halving as the final consume. Each entry is recorded before r.r1 is reset and a fresh
     * ShortTest is installed, so the next round starts from new state. Only r1 is cleared.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest s, int size, int off) {
        int start = (off + 0) * size / 2;
        int end = (off + 1) * size / 2;
        for (int j = start; j < end; j++) {
            S_Result r = rs[j];
            ShortTest t = ss[j];
            ss[j] = new ShortTest();
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<S_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<S_Result> counter = new Counter<>();

            // actor1 is pinned to the first entry of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round so that every checkpoint in the round uses the
                // same sync, even after the field is replaced.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                // With totalSize 400 and stride 100, begin takes 0, 100, 200 and 300, and the
                // checkpoint awaited goes 2, 4, 6, 8.
                for (int begin = 0; begin < totalSize; begin += stride) {
                    evbelix_stride_actor1(begin, begin + stride);
                    // Advances by 2 per stride, the same worker count given to WorkerSync.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping comes from the snapshot, which copied control.stopping when it was
                // created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    return counter;
                } else {
                    // off 0 means this worker handles the first half of the results, and actor2
                    // handles the second.
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);
                }

                // Only the worker for which tryStartUpdate succeeds publishes the next sync. The
                // field is written before postUpdate is called on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on every ShortTest in [begin, end). The fields are copied to locals for the
         * loop.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int j = begin; j < end; j++) {
                ShortTest t = ss[j];
                {
                    t.actor1();
                }
            }
        }

        /**
         * Drops array references so the thread no longer holds the test data.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, structured like actor1's but bound to map entry 1 and consuming the
     * second half.
     */
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<S_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<S_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int begin = 0; begin < totalSize; begin += stride) {
                    evbelix_stride_actor2(begin, begin + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);
                }

                if (sync.tryStartUpdate()) {
                    // Carries control.stopping into the new sync, which is how a raised stop
                    // reaches both workers at the next round.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each entry in [begin, end), handing it the matching S_Result.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int j = begin; j < end; j++) {
                S_Result r = rs[j];
                ShortTest t = ss[j];
                {
                    // The S_Result field is read just before actor2 is called on the same entry.
                    int evbelix_trap = r.evbelix_trap;
                    t.actor2(r);
                }
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
