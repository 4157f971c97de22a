/*
 * Runs a two-thread stress test of AtomicLongArrayPairwiseTests.IncAndGet_Set, where actor1 and
 * actor2 act on shared S states and write into JJ_Result objects whose outcomes are tallied in
 * Counters. sanityCheck first runs both actors once on a single state, then runs a resource
 * estimate that measures allocated bytes and elapsed time and hands the estimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount states and results,
 * starts two CounterThreads, waits config.time milliseconds when it is positive, then sets
 * control.stopping. Each worker walks the whole array stride by stride, calling awaitCheckpoint
 * after each stride, then records its own half of the results. Between rounds, a WorkerSync shared
 * through a volatile field is replaced; it carries the stop flag that ends the loop.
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

public final class AtomicLongArrayPairwiseTests_IncAndGet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers read this at the start of each round, and either may replace it between rounds,
     * so volatile is what makes a newly published instance visible to the other thread.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_IncAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API run comes before the resource run, so an exception thrown by actor code fails
        // the check before any sizing work is done.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Wraps a single actor1 call for the API check; purge clears the references once the thread
     * has been joined.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
         AtomicLongArrayPairwiseTests.IncAndGet_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.IncAndGet_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.IncAndGet_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors run concurrently on one S and one JJ_Result. Each thread is joined in turn and
     * any throwable it caught is rethrown, so the single result is recorded only when neither
     * actor failed.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.IncAndGet_Set t = new AtomicLongArrayPairwiseTests.IncAndGet_Set();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        
        t1.start();
        t2.start();
        
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        
        cnt.record(r, 1);
    }

    /**
     * Returns the difference of AllocProfileSupport.getAllocatedBytes taken before and after
     * running actor1 over every index, which is the allocation cost this thread adds.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls,
                                       JJ_Result[] lr,
                                       int size) {
            // One test instance serves all size indices, so only the actor calls themselves add to
            // the measured allocation.
            AtomicLongArrayPairwiseTests.IncAndGet_Set t = new AtomicLongArrayPairwiseTests.IncAndGet_Set();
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

    /**
     * Mirror of the actor1 resource thread, driving actor2 over the same arrays at the same
     * indices.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls,
                                       JJ_Result[] lr,
                                       int size) {
            AtomicLongArrayPairwiseTests.IncAndGet_Set t = new AtomicLongArrayPairwiseTests.IncAndGet_Set();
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
     * Sizing probe: runWith runs both actors over size fresh states, records each result into cnt,
     * and adds its cost to sizeAndTime, with bytes in slot 0 and nanoseconds in slot 1.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] sizeAndTime) {
            long start = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();
            
            // Every index is filled before either thread starts, so both actors see the same S and
            // JJ_Result at each index.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.IncAndGet_Set t = new AtomicLongArrayPairwiseTests.IncAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                    lr[c] = r;
                    ls[c] = s;
                }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            
            t1.start();
            t2.start();
            
            // An interrupt is swallowed here: that thread's byte count is then not added and it is
            // not purged, but its results are still recorded below.
            try {
                t1.join();
                sizeAndTime[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            
            try {
                t2.join();
                sizeAndTime[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Results are recorded only after both joins, so each JJ_Result holds what both actors
            // wrote to it.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long finish = System.nanoTime();
            long memFinish = AllocProfileSupport.getAllocatedBytes();
            // This delta covers the whole call, including the array setup, and is added on top of
            // the two per-thread deltas added above.
            sizeAndTime[0] += (memFinish - memStart);
            sizeAndTime[1] += (finish  - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // Every runWith call made through the estimator also records its results into cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.IncAndGet_Set test = new AtomicLongArrayPairwiseTests.IncAndGet_Set();
        
        // With strideSize 100 and strideCount 4, len is 400: both actors cover indices 0..399,
        // then actor1 consumes 0..199 and actor2 consumes 200..399.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync starts with stopping false and is built with 2, the number of
        // worker threads, so the first round never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // The flag is reset before the threads start, so a value left by a previous call cannot
        // end the first round early.
        control.stopping = false;

        // If binding fails, the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, no bind would be made.
            }
        }

        // Setup the threads to hammer.
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // Stir the threads, pretend like it is work.
        if (config.time > 0) {
            // An interrupt only cuts the wait short; stopping is still set below.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // This does not stop the workers at once. The next WorkerSync a worker creates copies this
        // flag, and the round run under it ends through consume_final. The caller gets the
        // still-running threads and collects their counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Last-round consumer: it records each result in this actor's half without resetting anything,
     * since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, 
                                                 AtomicLongArrayPairwiseTests.S[] ls, 
                                                 JJ_Result[] lr,
                                                 AtomicLongArrayPairwiseTests.IncAndGet_Set test,
                                                 int len, int actorIndex) {
        // The integer bounds split the array into two halves that share no index and leave none
        // out. With len 7, actor 0 takes [0,3) and actor 1 takes [3,7).
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            
            cnt.record(r, 1);
            
            
            
        }
    }

    /**
     * Between-round consumer for this actor's half: it records each result, then restores the
     * starting conditions for the next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, 
                                               AtomicLongArrayPairwiseTests.S[] ls, 
                                               JJ_Result[] lr,
                                               AtomicLongArrayPairwiseTests.IncAndGet_Set test,
                                               int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            // Fresh state and zeroed r1/r2 mean each round starts from initial values. Recording
            // comes before zeroing, so the observed outcome is kept.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * An inner class because it reads the outer config, control and workerSync; it runs actor1 and
     * consumes half 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_Set test;
        
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_Set test) {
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
            int stride = config.strideSize;
            Counter<JJ_Result> v = new Counter<>();
            
            if (config.localAffinity) {
                // The binding is taken from slot 0 of the affinity map; actor2 uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // A snapshot for the whole round, since the other worker may publish a replacement
                // before this thread reaches the stop check.
                WorkerSync sync = workerSync;
                int checkpoints = 0;
                // Every stride visits the full array, not just this actor's half, so both actors
                // touch every index.
                for (int d = 0; d < len; d += stride) {
                    evbelix_stride_actor1(d, d + stride);
                    // The count passed to awaitCheckpoint grows by 2 per stride; with strideCount
                    // 3 the values are 2, 4 and 6.
                    checkpoints += 2;
                    sync.awaitCheckpoint(checkpoints);
                }

                // This stopping value was fixed when the snapshot instance was built from
                // control.stopping, so both workers see the same decision for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(v, ss, rs, test, len, 0);
                    return v;
                }

                // This resets only half 0, so each index is reset by exactly one thread.
                evbelix_consume_reinit(v, ss, rs, test, len, 0);

                // When tryStartUpdate returns true, this thread publishes the next WorkerSync,
                // built from the current control.stopping. postUpdate is called whether or not
                // this thread won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int l, int r) {
            AtomicLongArrayPairwiseTests.IncAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            
            for (int c = l; c < r; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r_ = lr[c];

                // Touch the trap field to null-check the result.
                int trap_r = r_.evbelix_trap;
                Objects.requireNonNull(s); // Make sure s is a valid reference.
                int trap_s = 256;
                // Calls actor1 with this index's state and result; actor2 receives the same pair
                // at the same index from the other thread.
                lt.actor1(s, r_);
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
     * Mirror of EvbelixThread_actor1 that runs actor2, binds to affinity slot 1 and consumes half
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_Set test;
        
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_Set test) {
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
         * This follows the same round protocol as actor1; since both threads share the WorkerSync
         * snapshot, they end on the same round.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> v = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int d = 0; d < len; d += stride) {
                    evbelix_stride_actor2(d, d + stride);
                    checkpoints += 2;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(v, ss, rs, test, len, 1);
                    return v;
                }

                // This resets only half 1, so together with actor1 every index gets new state
                // before the next round.
                evbelix_consume_reinit(v, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int l, int r) {
            AtomicLongArrayPairwiseTests.IncAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            
            for (int c = l; c < r; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r_ = lr[c];

                // Touch the trap field to null-check the result.
                int trap_r = r_.evbelix_trap;
                Objects.requireNonNull(s); // Make sure s is a valid reference.
                int trap_s = 256;
                lt.actor2(s, r_);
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
