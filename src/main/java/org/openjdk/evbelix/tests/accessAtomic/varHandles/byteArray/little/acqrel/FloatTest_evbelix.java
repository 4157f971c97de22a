/*
 * Drives FloatTest states through two worker threads that run actor1 and actor2 over one shared
 * array of states in matching strides, and tallies the outcomes in per-thread counters. Before the
 * timed run, sanityCheck runs both actors once on fresh threads, then lets the configuration size
 * strides through an estimator that measures allocation and time. internalRun builds a round,
 * starts the workers, sleeps for the configured time and raises control.stopping. Each worker
 * counts its own half of a round's results, resets that half between rounds and returns its
 * counter after the final round.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.F_Result;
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
 * Runs FloatTest with two actors: actor1 writes, actor2 reads into a F_Result, and each worker
 * counts the results of its own half of the array.
 */
public final class FloatTest_evbelix extends Runner<F_Result> {

    // Synchronizes the workers; replaced with a new instance after each round.
    volatile WorkerSync workerSync;

    /**
     * The configuration passed to Runner supplies the config field that every worker reads for
     * stride sizes, affinity and spin style.
     */
    public FloatTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<F_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor fails the run before the
        // estimator repeats the actors many times.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on its own thread; t and r are held, but only s is used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        FloatTest t;
        FloatTest s;
        F_Result r;

        public EvbelixThread_APICheck_actor1(FloatTest t, FloatTest s, F_Result r) {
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
            // Drops the references so the thread object no longer keeps the state and result
            // alive.
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        FloatTest t;
        FloatTest s;
        F_Result r;

        public EvbelixThread_APICheck_actor2(FloatTest t, FloatTest s, F_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs a single state once on fresh threads so that an exception thrown by either actor
     * surfaces before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<F_Result> counter) throws Throwable {
        FloatTest s = new FloatTest();
        F_Result r = new F_Result();
        // Both threads share one state and one result; the t slot is not used here, so it gets
        // null.
        VoidThread t_actor1_0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2_0 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads start before either is joined, so the two actors can run concurrently on
        // the single state.
        t_actor1_0.start(); t_actor2_0.start();
        t_actor1_0.join();
        // Rethrows an actor's failure here, so a broken test fails the sanity check instead of
        // being counted as an outcome.
        if (t_actor1_0.throwable() != null) throw t_actor1_0.throwable();
        t_actor1_0.purge();
        t_actor2_0.join();
        if (t_actor2_0.throwable() != null) throw t_actor2_0.throwable();
        t_actor2_0.purge();
        // The one result of this check goes into the caller's counter.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every state in the array and returns the bytes allocated during that loop
     * as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        FloatTest[] ss;
        F_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the allocation made between the two readings around the loop, so the
            // array setup is not counted.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor1(FloatTest[] ss, F_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs actor2 over every state, writing into rs, and returns the bytes allocated during that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        FloatTest[] ss;
        F_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(FloatTest[] ss, F_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each state's reading goes into the result at the same index.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Measures one trial of a given size for adjustStrideCount, and records every trial's results
     * in the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<F_Result> counter;

        public TestResourceEstimator(Counter<F_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds the allocated bytes to sink[0] and the elapsed nanoseconds to sink[1]. sink[0]
         * receives both actors' loop figures plus the whole-run figure.
         */
        @Override
        public void runWith(int size, long[] sink) {
            // Both baselines are taken before the arrays are built, so the whole-run figures
            // include setup that the per-actor figures leave out.
            long dt = System.nanoTime();
            long db = AllocProfileSupport.getAllocatedBytes();
            FloatTest[] ss = new FloatTest[size];
            F_Result[] rs = new F_Result[size];
            for (int i = 0; i < size; i++) {
                FloatTest s = new FloatTest();
                rs[i] = new F_Result();
                ss[i] = s;
            }
            LongThread t_actor1_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2_0 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t_actor1_0.start(); t_actor2_0.start();
            // The join comes before result is read, so the figure is final; if the join is
            // interrupted, that actor's figure is not added and the thread is not purged.
            try { t_actor1_0.join(); sink[0] += t_actor1_0.result(); t_actor1_0.purge(); } catch (InterruptedException e) { /* do not care */ }
            try { t_actor2_0.join(); sink[0] += t_actor2_0.result(); t_actor2_0.purge(); } catch (InterruptedException e) { /* do not care */ }
            // Results are counted only after the joins above, once actor2's thread has filled
            // them.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            dt = System.nanoTime() - dt;
            db = AllocProfileSupport.getAllocatedBytes() - db;
            sink[0] += db;
            sink[1] += dt;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<F_Result> counter) throws Throwable {
       // The estimator is run by config.adjustStrideCount, and every result it produces is
       // recorded in the same counter.
       config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<F_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 states per round.
        int roundSize = config.strideSize * config.strideCount;
        // t[i] and r[i] form a pair, and every worker uses the same index for a state and its
        // result.
        FloatTest[] t = new FloatTest[roundSize];
        F_Result[] r = new F_Result[roundSize];
        for (int i = 0; i < roundSize; i++) {
            FloatTest s = new FloatTest();
            F_Result r_ = new F_Result();
            t[i] = s; r[i] = r_;
        }
        // Must exist before the threads start, because each worker reads workerSync at the top of
        // its first round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so each WorkerSync created during the run keeps going
        // until the flag is raised below.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; failures are ignored.
            }
        }
        // Two threads, matching the 2 passed to WorkerSync and the two halves used by the consume
        // methods.
        ArrayList<CounterThread<F_Result>> threads = new ArrayList(2);
        // null goes to the s slot; the workers read only t and r.
        threads.add(new EvbelixThread_actor1(t, r, null));
        threads.add(new EvbelixThread_actor2(t, r, null));
        for (CounterThread<F_Result> ct : threads) ct.start();
        // With a time of 0 or less there is no sleep, and stopping is raised as soon as the
        // workers have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interruption only ends the run early.
            }
        }
        // Workers only see this through the next WorkerSync, which copies control.stopping when it
        // is created. The run therefore ends at a round boundary.
        control.stopping = true;
        // The threads are returned while still running; each one's counter is what its internalRun
        // returns.
        return threads;
    }

