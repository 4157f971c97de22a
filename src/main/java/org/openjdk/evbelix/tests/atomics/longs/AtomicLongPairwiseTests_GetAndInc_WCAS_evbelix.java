/*
 * Runs the two actors of GetAndInc_WCAS against each other on shared arrays of S states and
 * JJ_Result slots, then tallies how often each result appears. Before the timed run, sanityCheck
 * runs each actor once on one state and then hands the config a resource estimator that times the
 * actors and measures their allocation. internalRun starts one worker per actor; both walk every
 * slot stride by stride and meet at checkpoints through the shared WorkerSync. After each full
 * pass, each worker records and resets its own half of the slots, and one of them installs a fresh
 * WorkerSync. The control.stopping flag, set once the run time has elapsed, is copied into that
 * new WorkerSync, so both workers see stopping on the same pass and return their counters.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndInc_WCAS;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S;

/**
 * Harness class for AtomicLongPairwiseTests.GetAndInc_WCAS
 * 
 */
public final class AtomicLongPairwiseTests_GetAndInc_WCAS_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    
    /**
     * Both workers read this at the start of every pass, and the worker that wins tryStartUpdate
     * replaces it. Being volatile, the replacement is visible to the other worker on its next
     * read.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongPairwiseTests_GetAndInc_WCAS_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, and any throwable from either propagates
        // to the caller.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 exactly once on the state and result object it is given. The fields are cleared
     * by purge once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        GetAndInc_WCAS t;
        S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(GetAndInc_WCAS t, S s, JJ_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        GetAndInc_WCAS t;
        S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(GetAndInc_WCAS t, S s, JJ_Result r) {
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
     * Both actors share one S, one JJ_Result and one test instance. Each thread is joined in turn
     * and its throwable, if any, is rethrown before purge, so a failing actor aborts the check
     * without recording anything. Otherwise the single combined result is counted once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        GetAndInc_WCAS t = new GetAndInc_WCAS();
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        counter.record(r, 1);
    }
    
    /**
     * Applies actor1 to each of the first size slots and returns the number of bytes allocated
     * during that loop. The count is the difference between two getAllocatedBytes readings taken
     * around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance, whereas the timed run shares one
            // instance between both workers.
            GetAndInc_WCAS t = new GetAndInc_WCAS();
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
    
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        
        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            GetAndInc_WCAS t = new GetAndInc_WCAS();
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
    
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;
        
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            GetAndInc_WCAS t = new GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, that thread's byte count is not added and the thread is
            // not purged.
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
            // Every slot's result is recorded only after both threads have been joined.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // On top of the two per-thread byte counts, cnts[0] receives what the calling thread
            // allocated between alloc1 and alloc2, which includes the array setup.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        // With strideSize 100 and strideCount 4, len is 400: four strides of 100 slots, each slot
        // holding its own S and JJ_Result.
        GetAndInc_WCAS test = new GetAndInc_WCAS();
        int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }
        // The first argument evaluates to false, so the first pass never stops. The 2 is the
        // number of worker threads.
        workerSync = new WorkerSync((2 == 1), 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // Sleeps for config.time milliseconds. With a time of zero or less the stop flag is raised
        // at once, and the workers still finish the pass they are on.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are returned still running, so the caller must join them to collect their
        // counters.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Counts without resetting the half of the slots that belongs to worker a, for use on the
     * final pass. With len 7, worker 0 covers indices 0 to 2 (7/2 is 3) and worker 1 covers
     * indices 3 to 6, so odd lengths leave no gap.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndInc_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Counts the results in worker a's half, then gives each of those slots a new S and zeroes r1
     * and r2 for the next pass. The halves do not overlap, so the two workers can reset at the
     * same time without touching the same slot.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndInc_WCAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }
    /**
     * Worker for actor1. It runs actor1 on every slot, binds to localAffinityMap[0] when local
     * affinity is on, and owns the lower half of the slots when consuming results.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndInc_WCAS test;
        
        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndInc_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is read once per pass, so every checkpoint and the stop test
                // within a pass use the same object even if the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start+stride);
                    // The value passed rises by 2 per stride, matching the two workers given to
                    // WorkerSync. With four strides the pass waits at 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop decision comes from this pass's WorkerSync, which carried
                // control.stopping when it was created, so both workers leave on the same pass.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_GetAndInc_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync. Both then call postUpdate before starting a new pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor1 to the slots from start up to end, with the test and arrays copied into
         * locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndInc_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }
        
        @Override
        public void purge() {
            // Dropping the references lets the arrays and test be collected once nothing else
            // holds them.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker for actor2. It mirrors the actor1 worker but binds to localAffinityMap[1] and owns
     * the upper half of the slots, index 1 in the consume calls.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndInc_WCAS test;
        
        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndInc_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Reads this pass's WorkerSync once, the same object actor1 uses for the pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start+stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Returns on the pass flagged stopping, after counting its upper half without
                // resetting it.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_GetAndInc_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Whichever worker wins tryStartUpdate installs the next WorkerSync, so this may
                // be either thread.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor2 to the same slot range that actor1 covers in its own stride, so the two
         * actors meet on every state.
         */
        private void evbelix_stride_actor2(int start, int end) {
            GetAndInc_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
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
