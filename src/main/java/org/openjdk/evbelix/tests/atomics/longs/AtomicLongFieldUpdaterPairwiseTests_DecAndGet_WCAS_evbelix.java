/*
 * Runs the two actors of the decrement-and-get versus CAS pair test concurrently on long-field
 * state objects and tallies the outcomes each pair records. A sanity check first runs both actors
 * once on one shared state object, then measures time and allocation per batch so the config can
 * adjust its stride count. The main run fills len = strideSize * strideCount state/result pairs
 * and starts two counter threads that sweep them stride by stride, meeting at a shared WorkerSync
 * after each stride. At each round's end each thread counts and resets its half of the results,
 * and the threads stop when the sync they used was built with stopping set.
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

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. Each worker reads it once
     * per round, so both use the same instance for a whole round.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable{
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Thread wrapper for the API check that runs actor1 once on the state and result it shares
     * with the actor2 wrapper.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
         * Drops references after join so the test objects can be collected.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor2(s, r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Both actors get the same s and r, so the single recorded result comes from their real
     * interleaving. Each thread's throwable is checked only after its join, and the first one
     * found is rethrown before the other thread is checked.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable{
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) { throw a0.throwable(); }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); }
        a1.purge();
        cnt.record(r, 1L);
    }
    /**
     * Runs actor1 over every index of a batch and returns how many bytes this thread allocated
     * while doing so.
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
            // The before and after readings bracket only the actor loop, so the returned
            // difference covers just this thread's work on the batch.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole batch, like the single shared test object in the
            // main run.
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Counterpart of the actor1 resource thread, running actor2 over the same arrays so each index
     * is hit by both actors.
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
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs one batch of the given size and adds its cost to cnts, with bytes in cnts[0] and
     * nanoseconds in cnts[1], so the config can size strides from it.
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
            // State and result objects are built before the threads start, so their allocation
            // falls inside the outer reading but outside the per-thread readings.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS();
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
            try {
                a0.join();
                // If join is interrupted, the result, purge and addition for that thread are
                // skipped and the method goes on.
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
            // Each batch result is recorded once, so outcomes seen during estimation also reach
            // the sanity counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] now holds both per-thread deltas plus the whole-batch delta, and the batch
            // delta already spans the thread work.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable{
        // adjustStrideCount calls runWith on the estimator and may change config.strideCount
        // before internalRun reads it.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS();
        // All state is preallocated, so stride loops do no setup allocation. For example,
        // strideSize 100 and strideCount 5 give 500 pairs.
        int len = config.strideSize * config.strideCount;
        
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        
        // The first sync is built with stopping false, so at least one full round always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so a new sync built before the timed sleep ends does
        // not start out stopping.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Bad luck
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> thread : threads) {
            thread.start();
        }
        // With a time of zero or less, the stop flag is set right after start, and the threads
        // stop after their first or second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The flag is only read when a new WorkerSync is built, so workers stop after the round
        // that runs on a sync made after this point.
        control.stopping = true;
        return threads;
    }
    /**
     * Final tally of one thread's half without resetting it. For a = 0 and len = 7, left = 0 and
     * right = 3, and for a = 1 it covers 3 to 7, so the two halves cover every index once with no
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Same halving as the final tally, but each state is swapped for a fresh one and both result
     * fields are zeroed after recording, so the next round starts clean. Each thread touches only
     * its own half, so the two threads never reset the same index.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }
    /**
     * Counter thread for actor1. Its sweep order and checkpoint count must match the actor2
     * thread, or the checkpoints would not pair up.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test;
        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test) {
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
            // Computed per thread from config, so both threads sweep the same len that internalRun
            // allocated.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a sync swapped in by the other worker mid-round does not
                // affect this round's checkpoints.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by 2 per stride, matching the worker count of 2 given to
                    // WorkerSync, so each checkpoint waits for both actors to finish the same
                    // stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop flag comes from the sync built at the end of the last round, not from
                // control directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only one worker builds the next sync, and postUpdate follows on both paths so
                // neither thread starts a round before the new sync is set.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Copies the fields into locals before the loop, then runs actor1 on each index from start
         * up to but not including end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS lt = test;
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
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Counter thread for actor2, the same as the actor1 thread except that it runs actor2, binds
     * to affinity slot 1 and consumes the upper half, a = 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test;
        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS test) {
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
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Whichever worker wins the update builds the next sync, with the current value of
                // control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Same stride sweep as actor1 but calling actor2. Both threads go through the same indices
         * in the same order, so each pair is hit by both actors within one stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_WCAS lt = test;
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
         * Drops the array and test references once the thread is finished.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
