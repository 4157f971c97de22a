/*
 * Drives the AtomicLongPairwiseTests.GetAndSet_WCAS test with two concurrent actor threads, each
 * calling one actor method on shared S objects and writing into shared JJ_Result objects.
 * sanityCheck first runs the actors once on a single pair, then measures time and allocation over
 * arrays of a given size through config.adjustStrideCount. internalRun then builds strideSize *
 * strideCount pairs, starts two CounterThreads that sweep them stride by stride in step through a
 * WorkerSync, and sleeps for the test time before raising the stop flag. Each worker counts the
 * outcomes for its own half of the array, resets them and repeats until a stop is seen.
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

public final class AtomicLongPairwiseTests_GetAndSet_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Workers replace this between passes; volatile makes the new instance visible to the other
     * worker at the top of its next pass.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongPairwiseTests_GetAndSet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first; an exception rethrown from an actor leaves here and skips the
        // resource step.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared single S and result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndSet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
    
    /**
     * Runs actor2 once on the same S and result as the actor1 thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndSet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads get the same S and JJ_Result, so the one recorded result reflects both actors;
     * a failure is rethrown for actor1 first because it is joined first.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndSet_WCAS t = new AtomicLongPairwiseTests.GetAndSet_WCAS();
        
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
        
        // Records the single outcome with weight 1.
        counter.record(r, 1);
    }
    
    
    /**
     * Runs actor1 over slots 0 to size - 1 and returns the bytes allocated across that loop, taken
     * as the after minus before reading.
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
        
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole loop, so its allocation is counted once rather
            // than per slot.
            AtomicLongPairwiseTests.GetAndSet_WCAS t = new AtomicLongPairwiseTests.GetAndSet_WCAS();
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
     * Same as the actor1 resource thread, but calls actor2 on each slot.
     */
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
            AtomicLongPairwiseTests.GetAndSet_WCAS t = new AtomicLongPairwiseTests.GetAndSet_WCAS();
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
     * Each runWith call adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1], and
     * records every outcome into the sanity-check counter.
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
            AtomicLongPairwiseTests.GetAndSet_WCAS t = new AtomicLongPairwiseTests.GetAndSet_WCAS();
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
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the run still goes on to record results.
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
            // Each slot is recorded with weight 1, so a size of 8 adds 8 observations.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both per-thread deltas plus this whole-run delta; thread deltas 100 and
            // 120 with a run delta of 500 add 720.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        
        AtomicLongPairwiseTests.GetAndSet_WCAS test = new AtomicLongPairwiseTests.GetAndSet_WCAS();
        
        // Each slot is one independent trial; strideSize 4 and strideCount 3 give 12 S/result
        // pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        
        // The first WorkerSync starts with stopping false and two parties; later ones are built by
        // the workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so the first WorkerSync a worker builds does not end
        // the run at once.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // You can safely ignore this exception
            }
        }
        
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        // Both threads share the same arrays and test instance; when counting, actor1 takes the
        // first half and actor2 the second.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        
        // With time 0 or less the flag is raised right after start, yet workers still finish at
        // least two passes: one on the initial WorkerSync and one on the WorkerSync built from the
        // raised flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        
        // Workers never read this flag directly; it takes effect when the next WorkerSync is built
        // from it.
        control.stopping = true;
        
        // The threads are returned without being joined here.
        return threads;
    }
    
    /**
     * Records this actor's half without resetting it, for the last pass. Actor a covers [a*len/2,
     * (a+1)*len/2): for len 12, actor 0 takes 0..5 and actor 1 takes 6..11; for len 5, actor 0
     * takes 0..1 and actor 1 takes 2..4, so the halves never overlap and together cover every
     * slot.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Same halving as the final consume, but it also prepares each slot in the half for the next
     * pass.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // A fresh S gives the next pass a new object for the actors to work on.
            ls[c] = new AtomicLongPairwiseTests.S();
            // The result is recorded before r1 and r2 are zeroed; the reverse order would count
            // zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
    
    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_WCAS test;
        
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_WCAS test) {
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
         * Each pass runs every stride with a checkpoint wait after each one, then counts and
         * resets this worker's half, until a pass ends on a stopping WorkerSync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<JJ_Result> counter = new Counter<>();
            
            if  (config.localAffinity)  {
                // Pinned to the first entry of the affinity map; the actor2 worker uses the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the strides, checkpoints and stop check all use one
                // instance even if the other worker publishes a new one.
                final WorkerSync sync = workerSync;
                
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // check grows by 2 per stride, matching the two parties; with 3 strides the
                    // waits are on 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Only this worker's half is recorded and reset, so each slot is counted once per
                // pass.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                // carrying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on slots start to end - 1, reading the fields into locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_WCAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }
        
        /**
         * Clears the references so the thread no longer holds the arrays or the test.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Mirror of the actor1 worker: binds to affinity entry 1, calls actor2 and counts the second
     * half (a = 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_WCAS test;
        
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_WCAS test) {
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
         * Same pass loop as actor1, with its own counter and the same shared WorkerSync handoff.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<JJ_Result> counter = new Counter<>();
            
            if  (config.localAffinity)  {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    // Uses the same checkpoint numbers as actor1, so both workers wait on 2, 4, 6
                    // and so on for the same strides.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor2 on slots start to end - 1 of the same shared arrays that actor1 sweeps.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_WCAS lt = test;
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
