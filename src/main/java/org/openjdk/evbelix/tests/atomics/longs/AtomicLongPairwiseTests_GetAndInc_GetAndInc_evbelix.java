/*
 * Drives a two-thread stress test in which actor1 and actor2 of
 * AtomicLongPairwiseTests.GetAndInc_GetAndInc run against shared S objects and write into
 * JJ_Result objects, which are then tallied in a Counter. sanityCheck first runs both actors once
 * on fresh objects, then hands a TestResourceEstimator to config.adjustStrideCount so allocation
 * and time per size can be measured. internalRun builds strideSize * strideCount state/result
 * pairs, starts one CounterThread per actor and, after config.time milliseconds, sets
 * control.stopping. The two workers walk the same arrays stride by stride, meeting at checkpoints
 * of a shared WorkerSync; between rounds each counts and resets its own half of the results, and
 * one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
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

public final class AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix extends Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Shared round coordinator for both worker threads; volatile because a worker replaces it at
     * the end of a round while the other worker reads it at the start of the next.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so a failure in either actor
     * surfaces as a thrown Throwable before any estimation starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that calls actor1 on a given test, state and result; used only by the API
     * check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndInc_GetAndInc t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndInc_GetAndInc t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Any exception thrown here is expected to be exposed through throwable(), which
            // evbelix_sanityCheck_API rethrows after join.
            t.actor1(s, r);
        }

        /**
         * Drops the references so the test objects can be collected once the check is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of EvbelixThread_APICheck_actor1 that calls actor2 on the same shared test,
     * state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndInc_GetAndInc t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndInc_GetAndInc t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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

    /**
     * Runs both actors concurrently on one S and one JJ_Result and records the single outcome with
     * weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongPairwiseTests.GetAndInc_GetAndInc();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // a0 is joined and its throwable rethrown before a1 is joined, so when actor1 fails the
        // method exits without waiting on a1 or purging it.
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
        // Recorded only after both threads finished, so the result holds the writes of both
        // actors.
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over every index of the given arrays and returns the
     * bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Samples allocation before and after the loop only, so the returned difference
            // excludes thread setup.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * Uses its own GetAndInc_GetAndInc instance, unlike the API check and the stress run,
         * where both actors share one.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongPairwiseTests.GetAndInc_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * size is left as is; only the arrays are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongPairwiseTests.GetAndInc_GetAndInc();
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
     * Estimator passed to config.adjustStrideCount; each runWith call performs one full two-actor
     * pass at the requested size and adds its cost into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] accumulates bytes and cnts[1] nanoseconds; both are added to, never reset, so
         * repeated calls sum up across runs.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Fresh state and result objects for each index, so each pair sees exactly one actor1
            // call and one actor2 call.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            AtomicLongPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongPairwiseTests.GetAndInc_GetAndInc();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            // Both threads get the same arrays and the same size, so index c is worked on by both
            // actors concurrently.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If join is interrupted, that thread's allocation count is not added and it is not
            // purged; the method still continues.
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
            // Every result is counted with weight 1; with size 1000 that is 1000 recorded outcomes
            // per call.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            // The allocation delta here covers the whole method, including the arrays and objects
            // built above, and is added on top of the per-thread counts already in cnts[0].
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    /**
     * Stride sizing is delegated to config; the estimator records every outcome it produces into
     * the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the data, starts both workers, waits for the configured duration, then asks them to
     * stop; the returned threads are left running and are still to be collected by the caller.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndInc_GetAndInc test = new AtomicLongPairwiseTests.GetAndInc_GetAndInc();
        // Total number of state/result pairs: for strideSize 100 and strideCount 3, len is 300 and
        // each round runs three strides.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // First WorkerSync for two parties, created not-stopping; later ones are created by the
        // workers themselves between rounds.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, so the run goes ahead unbound when affinity cannot be set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Index 0 is actor1 and index 1 is actor2, matching the actorIndex each worker passes to
        // the consume methods and the affinity map slot it binds to.
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }

        // With time zero or negative, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers do not read this flag directly; it is copied into the next WorkerSync a worker
        // creates, which ends the run after that round.
        control.stopping = true;

        // The CounterThreads are returned while possibly still running, each holding the Counter
        // it will return.
        return threads;
    }

    /**
     * Final pass for actor actorIndex: records its half of the results without resetting them or
     * replacing the state objects.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_GetAndInc test, int len, int actorIndex) {
        // Splits [0, len) into two halves by integer division: for len 301, actor 0 gets 0..149
        // and actor 1 gets 150..300, so every index belongs to exactly one actor.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Between-round pass: for its half, records each result, then gives the index a fresh S and
     * zeroed r1 and r2 for the next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_GetAndInc test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            // The old S is replaced rather than reset, so the next round starts from a newly
            // constructed state.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // Reset comes after cnt.record, so the counted value is the one produced in the round
            // just finished.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Stress worker running actor1 over all indices in strides and returning the outcomes it
     * counted for the first half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndInc_GetAndInc test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_GetAndInc test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's WorkerSync reports stopping, then counts its half one
         * last time and returns.
         */
        private Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Snapshot of the current coordinator, used for the whole round even if the other
                // worker installs a new one meanwhile.
                WorkerSync sync = workerSync;

                // Execute the stress run
                int check = 0;
                // Both workers step over the same stride boundaries, so for len 300 and stride 100
                // each calls awaitCheckpoint with 2, 4, then 6.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Checked only after all strides of the round, so a stop never cuts a round short.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Runs before the WorkerSync update, so each worker has counted and reset its own
                // half before the next round starts.
                AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Final sync
                if (sync.tryStartUpdate()) {
                    // Only the worker whose tryStartUpdate succeeds builds the next coordinator,
                    // copying the current control.stopping into it.
                    AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers on the old snapshot, whichever of them created the
                // replacement.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each index in [start, end), reading the fields into locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndInc_GetAndInc lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            // end is start + stride, and len is a multiple of stride, so the last stride ends
            // exactly at len.
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Releases the arrays and test so they can be collected after the thread's results have
         * been taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Stress worker for actor2; same round structure as EvbelixThread_actor1 but counting the
     * second half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndInc_GetAndInc test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_GetAndInc test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors evbelix_iteration_actor1, with actorIndex 1 and affinity map slot 1; the
         * checkpoint sequence must stay identical between the two for the strides to line up.
         */
        private Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second affinity map entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Round-local copy of the shared coordinator, as in actor1.
                WorkerSync sync = workerSync;

                // Execute the stress run
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Final count over indices len/2 up to len before returning.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Counts and resets indices len/2 up to len, leaving the first half to actor1.
                AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Final sync
                if (sync.tryStartUpdate()) {
                    // Same replacement as in actor1; only one of the two calls succeeds per round.
                    AtomicLongPairwiseTests_GetAndInc_GetAndInc_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to each index in [start, end) over the same arrays actor1 is walking.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndInc_GetAndInc lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Releases references once the worker is finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
