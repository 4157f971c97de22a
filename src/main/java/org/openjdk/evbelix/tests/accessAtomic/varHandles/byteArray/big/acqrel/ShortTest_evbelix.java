/*
 * Runs a two-actor concurrency test over arrays of ShortTest instances and tallies each S_Result
 * outcome in a Counter. sanityCheck first runs both actors once on a single instance so that their
 * exceptions surface, then passes a resource estimator to config.adjustStrideCount. internalRun
 * allocates strideSize * strideCount instance/result pairs, starts one CounterThread per actor,
 * sleeps for config.time milliseconds and then sets control.stopping. Each worker walks the arrays
 * stride by stride and calls its WorkerSync after each stride. After a full pass the two workers
 * split the arrays in half to record results, and one of them installs a fresh WorkerSync carrying
 * the current stop flag.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.acqrel;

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

    /**
     * Both workers read this field at the start of each pass, and either one may replace it
     * between passes. Because it is volatile, a replacement written by one worker is visible to
     * the other on its next read.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> result) throws Throwable {
        // The single-instance API check runs before the resource estimation, so an exception
        // thrown by an actor is rethrown here before any larger run is attempted.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance. purge clears every reference the thread holds.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t, s; S_Result r;
        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t, s; S_Result r;
        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Both threads share one instance and one result object. Throwables are rethrown in thread
     * order, so a failure in actor1 is reported ahead of one in actor2. On success the single
     * outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> result) throws Throwable {
        ShortTest s = new ShortTest();
        S_Result r = new S_Result();

        VoidThread tr1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tr2 = new EvbelixThread_APICheck_actor2(null, s, r);

        tr1.start();
        tr2.start();

        tr1.join();
        if (tr1.throwable() != null) throw tr1.throwable();
        tr1.purge();
        tr2.join();
        if (tr2.throwable() != null) throw tr2.throwable();
        tr2.purge();
        result.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size instances and returns the number of bytes allocated while
     * doing so, as the difference of two AllocProfileSupport.getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss; S_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss; S_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Builds size fresh pairs, runs both actors across them once without checkpoints and records
     * every result in the counter. It adds allocated bytes to elapsedAllocated[0] and elapsed
     * nanoseconds to elapsedAllocated[1], using += so that repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<S_Result> counter;
        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] elapsedAllocated) {
            long tStart = System.nanoTime();
            long aStart = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            S_Result[] rs = new S_Result[size];
            for (int t = 0; t < size; t++) {
                ShortTest s = new ShortTest();
                S_Result r = new S_Result();
                ss[t] = s; rs[t] = r;
            }

            LongThread tr1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tr2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            tr1.start();
            tr2.start();

            // If a join is interrupted, that thread's allocation figure is not added and its purge
            // is skipped, but the estimate still completes.
            try {
                tr1.join();
                elapsedAllocated[0] += tr1.result();
                tr1.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                tr2.join();
                elapsedAllocated[0] += tr2.result();
                tr2.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            for (int t = 0; t < size; t++) {
                counter.record(rs[t], 1L);
            }
            long tFinish = System.nanoTime();
            long aFinish = AllocProfileSupport.getAllocatedBytes();

            // Element 0 ends up holding both per-thread deltas plus this thread's own delta over
            // the whole call, which includes allocating the arrays.
            elapsedAllocated[0] += (aFinish - aStart);
            elapsedAllocated[1] += (tFinish - tStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> result) throws Throwable {
        // The estimator writes into the caller's counter, so any trial run made through it records
        // its outcomes into result.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 4 give 40 pairs, which the workers cover in 4
        // strides per pass.
        int size = config.strideSize * config.strideCount;

        ShortTest[] ss = new ShortTest[size];
        S_Result[] rs = new S_Result[size];
        for (int t = 0; t < size; t++) {
            ss[t] = new ShortTest();
            rs[t] = new S_Result();
        }

        // The initial sync is built for two parties with stopping set to false, so the first pass
        // cannot end the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // The flag is cleared before the workers start, so a WorkerSync built by a worker during
        // the sleep carries false.
        control.stopping = false;

        // Failure to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Cannot help here.
            }
        }

        ArrayList<CounterThread<S_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<S_Result> thr : list) {
            thr.start();
        }

        // When time is 0 or less there is no sleep, and stopping is set right away. Workers only
        // see the flag through a WorkerSync built after a pass, so they still finish the pass on
        // the initial sync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long) (config.time));
            } catch (InterruptedException e) {
                // OK, it was interrupted
            }
        }

        control.stopping = true;
        // The threads are still running when the list is returned.
        return list;
    }

    // Records this thread's share of the results without re-initializing the test instances.
    public static void evbelix_ni_consume_final(Counter<S_Result> result, ShortTest[] ss, S_Result[] rs, ShortTest recycle, int size, int tid) {
        // Thread 0 takes [0, size/2) and thread 1 takes [size/2, size). For size 41 that is [0,
        // 20) and [20, 41), so integer division gives the odd slot to thread 1.
        int c_from = (tid + 0) * size / 2;
        int c_to   = (tid + 1) * size / 2;

        for (int c = c_from; c < c_to; c++) {
            S_Result r = rs[c];
            ShortTest s = ss[c];
            result.record(r, 1L);
        }
    }

    // Records this thread's share of the results, replacing the test instances and resetting the results.
    public static void evbelix_consume_reinit(Counter<S_Result> result, ShortTest[] ss, S_Result[] rs, ShortTest recycle, int size, int tid) {
        // Uses the same half-split as the final consume, so the two workers never touch the same
        // slot.
        int c_from = (tid + 0) * size / 2;
        int c_to   = (tid + 1) * size / 2;

        for (int c = c_from; c < c_to; c++) {
            S_Result r = rs[c];
            ShortTest s = ss[c];
            // Each slot gets a new ShortTest for the next pass. r1 is cleared only after the
            // result is recorded.
            ss[c] = new ShortTest();
            result.record(r, 1L);
            r.r1 = 0;
        }
    }


    /**
     * Inner class so that it can read the enclosing runner's config, control and workerSync. The
     * test field is null when constructed by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] ss; S_Result[] rs; ShortTest test;
        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<S_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<S_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Binds to the first entry of the affinity map. actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so every checkpoint and the stop decision in
                // this pass use the same object.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int origin = 0; origin < size; origin += stride)  {
                    evbelix_stride_actor1(origin, origin + stride);
                    // The value grows by 2 per stride, so with strideCount 3 the pass checkpoints
                    // at 2, 4 and 6.
                    sync.awaitCheckpoint(check += 2);
                }

                // The final consume records results without replacing instances, because no
                // further pass follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, size, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next sync,
                    // which takes control.stopping as read at that moment. Both workers then call
                    // postUpdate on the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return result;
        }
        /**
         * Covers [origin, bound). Since size is strideSize * strideCount, bound never exceeds
         * size.
         */
        private void evbelix_stride_actor1(int origin, int bound) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = origin; c < bound; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
    /**
     * Mirrors actor1 but calls actor2 with each slot's result, binds to the second affinity entry
     * and consumes the upper half as tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] ss; S_Result[] rs; ShortTest test;
        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<S_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<S_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int origin = 0; origin < size; origin += stride)  {
                    evbelix_stride_actor2(origin, origin + stride);
                    sync.awaitCheckpoint(check += 2);
                }

                if (sync.stopping) {
                    // As tid 1 this records the upper half, [size/2, size).
                    evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return result;
        }
        private void evbelix_stride_actor2(int origin, int bound) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = origin; c < bound; c++) {
                ShortTest s = ss[c];
                S_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
}
