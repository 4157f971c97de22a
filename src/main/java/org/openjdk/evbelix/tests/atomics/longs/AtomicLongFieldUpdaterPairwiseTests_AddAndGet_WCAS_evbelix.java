/*
 * Runs a two-thread stress test of AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS, where
 * actor1 and actor2 act on the same S instance and write into the same JJ_Result, and tallies the
 * outcomes in a Counter. sanityCheck first runs one pair on fresh threads so any exception is
 * rethrown, then runs trial sweeps through a ResourceEstimator passed to config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount state/result pairs and starts two CounterThreads
 * that sweep them stride by stride, meeting at checkpoints of the shared WorkerSync. It then
 * sleeps config.time ms and sets control.stopping, which reaches the workers only through the next
 * WorkerSync they build.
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

public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced once per pass by whichever worker wins tryStartUpdate; volatile so the other worker
     * reads the new instance at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs first, so a Throwable from either actor ends sanityCheck before any
        // resource sweep is made.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared s and r; purge drops the references once the caller has
     * joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both threads get the same S and JJ_Result, so they race on one instance. Each join is
     * followed by a throwable check, so a failing actor is rethrown and nothing is recorded;
     * otherwise the one result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS();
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


        cnt.record(r, 1);
    }

    /**
     * Its long result is the change in AllocProfileSupport.getAllocatedBytes() around a loop that
     * applies actor1 to every pair from 0 to size-1.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own test instance, while internalRun hands one
            // shared instance to both workers.
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS();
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
     * Same as the actor1 resource thread, but applies actor2 to the same arrays.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS();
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
     * Each runWith call does one full sweep of size fresh pairs. It adds allocation deltas into
     * cnts[0] and elapsed nanoseconds into cnts[1], and records every result into the shared
     * counter.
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
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If join is interrupted, result and purge are skipped for that thread, so its
            // allocation delta is not added to cnts[0].
            try {
                a0.join();
                cnts[0] += (a0.result());
                a0.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                a1.join();
                cnts[0] += (a1.result());
                a1.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            // Results are read only after both joins, so each recorded JJ_Result holds what both
            // actors wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] thus sums both workers' deltas plus the delta around this whole call, which
            // also covers the arrays and objects built above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * Results from these trial sweeps go into the same counter cnt that the API check records
     * into.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS();
        // One state/result pair per slot, for example strideSize 256 and strideCount 4 give 1024
        // pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first generation is built with stopping false, for two workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, because each later WorkerSync copies this flag when it
        // is built.
        control.stopping = false;
        // Binding the launching thread is best effort; an exception from tryBind is ignored and
        // the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore error: do not break
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the stop flag is set at once. Workers still finish at least two full
        // passes, because the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Threads are returned without being joined; the caller collects their counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Worker a handles indices a*len/2 up to (a+1)*len/2. For len 1024, a=0 gets 0 to 511 and a=1
     * gets 512 to 1023; for len 5 the split is [0,2) and [2,5), so every index belongs to exactly
     * one worker. Results are recorded without being reset.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Covers the same half as the final pass, but after recording it gives the slot a fresh S and
     * zeroes r1 and r2 in the reused JJ_Result, so the next pass starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class rather than static, since it reads the runner's config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test) {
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
            int len = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to affinity map slot 0 and actor2 to slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot held for the whole pass, since the field may be swapped by the other
                // worker during update.
                WorkerSync sync = workerSync;
                int checkWork = 0;
                for (int c = 0; c < len; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by the worker count each stride, so after the k-th stride the
                    // checkpoint value is 2k.
                    checkWork += 2;
                    sync.awaitCheckpoint(checkWork);
                }
                // Stopping is only checked after a complete sweep, so a pass is never cut short.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate builds the next generation, copying the
                // current control.stopping; both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each pair from start up to end, reading the arrays and test through
         * locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS lt = test;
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
     * Mirrors the actor1 worker, but calls actor2, binds to affinity slot 1 and consumes the upper
     * half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS test) {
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
            int strideSize = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkWork = 0;
                for (int c = 0; c < len; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkWork += 2;
                    sync.awaitCheckpoint(checkWork);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    // The stop flag set by internalRun reaches actor2 only through this newly
                    // built WorkerSync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to each pair from start up to end, on the same arrays that actor1 sweeps.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_WCAS lt = test;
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

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
