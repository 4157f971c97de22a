/*
 * Runs a two-thread concurrency test in which actor1 and actor2 of GetAndDec_IncAndGet act on the
 * same shared S objects, and counts the JJ_Result outcomes. sanityCheck runs first: it executes
 * one pair on two threads to surface exceptions, then lets the config tune strideCount from
 * measured time and allocation. internalRun allocates a stride grid of states and results, starts
 * one CounterThread per actor, sleeps for config.time and then raises control.stopping. Each
 * worker walks the whole grid stride by stride, waiting at checkpoints of the volatile workerSync.
 * Between passes it records and resets only its own half of the results.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndDec_IncAndGet;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongArrayPairwiseTests_GetAndDec_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Read once at the start of every pass by both workers. Between passes, the worker that wins
     * tryStartUpdate replaces it, so the next pass uses a fresh barrier.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs a single actor1 call on a shared S and JJ_Result for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndDec_IncAndGet t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(GetAndDec_IncAndGet t, S s, JJ_Result r) {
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
         * Drops the references so the shared objects are not kept alive by the finished thread
         * object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndDec_IncAndGet t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(GetAndDec_IncAndGet t, S s, JJ_Result r) {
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
     * Runs one actor1/actor2 pair concurrently on a single S and JJ_Result. Each thread is joined
     * in turn and any throwable it captured is rethrown. The result is recorded only after both
     * threads have finished without one.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> results) throws Throwable {

        S s = new S();
        JJ_Result r = new JJ_Result();

        GetAndDec_IncAndGet t = new GetAndDec_IncAndGet();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        results.record(r, 1);
    }

    /**
     * Applies actor1 to the first size elements in order and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            return alloc1 - alloc0;
        }

        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            GetAndDec_IncAndGet t = new GetAndDec_IncAndGet();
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

    /**
     * Same as the actor1 resource thread but calls actor2, so both actors touch the same elements
     * of ls and lr.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            return alloc1 - alloc0;
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            GetAndDec_IncAndGet t = new GetAndDec_IncAndGet();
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
     * Measures one run of size elements for adjustStrideCount. cnts[0] collects allocated bytes
     * and cnts[1] collects elapsed nanoseconds, and both are added to rather than overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time0 = System.nanoTime();
            long alloc0 = AllocProfileSupport.getAllocatedBytes();

            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new GetAndDec_IncAndGet();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            // If a join is interrupted, that thread's allocation figure is neither added nor
            // purged, and the method goes on.
            a0.start();
            a1.start();
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Results are recorded only after both joins, so each lr[c] holds the outcome of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // The figure over the whole method is added on top of the per-thread figures already
            // in cnts[0].
            cnts[0] += alloc1 - alloc0;
            cnts[1] += time1 - time0;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        GetAndDec_IncAndGet test = new GetAndDec_IncAndGet();
        // Workers recompute this same product from config, so strideSize and strideCount must not
        // change while they run.
        int len = config.strideSize * config.strideCount;

        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // The first barrier is built with false and expects 2 parties, one per actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the test runs unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With config.time at zero or below, stopping is raised right after the threads start. The
        // workers still finish their current pass and are returned for the caller to collect.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        control.stopping = true;
        return threads;
    }

    /**
     * Final tally after the loop ends. Each actor records its half: for len 10, index 0 covers
     * 0..4 and index 1 covers 5..9. For odd len 5, the split is 0..1 and 2..4, so every element is
     * counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndDec_IncAndGet test, int len, int actorIndex) {
        int left = (actorIndex+0)*len/2;
        int right = (actorIndex+1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Covers the same half split as the final tally but prepares the slot for the next pass. A new
     * S replaces the old one, and the result is recorded before r1 and r2 are cleared, so the
     * values are counted before they are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndDec_IncAndGet test, int len, int actorIndex) {
        int left = (actorIndex+0)*len/2;
        int right = (actorIndex+1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1, pinned to localAffinityMap[0] when local affinity is on. It returns its
     * Counter when the loop stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndDec_IncAndGet test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndDec_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            final GetAndDec_IncAndGet lt = test;
	        final S[] ls = ss;
            final JJ_Result[] lr = rs;

            // One iteration is one full pass over len elements. For strideSize 4 and strideCount
            // 3, len is 12, and the thread waits at checkpoints 2, 4 and 6 after each stride of 4.
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    for (int c = start; c < start + stride; c++) {
                        S s = ls[c];
                        JJ_Result r = lr[c];
                        int trap_r = r.evbelix_trap;
                        Objects.requireNonNull(s);
                        int trap_s = 256;
                        lt.actor1(s, r);
                    }
                    // Both workers advance check by the same step after every stride, so they
                    // reach matching checkpoint values and neither runs more than a stride ahead.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stopping flag comes from the sync used for this pass. Later syncs copy
                // control.stopping at the moment of replacement, so the pass after stop is
                // requested is the last.
                if (sync.stopping) break;
                // Only index 0's half is reset here; actor2's thread resets the other half.
                evbelix_consume_reinit(cnt, ls, lr, lt, len, 0);
                // Only one of the two workers creates the next WorkerSync. postUpdate is still
                // called by both after the replacement.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // The last pass is recorded without reinitialising, since no further pass follows.
            evbelix_ni_consume_final(cnt, ls, lr, lt, len, 0);
            return cnt;
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor2, pinned to localAffinityMap[1], sharing the same S and JJ_Result arrays as
     * actor1. It records only the upper half, at index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndDec_IncAndGet test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndDec_IncAndGet test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            final GetAndDec_IncAndGet lt = test;
	        final S[] ls = ss;
            final JJ_Result[] lr = rs;

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                // Mirrors actor1's loop element by element, so both actors operate on the same S
                // during the same stride before the shared checkpoint.
                for (int start = 0; start < len; start += stride) {
                    for (int c = start; c < start + stride; c++) {
                        S s = ls[c];
                        JJ_Result r = lr[c];
                        int trap_r = r.evbelix_trap;
                        Objects.requireNonNull(s);
                        int trap_s = 256;
                        lt.actor2(s, r);
                    }
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) break;
                // Handles the upper half, from len/2 up to len, leaving the lower half to actor1's
                // thread.
                evbelix_consume_reinit(cnt, ls, lr, lt, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ls, lr, lt, len, 1);
            return cnt;
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