    /**
     * Used only after the final round; it reads this worker's half of r and records each result
     * with 1L.
     */
    public static void evbelix_ni_consume_final(Counter<F_Result> counter, FloatTest[] t, F_Result[] r, FloatTest s, int roundSize, int idx) {
        // Splits the round between the two workers without overlap. Multiplying before dividing
        // covers odd sizes: roundSize 7 gives [0,3) for idx 0 and [3,7) for idx 1.
        int strideStart = idx * roundSize / 2;
        int strideNext = (idx + 1) * roundSize / 2;
        for (int i = strideStart; i < strideNext; i++) {
            F_Result r_ = r[i];
            FloatTest s_ = t[i];
            counter.record(r_, 1L);
        }
    }

    /**
     * Counts this worker's half, then replaces each state and clears r1 so the next round starts
     * from default values.
     */
    public static void evbelix_consume_reinit(Counter<F_Result> counter, FloatTest[] t, F_Result[] r, FloatTest s, int roundSize, int idx) {
        int strideStart = idx * roundSize / 2;
        int strideNext = (idx + 1) * roundSize / 2;
        for (int i = strideStart; i < strideNext; i++) {
            F_Result r_ = r[i];
            FloatTest s_ = t[i];
            // The swap comes after the round's last checkpoint, and each worker touches only its
            // own half, so no actor of this round is still using these states.
            s_ = new FloatTest();
            t[i] = s_;
            // Recording comes before r1 is cleared, so the counted value is this round's reading.
            counter.record(r_, 1L);
            r_.r1 = 0.0F;
        }
    }

    /**
     * Worker for actor1: it runs actor1 on every state, stride by stride, and at each round's end
     * handles the lower half of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<F_Result> {

        FloatTest[] t; F_Result[] r; FloatTest s;

        public EvbelixThread_actor1(FloatTest[] t, F_Result[] r, FloatTest s) {
            super("EvbelixThread_actor1");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<F_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the length of the arrays built in internalRun.
            int roundSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<F_Result> counter = new Counter();
            if (config.localAffinity) {
                // actor1's worker is pinned to the first entry of the affinity map, and actor2's
                // worker to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reads the field once, so the whole round uses one instance even if the other
                // worker replaces workerSync in the meantime.
                WorkerSync s_ = workerSync;
                int sync = 0;
                // roundSize is a whole multiple of stride, so the last stride ends exactly at
                // roundSize; with stride 4 and roundSize 12, i takes 0, 4 and 8.
                for (int i = 0; i < roundSize; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The target grows by 2 per stride, matching the two workers given to
                    // WorkerSync. Three strides wait at 2, 4 and 6.
                    sync += 2;
                    s_.awaitCheckpoint(sync);
                }
                // In the last round the results are counted but the states are not reset, since no
                // further round follows.
                if (s_.stopping) {
                    // idx 0 selects the lower half; actor2's worker takes the upper half with idx
                    // 1.
                    evbelix_ni_consume_final(counter, t, r, null, roundSize, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, t, r, null, roundSize, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync. Both then call postUpdate before the next round.
                if (s_.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call this whether or not they published the new WorkerSync.
                s_.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int strideStart, int strideNext) {
            // The arrays are copied to locals once per stride, so the loop does not read them
            // through this on every step.
            FloatTest[] t = this.t;
            F_Result[] r = this.r;
            for (int i = strideStart; i < strideNext; i++) {
                t[i].actor1();
            }
        }

        @Override
        public void purge() {
            t = null; r = null; s = null;
        }
    }

    /**
     * Worker for actor2: it follows the same round steps as actor1's worker, but fills the results
     * and handles the upper half at each round's end.
     */
    public class EvbelixThread_actor2 extends CounterThread<F_Result> {

        FloatTest[] t; F_Result[] r; FloatTest s;

        public EvbelixThread_actor2(FloatTest[] t, F_Result[] r, FloatTest s) {
            super("EvbelixThread_actor2");
            this.t = t;
            this.r = r;
            this.s = s;
        }

        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<F_Result> evbelix_iteration_actor2() {
            int roundSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<F_Result> counter = new Counter();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s_ = workerSync;
                int sync = 0;
                for (int i = 0; i < roundSize; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    sync += 2;
                    // Uses the same targets as actor1's worker, so the two meet at the same
                    // checkpoints.
                    s_.awaitCheckpoint(sync);
                }
                if (s_.stopping) {
                    // idx 1 selects the upper half; with roundSize 12 that is indices 6 to 11.
                    evbelix_ni_consume_final(counter, t, r, null, roundSize, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, t, r, null, roundSize, 1);
                if (s_.tryStartUpdate()) {
                    // Same publishing step as actor1's worker; whichever worker wins
                    // tryStartUpdate builds the next WorkerSync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s_.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideNext) {
            FloatTest[] t = this.t;
            F_Result[] r = this.r;
            for (int i = strideStart; i < strideNext; i++) {
                FloatTest s_ = t[i];
                F_Result r_ = r[i];
                int jct_trap = r_.evbelix_trap;
                // Writes this state's reading into the result at the same index.
                s_.actor2(r_);
            }
        }

        @Override
        public void purge() {
            t = null; r = null; s = null;
        }
    }
}
