/*
 * Runs a two-thread stress test of AtomicLongArrayPairwiseTests.GetAndInc_Set, in which one thread
 * calls actor1 and the other calls actor2 on the same S state and JJ_Result slot. sanityCheck
 * first runs both actors once on a single state and rethrows any failure. It then hands a
 * TestResourceEstimator to config.adjustStrideCount, which times and sizes batch runs. internalRun
 * fills arrays of strideSize * strideCount states and results, starts the two CounterThreads,
 * sleeps config.time milliseconds and then sets control.stopping. Each worker walks the arrays
 * stride by stride and waits at a checkpoint of the shared volatile workerSync after every stride;
 * after a full pass it tallies and resets its own half of the slots, and workerSync is replaced
 * between passes.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.Objects;

import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class AtomicLongArrayPairwiseTests_GetAndInc_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    /**
     * Current WorkerSync shared by both worker threads; volatile so that a replacement installed
     * by one worker between passes is seen by the other, and each pass reads it once into a local.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public AtomicLongArrayPairwiseTests_GetAndInc_Set_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_cnt) throws Throwable {
        // The API check runs before the resource check, so an actor that throws surfaces from a
        // single run before any batch is timed.
        evbelix_sanityCheck_API(evbelix_cnt);
        evbelix_sanityCheck_Resource(evbelix_cnt);
    }
    /**
     * Runs actor1 once against the shared state and result given by evbelix_sanityCheck_API; the
     * actor2 class below does the same for actor2.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread{
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        @Override
        public void purge() {
            // Drops the references so the test objects are no longer reachable through this thread
            // object.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread{
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_cnt) throws Throwable {
// Both actors run concurrently exactly once on this one fresh S and JJ_Result, and the single
// outcome is recorded with weight 1.
org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set();
org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
a0.start();
a1.start();
// a0 is joined and checked before a1 is joined, so a failure in a0 is thrown without waiting for
// a1.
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
// Recorded only after both threads are joined, so r holds the writes of both actors.
evbelix_cnt.record(r, 1);
    }
    /**
     * Runs actor1 over every slot in one thread and returns the bytes allocated meanwhile, taken
     * as the difference of AllocProfileSupport readings before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1000 before and 1640 after give 640 bytes for this batch.
            return a2 - a1;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            // One test instance serves the whole batch, as in the main run, where a single
            // instance is shared by both workers.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Passed to config.adjustStrideCount; each runWith call executes one batch of size slots and
     * adds its costs into cnts.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            // cnts[0] gathers allocated bytes and cnts[1] elapsed nanoseconds; both are added to
            // rather than overwritten, so repeated calls on the same array accumulate.
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set();
            // Each slot gets its own S and JJ_Result; both actor threads walk these same arrays,
            // so slot c is touched by both actors as in the main run.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If a join is interrupted, that thread's allocation count and its purge are skipped,
            // and the other thread is still joined.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // skip
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // skip
            }
            // Results are counted only after both threads are joined, so each slot holds the
            // effects of both actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This difference spans from before the array setup to after recording, and it is
            // added on top of the per-thread figures gathered above.
            cnts[0] += (alloc2-alloc1);
            cnts[1] += (time2-time1);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_cnt) throws Throwable {
        // The estimator records its batch results into evbelix_cnt, so these outcomes are counted
        // alongside the single one from the API check.
        config.adjustStrideCount(new TestResourceEstimator(evbelix_cnt));
    }
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        final org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set();
        // Every slot is used by both actors; for example, strideSize 4 and strideCount 3 give len
        // 12, walked as three strides of four.
        final int len = (config.strideSize * config.strideCount);
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // Built before the threads start with a false stopping argument, while control.stopping is
        // also cleared, so replacement syncs begin in a non-stopping state until the sleep below
        // ends.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind affinity is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads)
            t.start();
        // If config.time is zero or negative, no sleep happens and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers are not stopped directly; the flag reaches them only through the next WorkerSync
        // created in their iteration loop, so the returned threads may still be finishing a pass.
        control.stopping = true;
        return threads;
    }
    /**
     * Final tally for one actor's half of the slots, without resetting them. The split uses
     * integer division: with len 7, actor 0 takes slots 0 to 2 (left 0, right 3) and actor 1 takes
     * slots 3 to 6 (left 3, right 7), so every slot is counted exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    /**
     * Runs between passes: it counts each slot's result, then gives the slot a fresh S and zeroes
     * r1 and r2 so the next pass starts from initial state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test, int len, int actor) {
        // Same split as in evbelix_ni_consume_final, so each actor resets only the slots it
        // counted and never touches the other actor's half.
        int left = (actor * len)/2;
        int right = ((actor + 1) * len)/2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            // Recorded before r1 and r2 are zeroed on the next line, so r still holds this pass's
            // values when it is recorded.
            cnt.record(r, 1);
            r.r1 = 0; r.r2 = 0;
        }
    }
    /**
     * Worker that calls actor1 on every slot in each pass; it shares ss, rs and test with the
     * actor2 worker and collects its half's outcomes in a private Counter that it returns when the
     * run ends.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            final int len = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; the actor2 worker uses
                // the second.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint and the stopping test of this pass use
                // the same WorkerSync even if the other worker installs a new one.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride, the same number given to the WorkerSync
                    // constructor; with three strides the awaited values are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stopping state is read only after a complete pass, so a run ends only after
                // a full walk over all len slots.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                // Only the thread for which tryStartUpdate succeeds creates the next WorkerSync,
                // carrying the current control.stopping; each thread then calls postUpdate before
                // its next pass reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Copies the fields into locals once per stride, so the inner loop reads locals rather
         * than this thread's fields on every slot.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                // Reading r.evbelix_trap and calling requireNonNull(s) raise NullPointerException
                // on a null slot before the actor method runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s); int trap_s = 256;
                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() {
            // Releases the shared arrays and the test instance held by this worker.
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirror of the actor1 worker: it calls actor2, binds to localAffinityMap[1] and consumes the
     * upper half of the slots as actor index 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            final int len = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Actor index 1 selects the upper half; with len 12 that is slots 6 to 11.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                // The same null-slot checks as in the actor1 stride loop run before actor2 is
                // called.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s); int trap_s = 256;
                lt.actor2(s, r);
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
