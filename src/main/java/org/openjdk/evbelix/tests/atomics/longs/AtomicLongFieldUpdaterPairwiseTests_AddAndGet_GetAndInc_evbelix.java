/*
 * Runs a two-thread stress test of AddAndGet_GetAndInc, in which actor1 and actor2 act on one
 * shared S and write into one shared JJ_Result. sanityCheck first runs a single pair once, then
 * passes a resource estimator to the config to size the strides. internalRun builds len =
 * strideSize * strideCount S/result pairs and starts two CounterThreads that walk every pair
 * stride by stride, meeting at checkpoints of a shared WorkerSync. After config.time ms it sets
 * control.stopping. Each round, each thread tallies and resets its own half of the results; the
 * round whose WorkerSync reports stopping tallies without resetting and returns that thread's
 * Counter.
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

/**
 * Runner typed on JJ_Result, so every outcome recorded by the sanity checks and the worker threads
 * is a JJ_Result counted in a Counter.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndInc_evbelix extends Runner<JJ_Result> {

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Volatile because both worker threads read it at the start of every round, and whichever
     * thread wins tryStartUpdate writes a replacement for the next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Order matters: the API check runs both actors once and rethrows any error they raise before
     * the resource estimator starts allocating arrays.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the single S/result triple of the API check; purge clears the references
     * after join so the objects are not held by the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Starts both actors together on one S and one JJ_Result, joins each in turn and rethrows the
     * first stored throwable, so an error in actor1 is reported even if actor2 also failed.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {

        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc();
        {
            VoidThread t1_ = new EvbelixThread_APICheck_actor1(t, s, r);
            VoidThread t2_ = new EvbelixThread_APICheck_actor2(t, s, r);

            t1_.start(); t2_.start();

            t1_.join();
            if (t1_.throwable() != null) throw t1_.throwable();
            t1_.purge();

            t2_.join();
            if (t2_.throwable() != null) throw t2_.throwable();
            t2_.purge();
        }
        // The single outcome is recorded only after both threads have joined, so r holds the
        // writes of both actors.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every pair of the estimator's arrays and returns the bytes allocated on its
     * own thread during that loop, which becomes its result().
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        /**
         * Uses a fresh test instance rather than the estimator's, and touches every index from 0
         * to size - 1; actor2's thread covers the same indices concurrently.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc();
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
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc();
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

    /**
     * Supplied to config.adjustStrideCount, which calls runWith with trial sizes and reads back
     * the allocation and time totals in results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;
        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * results[0] accumulates bytes and results[1] nanoseconds; both are added to, not
         * overwritten, so repeated calls sum.
         */
        @Override
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            // All S and JJ_Result objects are built before the threads start, so their allocation
            // falls in this method's total but not in the per-thread counts.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            t1_.start(); t2_.start();

            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged; the outcomes are still recorded below.
            try {
                t1_.join();
                results[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2_.join();
                results[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Every result is recorded once with weight 1 after both threads have finished, so the
            // counter sees size outcomes.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }

            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // Bytes are counted twice over: once as the per-thread totals above and once as this
            // method's own measured total.
            results[0] += m2 - m1;
            results[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Records each result in this thread's half without resetting anything; used in the final
     * round, when the pairs will not be run again.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test, int len, int shift) {
        // shift 0 takes [0, len/2) and shift 1 takes [len/2, len); with len = 7 that is 0..2 and
        // 3..6, so for odd len too each index falls in exactly one half.
        int left = shift * len / 2;
        int right = (shift+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c]; AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Same split into halves as the final consume, but the pairs are prepared for the next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test, int len, int shift) {
        int left = shift * len / 2;
        int right = (shift+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c]; AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // Replaces the state object with a new S, so the next round starts from freshly
            // constructed state.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            cnt.record(r, 1);

            // The result is zeroed only after it has been recorded, because the same JJ_Result
            // object is reused in the next round.
            r.r1 = 0; r.r2 = 0;
        }
    }

    /**
     * Sets up the shared arrays and sync, starts both workers, and returns them while they may
     * still be running; they stop only at a round boundary.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc();
        // Both workers read this same product, so they agree on the array length and on the number
        // of strides per round.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 2, matching the
        // two threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are swallowed, so a run without affinity support still goes ahead.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        final ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep, and stopping is set straight after the
        // threads start.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {}
        }
        // Workers do not read control.stopping directly; it is copied into the next WorkerSync a
        // thread creates, and the round run under that sync is the last.
        control.stopping = true;
        return threads;
    }

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test) {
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
         * Loops round after round over all len pairs and returns the counter only when a round's
         * WorkerSync says stopping.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, so every checkpoint and the update calls in
                // this round use the same sync even after another thread replaces workerSync.
                final WorkerSync s = workerSync;

                int check = 0;
                // After each stride the checkpoint target rises by 2, the party count given to
                // WorkerSync, and the thread waits there before running the next stride.
                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    check += 2;
                    s.awaitCheckpoint(check);
                }

                // Tallies only half (shift 0); actor2 tallies the other half, so no result is
                // counted twice.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }

                // By this point both threads have passed the last checkpoint of the round, so
                // resetting this half does not overlap actor2's work on the same pairs.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);

                // Only the thread whose tryStartUpdate succeeds publishes the next WorkerSync,
                // taking its stopping flag from control.stopping at this moment.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // The winner has already written the replacement before calling postUpdate.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs start to end - 1; test, ss and rs are copied into final locals, so
         * the loop reads those fields once per stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc lt = test;
            final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; long trap_s = s.v;

                lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor1 that runs actor2; it uses affinity map entry 1 and the second
     * half (shift 1) of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc test) {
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

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;

                int check = 0;
                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    check += 2;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    // Tallies [len/2, len), the half that actor1's thread does not record.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndInc lt = test;
            final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; long trap_s = s.v;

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
