/*
 * Runs a two-actor concurrency test on GetAndAddLong state objects, each paired with a JJJ_Result,
 * and counts the outcomes in a Counter. sanityCheck first runs one instance on two fresh threads,
 * then builds a resource estimate over arrays of instances. After that, internalRun fills
 * stride_count pairs, starts one worker per actor and lets them run for config.time milliseconds.
 * The workers walk the same arrays stride by stride and meet at WorkerSync checkpoints. Between
 * rounds each worker runs arbiter1 on its half of the pairs, records the results and resets them;
 * a barrier built with stopping set ends the loop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.GetAndAddTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJJ_Result;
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

public final class GetAndAddLong_evbelix extends Runner<JJJ_Result> {
    /**
     * Both workers read this barrier at the start of each round, and a worker whose tryStartUpdate
     * returns true replaces it. It is volatile so the other worker sees the replacement.
     */
    volatile WorkerSync workerSync;

    public GetAndAddLong_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJJ_Result> result) throws Throwable {
        // The single-instance API check runs first, so a throwing actor or arbiter leaves
        // sanityCheck before any stride sizing happens.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on s. The only caller passes t as null, and t is never read.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndAddLong t;
        GetAndAddLong s;
        JJJ_Result r;

        public EvbelixThread_APICheck_actor1(GetAndAddLong t, GetAndAddLong s, JJJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops references after the join, so the state and result can be collected while the
         * thread object is still held.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Counterpart of the actor1 checker that calls actor2 on the same shared state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndAddLong t;
        GetAndAddLong s;
        JJJ_Result r;

        public EvbelixThread_APICheck_actor2(GetAndAddLong t, GetAndAddLong s, JJJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Both threads share one state object and one result, so the actors race on it as in the real
     * run. arbiter1 runs only after both joins, so it sees the final values.
     */
    private void evbelix_sanityCheck_API(Counter<JJJ_Result> result) throws Throwable {
        GetAndAddLong _st = new GetAndAddLong();
        JJJ_Result r_t = new JJJ_Result();

        VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null, _st, r_t);
        VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null, _st, r_t);

        thread_actor1.start();
        thread_actor2.start();

        thread_actor1.join();
        if (thread_actor1.throwable() != null) {
            throw thread_actor1.throwable();
        }
        thread_actor1.purge();

        thread_actor2.join();
        if (thread_actor2.throwable() != null) {
            throw thread_actor2.throwable();
        }
        thread_actor2.purge();

        _st.arbiter1(r_t);
        // This single outcome is recorded with count 1.
        result.record(r_t, 1);
    }

    /**
     * Returns how much AllocProfileSupport.getAllocatedBytes() changed across a pass of actor1
     * over every pair, in index order.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndAddLong[] ss;
        JJJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size holds no reference, so it is left as is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndAddLong[] ss;
        JJJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * One trial at strideCount pairs. results[0] collects allocated bytes and results[1] collects
     * elapsed nanoseconds, and both are added to rather than overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJJ_Result> result;

        public TestResourceEstimator(Counter<JJJ_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int strideCount, long[] results) {
            long beforeNanos = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            GetAndAddLong[] ss = new GetAndAddLong[strideCount];
            JJJ_Result[] rs = new JJJ_Result[strideCount];
            for (int s = 0; s < strideCount; s++) {
                GetAndAddLong t = new GetAndAddLong();
                JJJ_Result r = new JJJ_Result();
                ss[s] = t;
                rs[s] = r;
            }

            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);

            thread_actor1.start();
            thread_actor2.start();

            // If the join is interrupted, this actor's allocation count is not added and its
            // references are not purged, but the trial still goes on to the arbiter.
            try {
                thread_actor1.join();
                results[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException e) {
                // A very unexpected condition, swallow.
            }

            try {
                thread_actor2.join();
                results[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException e) {
                // A very unexpected condition, swallow.
            }

            // The arbiter runs only after both actors are joined, so each pair is judged on its
            // final state.
            for (int c = 0; c < strideCount; c++) {
                ss[c].arbiter1(rs[c]);
            }

            for (int c = 0; c < strideCount; c++) {
                result.record(rs[c], 1);
            }

            long afterNanos = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();

            // The actor deltas and the delta measured here, from before array setup to after
            // recording, are all summed: actor deltas of 100 and 120 plus 4000 measured here add
            // 4220.
            results[0] += (afterAlloc - beforeAlloc);
            results[1] += (afterNanos - beforeNanos);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJJ_Result> result) throws Throwable {
        final ResourceEstimator estimator = new TestResourceEstimator(result);
        // The config receives the estimator. internalRun and the workers read config.strideCount
        // only after this call.
        config.adjustStrideCount(estimator);
    }

    public ArrayList<CounterThread<JJJ_Result>> internalRun() {
        int actors = 2;
        // Gives the total number of pairs. For example, strideSize 50 and strideCount 4 give 200,
        // which each worker walks in 4 strides of 50.
        int stride_count = config.strideSize * config.strideCount;
        GetAndAddLong[] ss = new GetAndAddLong[stride_count];
        JJJ_Result[] rs = new JJJ_Result[stride_count];
        for (int c = 0; c < stride_count; c++) {
            ss[c] = new GetAndAddLong();
            rs[c] = new JJJ_Result();
        }

        // The first barrier is built with stopping false. Later ones copy control.stopping at the
        // moment they are built.
        this.workerSync = new WorkerSync(false, actors, config.spinLoopStyle);

        // Cleared before the workers start, so replacement barriers keep running until the timer
        // below sets it.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // lets swallow exception; programmatic bind is allowed to fail
            }
        }

        ArrayList<CounterThread<JJJ_Result>> threads = new ArrayList<>(actors);
        // Both workers get the same arrays, so both actors touch every pair in each round. The
        // test argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<JJJ_Result> t : threads) {
            t.start();
        }

        // With config.time at zero or less, the flag is set at once. The workers still finish the
        // first round under the non-stopping barrier, then one more round under the barrier built
        // from control.stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long) config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }
        control.stopping = true;

        // The returned threads may still be finishing their last round. Each one yields its own
        // Counter from internalRun.
        return threads;
    }

    /**
     * Chunk 0 covers [0, stride_count/2) and chunk 1 covers [stride_count/2, stride_count), so the
     * two workers split the pairs without overlap. For example, stride_count 7 gives indexes 0..2
     * and 3..6. This runs on the last round only, so pairs are judged and recorded but not reset.
     */
    public static void evbelix_ni_consume_final(Counter<JJJ_Result> evbelix_consumer, GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test, int stride_count, int evbelix_chunk) {
        int start = evbelix_chunk * stride_count / 2;
        int end = (evbelix_chunk + 1) * stride_count / 2;
        for (int c = start; c < end; c++) {
            JJJ_Result r = rs[c];
            ss[c].arbiter1(r);
            evbelix_consumer.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<JJJ_Result> evbelix_consumer, GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test, int stride_count, int evbelix_chunk) {
        // Same half-split as evbelix_ni_consume_final. The arbiter must read the result before it
        // is recorded and zeroed.
        int start = evbelix_chunk * stride_count / 2;
        int end = (evbelix_chunk + 1) * stride_count / 2;
        for (int c = start; c < end; c++) {
            JJJ_Result r = rs[c];
            ss[c].arbiter1(r);
            // Each pair gets a fresh state object, so the next round's actors start from initial
            // state instead of this round's values.
            ss[c] = new GetAndAddLong();
            evbelix_consumer.record(r, 1);
            // The result fields are zeroed in place after recording, which lets the same
            // JJJ_Result objects serve every round.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * Worker for actor1, an inner class that reads the runner's config, control and workerSync.
     * Its counter holds only outcomes from the first half of the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJJ_Result> {
        GetAndAddLong[] ss;
        JJJ_Result[] rs;
        GetAndAddLong test;

        public EvbelixThread_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until it sees a barrier marked stopping at the end of a round.
         */
        private Counter<JJJ_Result> evbelix_iteration_actor1() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            GetAndAddLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            Counter<JJJ_Result> evbelix_consumer = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of the affinity map; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per round, so the whole round, including the update
                // below, uses the same instance even after the field is replaced.
                WorkerSync _sync = workerSync;
                int evbelix_counter = 0;
                for (int evbelix_chunk = 0; evbelix_chunk < stride_count; evbelix_chunk += stride_size) {
                    // Each stride adds 2 to the count passed to awaitCheckpoint, so with 4 strides
                    // the values are 2, 4, 6 and 8. Both workers run the same strides, so they
                    // pass matching counts.
                    evbelix_stride_actor1(evbelix_chunk, evbelix_chunk + stride_size); evbelix_counter += 2; _sync.awaitCheckpoint(evbelix_counter);
                }
                // stopping is fixed when the barrier is built, so workers holding the same barrier
                // take the same branch.
                if (_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, stride_count,0);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_consumer, ss, rs, null, stride_count,0);
                }
                // Only a worker whose tryStartUpdate returns true builds the next barrier, copying
                // the current control.stopping. Every worker calls postUpdate afterwards.
                if (_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
            return evbelix_consumer;
        }

        /**
         * Covers [start, end), with end equal to start plus stride_size. end stays within
         * stride_count because stride_count is strideCount multiples of stride_size.
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndAddLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddLong t = ss[c];
                JJJ_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Mirror of the actor1 worker. It runs actor2, uses affinity entry 1 and consumes the second
     * half (chunk 1) of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJJ_Result> {
        GetAndAddLong[] ss;
        JJJ_Result[] rs;
        GetAndAddLong test;

        public EvbelixThread_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJJ_Result> evbelix_iteration_actor2() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            GetAndAddLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            Counter<JJJ_Result> evbelix_consumer = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync _sync = workerSync;
                int evbelix_counter = 0;
                // Same stride walk and checkpoint count as actor1, so the two workers meet at
                // equal values.
                for (int evbelix_chunk = 0; evbelix_chunk < stride_count; evbelix_chunk += stride_size) {
                    evbelix_stride_actor2(evbelix_chunk, evbelix_chunk + stride_size); evbelix_counter += 2; _sync.awaitCheckpoint(evbelix_counter);
                }
                if (_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, stride_count,1);
                    break;
                } else {
                    // Resets only the second half of the pairs; actor1's worker resets the first
                    // half.
                    evbelix_consume_reinit(evbelix_consumer, ss, rs, null, stride_count,1);
                }
                if (_sync.tryStartUpdate()) {
                    // The barrier built here carries control.stopping into the next round for both
                    // workers.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
            return evbelix_consumer;
        }

        /**
         * Runs actor2 on the pairs in [start, end), the same range actor1 covers in this stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            GetAndAddLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                GetAndAddLong t = ss[c];
                JJJ_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        /**
         * Clears the shared array references once the worker's Counter has been returned.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
