/*
 * Runs the two actors of IncAndGet_Set at the same time on shared S objects and tallies the
 * JJ_Result outcomes they produce. sanityCheck first runs the actors once on a single S so that a
 * thrown error surfaces early. It then runs a sized trial whose allocation and time figures are
 * passed to config.adjustStrideCount. internalRun fills arrays of strideSize * strideCount
 * S/result pairs, starts one worker per actor and sets control.stopping after config.time
 * milliseconds. Each worker sweeps the arrays stride by stride in step with the other through a
 * shared WorkerSync, then records and resets its own half before the next round.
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

public final class AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix extends Runner<JJ_Result> {
    /**
     * Round barrier shared by both workers. It is volatile because one worker replaces it while
     * the other reads it at the top of each round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so if it throws, the resource sizing below never runs.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the S and result it shares with actor2; purge drops the references once
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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

    /**
     * Counterpart of the actor1 holder, calling actor2 on the same shared S and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set();
        VoidThread a0, a1;
        a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both threads start before either is joined, so the two actors can overlap on the one S.
        a0.start(); a1.start();
        // actor1 is joined and checked first, so its throwable is rethrown before actor2 is
        // joined.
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
        // The single outcome is recorded with weight 1 after both actors have finished.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in AllocProfileSupport's byte
     * count across that loop.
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
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves every index, as in internalRun.
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set();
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
     * Same as the actor1 resource thread but calls actor2, over the same arrays and indices.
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
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set();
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
     * Trial run handed to config.adjustStrideCount; every outcome it produces is also recorded in
     * the given counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * size is the number of S/result pairs. cnts[0] collects bytes and cnts[1] nanoseconds,
         * and both are added to rather than overwritten, so repeated calls sum.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            // Both threads get the same arrays, so pair c is hit by actor1 and actor2 just as in a
            // real run.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start(); a1.start();
            // If the join is interrupted, that thread's byte count is not added and the thread is
            // not purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Outcomes are recorded only after both joins, so each result has been written by both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the array setup as well as the run, and it is added on top of the
            // per-thread counts already in cnts[0].
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    /**
     * Sizing depends on the estimator's runWith figures; outcomes from those trial runs also land
     * in cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test = new AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set();
        // For example, strideSize 4 and strideCount 3 give 12 pairs, swept as three strides.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first round's barrier is built with stopping false for 2 workers, so the workers
        // always complete at least one round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        // Both workers share the same arrays and the same test instance; they are told apart only
        // by which half they consume.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // When time is zero or less, no sleep happens and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers only see this through the next WorkerSync, which is built from control.stopping,
        // so they finish one more full round before leaving their loops.
        control.stopping = true;
        // The threads are returned still running; they are not joined here.
        return threads;
    }

    /**
     * Records this worker's half without resetting it, used after the last round. The half for
     * worker a runs from a*len/2 up to (a+1)*len/2, so for len 5 worker 0 takes indices 0-1 and
     * worker 1 takes 2-4, with no gap or overlap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same half split as the final consume, but each pair is also prepared for the next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A freshly built S replaces the used one, so the next round starts from a newly
            // constructed state.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // The outcome is recorded before r1 and r2 are zeroed; swapping these steps would
            // record zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class rather than static, because it reads the runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test) {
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
         * Repeats full sweeps over all len pairs until a round's WorkerSync reports stopping, then
         * returns this worker's counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map, and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round, so the whole round uses one barrier even if
                // the other worker installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                // With stride 4 and len 12 the strides are [0,4), [4,8) and [8,12), with
                // checkpoints 2, 4 and 6. This keeps both workers within one stride of each other.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // A stopping round still ends with the final consume below, so its outcomes are
                // recorded too.
                if (sync.stopping) break;
                // Worker 0 records and resets the first half of the pairs.
                AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate installs the next barrier, which
                // carries the current control.stopping.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate whether or not they won the update.
                sync.postUpdate();
            }
            AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Runs actor1 on pairs start up to but not including __end, reading fields into locals
         * once before the loop.
         */
        private void evbelix_stride_actor1(int start, int __end) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < __end; c++) {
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
     * Mirrors the actor1 worker, using affinity slot 1 and consuming the second half of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set test) {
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
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                // Worker 1 records and resets the second half, from len/2 to len.
                AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the second half of the last round without resetting it.
            AtomicLongFieldUpdaterPairwiseTests_IncAndGet_Set_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Runs actor2 on pairs start up to but not including __end.
         */
        private void evbelix_stride_actor2(int start, int __end) {
            AtomicLongFieldUpdaterPairwiseTests.IncAndGet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < __end; c++) {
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
