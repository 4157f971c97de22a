/*
 * Drives the FullFenceFloat actors under the harness. The sanity check first runs one pair of
 * actor calls and then a sized trial that adjusts the stride count. internalRun then allocates one
 * state and one result per slot, starts one worker per actor and raises control.stopping after the
 * configured time. Both workers walk the same arrays stride by stride and meet at WorkerSync
 * checkpoints; after each round each worker records and resets its own half of the slots, and one
 * of them publishes a fresh WorkerSync. When a round ends with stopping set, each worker records
 * its half once more without resetting and returns its counter.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadLoadFenceTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.FF_Result;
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
 * Runs the FullFenceFloat actors in pairs: actor1 and actor2 each walk the same array of states, so
 * at any index both threads touch one shared instance.
 */
public final class FullFenceFloat_evbelix extends Runner<FF_Result> {

    /**
     * Volatile because workers swap in a new WorkerSync between rounds, and the other worker must
     * read that instance at the start of its next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Hands the config to Runner; the config and control fields used throughout this class are not
     * declared here and come from the base.
     */
    public FullFenceFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs the actors once; the resource check then sizes the strides before any
     * timed run.
     */
    @Override
    public void sanityCheck(Counter<FF_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * API actor1 thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        FullFenceFloat t;
        FullFenceFloat s;
        FF_Result r;

        public EvbelixThread_APICheck_actor1(FullFenceFloat t, FullFenceFloat s, FF_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result, so only the shared state is used by this thread.
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the state and result can be
            // collected.
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * API actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        FullFenceFloat t;
        FullFenceFloat s;
        FF_Result r;

        public EvbelixThread_APICheck_actor2(FullFenceFloat t, FullFenceFloat s, FF_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Writes actor2's reads into the same r that evbelix_sanityCheck_API records after
            // both joins.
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
     * Checks APIs once.
     * @param result result object
     */
    private void evbelix_sanityCheck_API(Counter<FF_Result> result) throws Throwable {
        // A single fresh state and result, so the two threads race on exactly one instance.
        FullFenceFloat s = new FullFenceFloat();
        FF_Result r = new FF_Result();

        // No initial test state is used here, so the first argument is null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads are started before either is joined, so the two actor calls can overlap.
        t1.start();
        t2.start();
        // Each thread is joined and any throwable rethrown before purging, so an actor failure
        // ends the check rather than being recorded as a result.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        // Exactly one sample is recorded, from the single pair of calls.
        result.record(r, 1L);
    }

    /**
     * Resource check for actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        FullFenceFloat[] ss;
        FF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(FullFenceFloat[] ss, FF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes this thread allocated while running its actor over all states.
            long startFootprint = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startFootprint);
        }

        /**
         * Runs actor1 on every state in order, with no strides or checkpoints, so the two threads
         * are not kept in step during this check.
         */
        private void evbelix_check_actor1(FullFenceFloat[] ss, FF_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Resource check for actor2 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        FullFenceFloat[] ss;
        FF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(FullFenceFloat[] ss, FF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startFootprint = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startFootprint);
        }

        /**
         * Pairs each state with the result at the same index, so rs[t] ends up holding what actor2
         * saw of ss[t].
         */
        private void evbelix_check_actor2(FullFenceFloat[] ss, FF_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2(rs[t]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Resource check estimator.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * The same counter the API check records into, so every trial result joins the sanity
         * results.
         */
        final Counter<FF_Result> counter;

        public TestResourceEstimator(Counter<FF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into resources[0] the allocated bytes and into resources[1] the elapsed
         * nanoseconds for one trial of the given size.
         */
        @Override
        public void runWith(int size, long[] resources) {
            // Timing starts before the arrays are built, so the elapsed figure covers allocation,
            // both threads and recording.
            long start = System.nanoTime();
            long startFootprint = AllocProfileSupport.getAllocatedBytes();

            // One fresh state and result per slot; a size of 0 gives empty arrays and threads that
            // run no actor calls.
            FullFenceFloat[] ss = new FullFenceFloat[size];
            FF_Result[] rs = new FF_Result[size];
            for (int c = 0; c < size; c++) {
                FullFenceFloat s = new FullFenceFloat();
                FF_Result r = new FF_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If the join is interrupted, this thread's allocation is not added and it is not
            // purged.
            try {
                t1.join();
                // result() is the allocation difference that the worker's internalRun returned.
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Runs only after both joins, so each rs[c] already holds actor2's reads for slot c.
            for (int c = 0; c < size; c++) {
                FF_Result r = rs[c];
                counter.record(r, 1L);
            }

            long finish = System.nanoTime();
            long finishFootprint = AllocProfileSupport.getAllocatedBytes();

            // Adds the allocation of the whole trial, including the arrays built here, on top of
            // the per-thread figures above.
            resources[0] += (finishFootprint - startFootprint);
            // Like resources[0], this is added to rather than set, so repeated trials on the same
            // array accumulate.
            resources[1] += (finish - start);
        }

    }

    /**
     * Checks resources.
     * @param result result object
     */
    private void evbelix_sanityCheck_Resource(Counter<FF_Result> result) throws Throwable {
        // The estimator records every result it produces into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Internal run method called by infra.
     * @return an ArrayList of CounterThread
     */
    @Override
    public ArrayList<CounterThread<FF_Result>> internalRun() {
        // One state and one result per slot in every stride; for example, a stride size of 100 and
        // a stride count of 4 gives 400 slots.
        int THREADS = config.strideSize * config.strideCount;

        // Every state and result is allocated up front, before any worker starts, and the same
        // arrays are reused in every round.
        FullFenceFloat[] ss = new FullFenceFloat[THREADS];
        FF_Result[] rs = new FF_Result[THREADS];
        for (int c = 0; c < THREADS; c++) {
            ss[c] = new FullFenceFloat();
            rs[c] = new FF_Result();
        }
        // Must exist before the workers start, because their first round reads it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before starting, so the first round's WorkerSync and each later replacement
        // carry false until the timer expires.
        control.stopping = false;
        // Attempts a binding before the workers start; each worker later binds itself to entry 0
        // or 1 of localAffinityMap.
        if (config.localAffinity) {
            // Binding failure is swallowed, so the run goes on without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Something is wrong with binding API, relieve from failing.
            }
        }
        // Capacity 2, one thread per actor.
        ArrayList<CounterThread<FF_Result>> threads = new ArrayList<CounterThread<FF_Result>>(2);
        // No initial test state is passed, so test stays null in both workers and in every consume
        // call.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<FF_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less, stopping is set at once, and the workers still finish the
        // rounds already under way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read this flag directly; it only reaches them through the next WorkerSync
        // built from control.stopping, so the rounds already started still run to their end.
        control.stopping = true;

        // Returns the started threads without joining them; each one's counter is the value of its
        // internalRun.
        return threads;
    }

    /**
     * Consuming final results.
     * @param counter output counter
     * @param ss access to shared states
     * @param rs access to results
     * @param test access to initial test state
     * @param num Number of iterations
     * @param tid Local worker thread id
     */
    public static void evbelix_ni_consume_final(Counter<FF_Result> counter, FullFenceFloat[] ss, FF_Result[] rs, FullFenceFloat test, int num, int tid) {
        // Splits [0, num) between the two workers without overlap or gap; for num 401, tid 0 takes
        // 0..200 and tid 1 takes 200..401.
        int from = (tid + 0) * num / 2;
        int to   = (tid + 1) * num / 2;
        // Records each slot in this half once, with no reset, because no further round follows.
        for (int c = from; c < to; c++) {
            FF_Result r = rs[c];
            FullFenceFloat s = ss[c];
              counter.record(r, 1L);
        }
    }

    /**
     * Consuming results for re-arming.
     * @param counter output counter
     * @param ss access to shared states
     * @param rs access to results
     * @param test access to initial test state
     * @param num Number of iterations
     * @param tid Local worker thread id
     */
    public static void evbelix_consume_reinit(Counter<FF_Result> counter, FullFenceFloat[] ss, FF_Result[] rs, FullFenceFloat test, int num, int tid) {
        // Same split as in evbelix_ni_consume_final, so the two workers reset disjoint halves
        // between rounds.
        int from = (tid + 0) * num / 2;
        int to   = (tid + 1) * num / 2;
        for (int c = from; c < to; c++) {
            FF_Result r = rs[c];
            FullFenceFloat s = ss[c];
            // Each result is recorded before it is cleared, and each state is reset to zero, so
            // the next round starts from the same initial values.
            s.x = 0;
            s.field = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * actor1 thread.
     */
    public class EvbelixThread_actor1 extends CounterThread<FF_Result> {

        FullFenceFloat[] ss;
        FF_Result[] rs;
        FullFenceFloat test;

        /**
         * The third argument is kept as test and passed on to both consume methods.
         */
        public EvbelixThread_actor1(FullFenceFloat[] ss, FF_Result[] rs, FullFenceFloat s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<FF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<FF_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length built in internalRun only
            // while strideSize and strideCount stay unchanged during the run.
            int THREADS = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<FF_Result> counter = new Counter<FF_Result>();
            // Binds to entry 0 of the map; actor2 takes entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same instance even after a new one is published.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The checkpoint target grows by 2 for each stride, the same count of 2 passed to
                // WorkerSync.
                for (int base = 0; base < THREADS; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    checkpoint += 2;
                    // Both workers call this with the same rising targets after each stride: 2, 4,
                    // 6 and so on, so with a stride count of 4 the last target of the round is 8.
                    sync.awaitCheckpoint(checkpoint);
                }
                // When stopping, the last round's results are left in place for the final consume
                // instead of being reset.
                if (sync.stopping) break;

                // With THREADS of 400, tid 0 records and resets slots 0 to 199, and actor2 takes
                // 200 to 399, so every slot is handled once per round.
                evbelix_consume_reinit(counter, ss, rs, test, THREADS, 0);

                // Only a worker whose tryStartUpdate succeeds publishes the next WorkerSync; it
                // takes the current stopping flag so a later round can end the loop.
                if (sync.tryStartUpdate()) {
                    FullFenceFloat_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it published the new WorkerSync, before
                // the loop rereads workerSync at the top.
                sync.postUpdate();
            }

            // Consumes only this worker's half, tid 0; actor2 consumes the other half.
            evbelix_ni_consume_final(counter, ss, rs, test, THREADS, 0);

            return counter;
        }

        /**
         * Walks the half-open range from base to base plus stride, the same range actor2 walks in
         * this round.
         */
        private void evbelix_stride_actor1(int from, int to) {
            FullFenceFloat[] ss = this.ss;
            FF_Result[] rs = this.rs;
            // Visits the same indices as actor2's stride, which is what makes the two actors race
            // on each state.
            for (int c = from; c < to; c++) {
                FullFenceFloat s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * actor2 thread.
     */
    public class EvbelixThread_actor2 extends CounterThread<FF_Result> {

        FullFenceFloat[] ss;
        FF_Result[] rs;
        FullFenceFloat test;

        public EvbelixThread_actor2(FullFenceFloat[] ss, FF_Result[] rs, FullFenceFloat s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<FF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<FF_Result> evbelix_iteration_actor2() {
            int THREADS = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<FF_Result> counter = new Counter<FF_Result>();
            if (config.localAffinity) {
                // Binds to entry 1 of the map, the counterpart of actor1's entry 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < THREADS; base += stride) {
                    // Same stride range and the same checkpoint targets as actor1, so both workers
                    // pass each checkpoint with matching counts.
                    evbelix_stride_actor2(base, base + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;

                // Takes the upper half of the slots, from THREADS/2 to THREADS, as tid 1.
                evbelix_consume_reinit(counter, ss, rs, test, THREADS, 1);

                if (sync.tryStartUpdate()) {
                    FullFenceFloat_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the upper half, which actor1's final consume leaves untouched.
            evbelix_ni_consume_final(counter, ss, rs, test, THREADS, 1);

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            FullFenceFloat[] ss = this.ss;
            FF_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                FullFenceFloat s = ss[c];
                FF_Result r = rs[c];
                int jct = r.evbelix_trap;
                // actor2's reads land in rs[c], the result that is recorded later for slot c.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
