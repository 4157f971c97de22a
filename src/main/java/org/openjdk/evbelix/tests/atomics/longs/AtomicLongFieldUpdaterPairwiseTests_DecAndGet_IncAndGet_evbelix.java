/*
 * Runs a two-thread stress test of DecAndGet_IncAndGet, where actor1 and actor2 each call their
 * method on the same S and JJ_Result objects, and tallies the resulting JJ_Result values in a
 * Counter. sanityCheck first runs one pair of calls on fresh threads, then hands stride sizing to
 * config through TestResourceEstimator, which times a batch run and measures its allocation.
 * internalRun then allocates strideSize*strideCount state and result objects shared by both
 * workers, starts the workers, sleeps for config.time milliseconds and sets control.stopping. Each
 * worker walks the arrays stride by stride and meets the other at a WorkerSync checkpoint after
 * each stride. After each pass it tallies and resets its own half of the arrays, and it returns
 * once the WorkerSync it holds reports stopping.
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

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix extends Runner<JJ_Result> {
    /**
     * Volatile because both workers read it at the start of every pass and one of them replaces it
     * between passes; each replacement is built from control.stopping, so setting that flag
     * reaches the workers only through a newly created WorkerSync.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-call API check runs before the resource check, so an exception from either
        // actor stops sanityCheck before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared objects for the API check; purge drops its references once
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Starts actor1 and actor2 at the same time on one shared S and JJ_Result, joins both, and
     * records r only after both joins, so the counter sees the combined effect of both calls.
     */
    @SuppressWarnings("all")
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet();
        VoidThread actor1Thread = new AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        // A throwable from actor1 is rethrown before actor2 is joined, so in that case nothing is
        // recorded and actor2's thread is neither joined nor purged here.
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries and returns allocEnd - allocStart, the bytes that
     * AllocProfileSupport reports as allocated around that loop.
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
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            return allocEnd - allocStart;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole loop, so the measured allocation covers the calls
            // plus this single construction.
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet();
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
     * Mirror of the actor1 resource thread: it calls actor2 on the same arrays and returns the
     * allocation measured around its loop.
     */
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
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            return allocEnd - allocStart;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet();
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
     * Given to config.adjustStrideCount; each runWith call adds bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1] for a run over size fresh state and result pairs.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation are read before the arrays are built, so setup, both threads and
            // recording are all inside the measured span.
            long time1 = System.nanoTime();

            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new AtomicLongFieldUpdaterPairwiseTests_DecAndGet_IncAndGet_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // If a join is interrupted, that thread's result is not added and its purge is
            // skipped.
            try {
                actor1Thread.join();
                // cnts[0] receives each worker's own reported allocation here, and later the
                // change measured on this thread at the end of the run.
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Every result from the sizing run is also recorded with weight 1, so these runs feed
            // the same counter as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    @SuppressWarnings("all")
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Sizing is left to config, which receives the estimator; runWith is invoked from there
        // with the sizes it picks.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet();

        // Both workers index the same arrays, so this product must match the len each worker
        // recomputes; strideSize 10 and strideCount 4 give 40 pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built with stopping false, so every worker starts with at least
        // one pass that ends in reinit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start, because each later WorkerSync takes this value when it
        // is created.
        control.stopping = false;

        // A failed bind is swallowed, and the test runs unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time zero or below there is no sleep and stopping is set at once; the workers still
        // observe it only through a WorkerSync created afterwards.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The threads are returned still running; they finish when a pass ends on a WorkerSync
        // that reports stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results in this actor's half of the arrays without resetting them; with len 7,
     * actor 0 gets [0, 3) and actor 1 gets [3, 7), so the halves neither overlap nor leave gaps.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test, int len, int actor) {
        int left  = (len * (actor))     / 2;
        int right = (len * (actor + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same half split as the final tally, but installs a new S at each index and zeroes
     * the result's two fields after recording it, so the next pass starts from fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test, int len, int actor) {
        int left  = (len * (actor))     / 2;
        int right = (len * (actor + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1: it calls actor1 on every index of every stride but tallies and resets
     * only the first half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test) {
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
            // Recomputed from config, so it has to equal the array length chosen in internalRun.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Entry 0 of the affinity map belongs to actor1 and entry 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per pass, so every checkpoint and the stopping test use
                // the same object even if the other worker replaces workerSync during the pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    // Pick the stride:
                    evbelix_stride_actor1(start, start + stride);

                    // The checkpoint number grows by 2 after each stride; with strideCount 3 the
                    // calls use 2, 4 and 6, and the count restarts at 0 on the next pass.
                    check += 2;

                    // Notify we are done with this stride:
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only a worker whose tryStartUpdate returns true installs the next
                    // WorkerSync; both workers call postUpdate on the old one before looping.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on indices start up to but not including end, one stride of the shared
         * arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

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
     * Worker for actor2: same pass and checkpoint protocol as actor1, bound to affinity entry 1
     * and tallying the second half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet test) {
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

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // Same stride walk and checkpoint numbers as actor1, so both workers reach each
                // checkpoint with the same value.
                for (int start = 0; start < len; start += stride) {
                    // Pick the stride:
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;

                    // Notify we are done with this stride:
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Actor index 1 selects the upper half, [len/2, len).
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    // Resets only the upper half; actor1 resets the lower half, so each index is
                    // recorded and reset once per pass.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on indices start up to but not including end, one stride of the same arrays
         * that actor1 walks.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor2(s, r);
            }
        }

        /**
         * Drops the array and test references after the thread has been joined.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
