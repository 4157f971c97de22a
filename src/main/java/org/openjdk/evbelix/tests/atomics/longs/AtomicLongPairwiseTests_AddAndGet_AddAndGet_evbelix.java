/*
 * Runs a two-thread stress test in which actor1 and actor2 of AddAndGet_AddAndGet operate on the
 * same S object and write into the same JJ_Result, then counts how often each result occurs.
 * sanityCheck first runs both actors once on one pair so any exception is rethrown, then hands
 * TestResourceEstimator to the config, which records results into the same counter and sums
 * allocated bytes and elapsed time. internalRun fills len = strideSize * strideCount pairs, starts
 * both worker threads, sleeps for config.time milliseconds, then raises control.stopping. Each
 * worker walks all pairs stride by stride, meeting the other at WorkerSync checkpoints, then
 * records and resets only its own half of the results.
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

public final class AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced after each round by whichever worker wins tryStartUpdate; volatile so the other
     * worker sees the new instance when it rereads the field at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API run comes first, so an exception thrown by either actor surfaces before any
        // sizing runs are made.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the objects it was given; purge drops the references after the
     * join so they can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_AddAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_AddAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s , r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_AddAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_AddAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s , r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both threads receive the same t, s and r, so the actors race on one pair exactly as in the
     * real run; the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongPairwiseTests.AddAndGet_AddAndGet();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // a0 is joined and checked before a1, so if a0 threw, that throwable propagates and a1 is
        // neither joined nor purged here.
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

        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every index of the arrays and returns the difference of getAllocatedBytes
     * taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        /**
         * Builds its own AddAndGet_AddAndGet instance, so the loop shares only the S and JJ_Result
         * arrays with the actor2 thread.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongPairwiseTests.AddAndGet_AddAndGet();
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
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongPairwiseTests.AddAndGet_AddAndGet();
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
     * runWith builds size fresh pairs, runs both resource threads over them, records every result
     * into the shared counter, and adds bytes to cnts[0] and nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.AddAndGet_AddAndGet t =  new AtomicLongPairwiseTests.AddAndGet_AddAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If the join is interrupted the exception is swallowed, and that thread's allocation
            // is neither added nor purged.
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

            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both thread deltas plus the delta measured around the whole method; for
            // example thread deltas 100 and 120 with an outer delta of 5000 add 5220.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator is bound to the sanity counter, so every pair it runs is tallied there
        // too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_AddAndGet test = new AtomicLongPairwiseTests.AddAndGet_AddAndGet();

        // For example strideSize 100 and strideCount 5 give 500 pairs; each worker runs its actor
        // on all 500, but records only its half.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The 2 matches the two worker threads, and false is the same stopping value the workers
        // later pass from control.stopping when they build the next instance.
        this.workerSync = new WorkerSync(
            false,
            2,
            config.spinLoopStyle
        );

        // Cleared before the workers start so that a renewed WorkerSync built from it does not
        // stop them at once.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is best effort; any exception is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care, allow to proceed
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(
            ls,
            lr,
            test
        ));
        threads.add(new EvbelixThread_actor2(
            ls,
            lr,
            test
        ));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With config.time of zero or less there is no sleep and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, finish
            }
        }

        // Workers only see this once a WorkerSync is built from control.stopping at the end of a
        // round, so at least one more full round runs after it is set; the threads are returned
        // still running.
        control.stopping = true;

        return threads;
    }

    /**
     * Records each result in thread a's half without resetting anything; with len 500, a=0 covers
     * [0,250) and a=1 covers [250,500), and with odd len 5 the halves are [0,2) and [2,5).
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_AddAndGet test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Same half split as the final pass, but each S is replaced and r1 and r2 are zeroed after
     * recording, so the next round starts from fresh state; the halves do not overlap, so the two
     * workers never reset the same index.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_AddAndGet test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner, not static, so it reads the outer config, control and current workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_AddAndGet test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_AddAndGet test) {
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
         * Each pass of the loop is one round over all len pairs, followed either by a stop or by
         * consuming this thread's half and renewing the WorkerSync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.localAffinity) {
                // Pinned to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.workerSync;
                int check = 0;
                // check grows by 2 per stride, matching the two parties, so with strideCount 5 the
                // checkpoints are 2, 4, 6, 8 and 10 and neither worker starts a stride before the
                // other finishes the previous one.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Tested after the round's strides, so the last round is consumed by the final
                // pass instead of being reset.
                if (sync.stopping) {
                    break;
                }
                // Index 0 selects the lower half of the arrays for this thread.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the winner creates the next WorkerSync, carrying the current
                // control.stopping; both threads then call postUpdate on the old instance before
                // rereading the field.
                if (sync.tryStartUpdate()) {
                    AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.workerSync = new WorkerSync(
                        AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.control.stopping,
                        2,
                        AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }

            // The results of the round that observed stopping are recorded here, without
            // resetting.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Copies the fields into locals and runs actor1 on each index in [start, end), using the
         * same S and JJ_Result that actor2 touches at that index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_AddAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

          for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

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
     * Mirrors the actor1 worker but runs actor2, binds to the second affinity entry and consumes
     * the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_AddAndGet test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_AddAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, so both threads reach identical checkpoint values in the
         * same order.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    break;
                }
                // Index 1 selects the upper half, disjoint from the half actor1 resets.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.workerSync = new WorkerSync(
                        AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.control.stopping,
                        2,
                        AtomicLongPairwiseTests_AddAndGet_AddAndGet_evbelix.this.config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Runs actor2 over [start, end) on the pairs actor1 uses in the same stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_AddAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

          for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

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
