/*
 * Drives a two-actor concurrency test in which actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec run against shared S states, and each pair's
 * JJ_Result is tallied into a Counter. sanityCheck first runs both actors once on a single state.
 * It then passes a resource estimator to config.adjustStrideCount; the estimator runs each actor
 * over a whole array on its own thread and sums allocated bytes and elapsed nanoseconds.
 * internalRun allocates strideSize * strideCount states and results and starts two CounterThreads
 * that walk the arrays stride by stride, meeting at WorkerSync checkpoints, then raises
 * control.stopping after config.time milliseconds. Each round the workers record and reset their
 * own half of the results, and the volatile workerSync is swapped between rounds so that a raised
 * stopping flag ends the loop.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_GetAndDec_evbelix extends Runner<JJ_Result> {

    /**
     * Round barrier shared by both workers. It is read afresh at the top of every round and
     * replaced by whichever worker wins tryStartUpdate, so it is volatile to make the new instance
     * visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_DecAndGet_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        

        // The single-shot API run comes before the resource run, so an exception thrown by an
        // actor surfaces before any stride sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the S and JJ_Result it was given; it is paired with actor2's thread on
     * the same objects, so both actors act on one state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(
                        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t,
                        AtomicLongArrayPairwiseTests.S s,
                        JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Clears the references once the thread has been joined, so the test objects are no longer
         * reachable through this thread.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(
                        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t,
                        AtomicLongArrayPairwiseTests.S s,
                        JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Starts both actors on one fresh S and one JJ_Result, joins them, and records the combined
     * result once. A throwable from actor1's thread propagates before actor2's thread is joined.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        a0.join();

        if (a0.throwable() != null) {
            throw a0.throwable();
        }

        a0.purge();

        a1.join();

        if (a1.throwable() != null) {
            throw a1.throwable();
        }

        a1.purge();

        // Recorded only after both joins, so r holds the writes of both actors.
        counter.record(r,1);
    }

    /**
     * Runs actor1 over every element of the shared arrays in one pass with no checkpoints, and
     * returns the difference of getAllocatedBytes read around that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                        AtomicLongArrayPairwiseTests.S[] ss,
                        JJ_Result[] rs,
                        int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread makes its own test instance, whereas in internalRun both
            // workers share one.
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                        AtomicLongArrayPairwiseTests.S[] ss,
                        JJ_Result[] rs,
                        int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        @SuppressWarnings("unchecked")
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size states and results, runs both resource actors concurrently over all of them,
         * and records every result. It then adds allocated bytes into cnts[0] and elapsed
         * nanoseconds into cnts[1]. cnts needs at least two elements, and values are added rather
         * than overwritten, so repeated calls accumulate.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            final AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // method carries on.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {

            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {

            }

            // Results are recorded only after both joins, so each one reflects both actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus receives the workers' own byte counts plus the getAllocatedBytes
            // difference read around the whole call, which also spans the array setup.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; any results that runWith records go to the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        final AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec();

        // Total element count. Each worker walks all len elements in strideCount strides of
        // strideSize; for example, strideSize 100 and strideCount 5 give 500 states and results.
        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first barrier starts with stopping false; later barriers are built by the workers
        // from control.stopping.
        workerSync  = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false;

        // A failure to bind is ignored, and the test then runs unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long) (config.time));
            } catch (InterruptedException e) {
                
            }
        }
        // Workers read this flag only when they build the next WorkerSync, so the stop takes
        // effect at a round boundary after the current round finishes.
        control.stopping = true;

        // The threads are returned without being joined.
        return threads;
    }

    

   /**
    * Final-round tally: records each result in this actor's half and resets nothing. Actor 0
    * covers [0, len/2) and actor 1 covers [len/2, len); with len 7, actor 0 gets indices 0..2 and
    * actor 1 gets 3..6, so the halves never overlap and together cover every index.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = rs[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }

    }

   /**
    * Between-round tally for this actor's half: records each result, then gives the slot a new S
    * and zeroes r1 and r2 so the next round starts from fresh state. Recording must come before
    * the zeroing, or the tally would see cleared values.
    */
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = rs[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }

    }
    /**
     * Worker for actor1: runs actor1 on every element, stride by stride, and tallies the results
     * for the lower half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round runs under a stopping barrier, then returns its Counter
         * with that final round's results included.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2's worker takes
                // the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;

                // After each stride the worker waits at a checkpoint whose target rises by 2,
                // matching the worker count given to WorkerSync; with 5 strides the targets are 2,
                // 4, 6, 8 and 10.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is read from the barrier of the round just run, not from control, so
                // both workers make the same decision.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Only the lower half is reset here; actor2's worker resets the upper half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate returns true installs the next barrier,
                // carrying the current control.stopping; both workers then call postUpdate.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);

                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on elements from start up to end, exclusive, using locals copied from the
         * fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // Reading a field of r and calling requireNonNull on s make a null slot fail with
                // NullPointerException before the actor runs.
                int trap_r = r.evbelix_trap;

                Objects.requireNonNull(s);
                int trap_s = 256;

                lt.actor1(s, r);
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
     * Worker for actor2. It matches actor1's worker but binds to the second affinity entry and
     * tallies the upper half (actor index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Index 1 selects the upper half [len/2, len) in the consume helpers.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndDec lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;

                Objects.requireNonNull(s);
                int trap_s = 256;

                // Each element is visited by both workers within a round, so actor2's call may
                // overlap actor1's on the same S.
                lt.actor2(s, r);
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

}
