/*
 * Drives the DecAndGet_DecAndGet pair of actors from AtomicLongPairwiseTests as a two-thread run
 * over arrays of S states and JJ_Result slots. sanityCheck first runs both actors once on a single
 * state. It then hands a TestResourceEstimator to config.adjustStrideCount, which runs the actors
 * over arrays of a given size and reports allocation and time. internalRun fills len = strideSize
 * * strideCount slots, starts EvbelixThread_actor1 and EvbelixThread_actor2, and sets
 * control.stopping after config.time milliseconds. Each worker sweeps the arrays stride by stride
 * through a shared WorkerSync, then records and resets its half of the results, until a round's
 * WorkerSync carries stopping.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Every outcome counted here is a JJ_Result. The config and control used below are not declared in
 * this class and come through Runner.
 */
public final class AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    /**
     * Each worker reads this once at the top of a round and keeps that copy for the whole round;
     * one worker replaces it at each round's end.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The API check runs before the resource check, so a failure thrown by either actor ends
     * sanityCheck before any stride sizing happens.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once against the t, s and r it was given; being static, it gets everything
     * through its constructor and nothing from the runner.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
         * Drops the references after the join so the finished thread object no longer keeps the
         * test, state and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
        
    }
    
    /**
     * Runs actor2 on the same three objects as actor1's thread, so both actors race on one S and
     * write into one JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
     * Minimal end-to-end run with one state, one result and one test instance, starting both
     * actors before either is joined. The first throwable found is rethrown, with thread1 checked
     * before thread2. Only when both finish without one is r recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongPairwiseTests.DecAndGet_DecAndGet();
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        // purge runs only after the throwable check passes, so a thrown failure leaves that
        // thread's fields in place.
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        counter.record(r, 1);
    }
    
    /**
     * Resource-check worker whose long result is the change in getAllocatedBytes read just before
     * and just after its sweep, so only the loop is measured.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }
        
        /**
         * Uses its own DecAndGet_DecAndGet instance, but the arrays are shared with the actor2
         * thread, so each slot c is acted on by both threads. size must not exceed either array's
         * length.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongPairwiseTests.DecAndGet_DecAndGet();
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
     * Same as the actor1 resource check but calls actor2, over the same shared arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }
        
        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongPairwiseTests.DecAndGet_DecAndGet();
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
     * Each runWith call builds size fresh states and results, runs both actors over them on two
     * threads, records every result into counter and adds its measurements into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * cnts[0] collects bytes: each worker's own delta, then the delta this method sees between
         * its first and last reading. cnts[1] collects nanoseconds for the whole call, including
         * array setup and recording. Both are added to rather than overwritten, so repeated calls
         * accumulate. With size 0 the arrays are empty, the workers do nothing and only fixed
         * overhead is counted.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongPairwiseTests.DecAndGet_DecAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread thread1 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // An interrupt while joining skips that thread's result and purge; the other thread is
            // still joined and every slot is still recorded.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            // Recording comes after both joins, so each slot counted holds the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }
    
    /**
     * Stride sizing is left to config.adjustStrideCount, which drives the estimator; results it
     * records land in the same counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.TestResourceEstimator(counter));
    }
    
    /**
     * Sets up and starts the timed run but does not join; the running threads are returned so the
     * caller can collect each one's Counter.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.DecAndGet_DecAndGet test = new AtomicLongPairwiseTests.DecAndGet_DecAndGet();
        // For example strideSize 4 and strideCount 3 give len 12 slots, which each worker sweeps
        // in three strides of four.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        
        // The first WorkerSync is built with stopping false and 2 parties, one per actor; every
        // later one is built by a worker at a round's end.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so any WorkerSync a worker builds before the timed
        // wait ends carries false.
        control.stopping = false;

        // If run locally, prefer to do our own affinity
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_actor1(ls, lr, test));
        threads.add(new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.EvbelixThread_actor2(ls, lr, test));
        
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // With config.time at 0 or below there is no wait, so stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // built from control.stopping. For example, set during round 1, it goes into round 2's
        // sync, so the workers stop after completing round 2.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Counts each result in this actor's half once and resets nothing, because it runs only on the
     * final round. With len 7, actor 0 takes slots 0 to 2 and actor 1 takes 3 to 6, so every index
     * falls in exactly one half even for odd len.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_DecAndGet test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            {
                cnt.record(r, 1);
            }
        }
    }
    
    /**
     * Uses the same split as evbelix_ni_consume_final, so each thread resets only its own half.
     * That half may be touched here while the other thread still reads or resets its own.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_DecAndGet test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            {
                {
                    // A fresh S replaces the used one, so the next round's actors start from a new
                    // state rather than the one left by this round.
                    ls[c] = new AtomicLongPairwiseTests.S();
                }
                // Recording happens before r1 and r2 are zeroed; the reverse order would count
                // zeros instead of the observed values.
                cnt.record(r, 1);
                r.r1 = 0;
                r.r2 = 0;
            }
        }
    }
    
    /**
     * Non-static so it can read config, control and the volatile workerSync of the enclosing
     * runner; it works on actor index 0, the lower half.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet test;
        
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round sweeps all len slots in strides, waiting at a checkpoint after each. It then
         * either does the final consume and returns its counter, or reinitialises its half, takes
         * part in replacing the WorkerSync and loops.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
            if (config.localAffinity) {
                // Pins this thread to the first entry of localAffinityMap; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round so every checkpoint and the stopping test in a round use
                // the same object, even after a replacement is published.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, the same as the party count given to
                    // WorkerSync; with strideCount 3 this thread waits at 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping is tested only after a full sweep, so the last round's results are
                // complete before they are counted.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread for which tryStartUpdate returns true publishes the next
                // WorkerSync, built with the current control.stopping. Both threads then call
                // postUpdate on the old sync before rereading the field.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
        }
        
        /**
         * Reads the three fields into locals once per stride, then applies actor1 to each slot
         * from start up to, but not including, end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }
        
        /**
         * Nulls the arrays and the test; the Counter returned by internalRun is not held by this
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
    }
    
    /**
     * Same round loop as EvbelixThread_actor1 but calls actor2, binds to localAffinityMap[1] and
     * uses actor index 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet test;
        
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Its checkpoints and stop decision go through the same WorkerSync instance as actor1's,
         * so neither thread starts a new round while the other is still on the old one's
         * checkpoints.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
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
                    // Actor index 1 consumes from len/2 upward; with len 12 that is slots 6 to 11.
                    org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests_DecAndGet_DecAndGet_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Either thread may win tryStartUpdate; whichever does publishes the replacement
                // that both read next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
        }
        
        /**
         * Same per-stride sweep as actor1's but calls actor2 on the same slots, so both actors
         * meet on each S.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_DecAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }
        
        /**
         * Nulls the arrays and the test once the thread's work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
    }
    
}
