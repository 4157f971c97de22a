/*
 * Runs a two-thread stress test of AtomicLongPairwiseTests.GetAndSet_CAS, with actor1 and actor2
 * applied to shared arrays of S state objects and JJ_Result records, and each outcome tallied in a
 * Counter. sanityCheck first runs one actor pair on fresh threads to surface exceptions, then
 * passes a TestResourceEstimator to config.adjustStrideCount. internalRun builds strideSize *
 * strideCount slots, starts both workers, and sets control.stopping after config.time
 * milliseconds. Workers walk the slots stride by stride, meeting at WorkerSync checkpoints, and
 * swap in a new WorkerSync between passes; the stopping flag it carries lets both threads end on
 * the same pass.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongPairwiseTests_GetAndSet_CAS_evbelix extends Runner<JJ_Result> {
    
    /**
     * Shared by both workers and replaced between passes by whichever thread wins tryStartUpdate;
     * volatile so the other thread reads the new instance at the start of its next pass.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongPairwiseTests_GetAndSet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-shot API run comes first, so an exception from actor1 or actor2 is rethrown
        // before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 exactly once on the S and JJ_Result shared with the actor2 thread; purge drops
     * the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndSet_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        AtomicLongPairwiseTests.GetAndSet_CAS t;
        S s;
        JJ_Result r;
        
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
        
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndSet_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        AtomicLongPairwiseTests.GetAndSet_CAS t;
        S s;
        JJ_Result r;
        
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
     * Runs both actors at once on one S and one JJ_Result and records that single result with
     * count 1. Throwables are checked for thread1 first, so a failure in actor2 is only rethrown
     * if actor1 finished without one.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndSet_CAS t = new AtomicLongPairwiseTests.GetAndSet_CAS();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // Joining before reading throwable ensures the thread has ended and any error it caught is
        // visible here.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        
        counter.record(r, 1);
    }
    
    /**
     * Returns the difference in AllocProfileSupport.getAllocatedBytes taken around running actor1
     * over the first size slots. Unlike internalRun, it builds its own GetAndSet_CAS instance, so
     * the two resource-check threads do not share a test object.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        S[] ss;
        JJ_Result[] rs;
        int size;
        
        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }
        
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndSet_CAS t = new AtomicLongPairwiseTests.GetAndSet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        
        /**
         * Only the arrays are released; size is a primitive and needs no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Mirror of the actor1 resource thread that runs actor2 over the same arrays and reports its
     * allocation the same way.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        S[] ss;
        JJ_Result[] rs;
        int size;
        
        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }
        
        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndSet_CAS t = new AtomicLongPairwiseTests.GetAndSet_CAS();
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
     * runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1]. cnts[0] receives
     * each worker's own reported allocation plus the allocation measured across the whole call.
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
            
            S[] ls;
            final JJ_Result[] lr;
            // One fresh S and JJ_Result per slot; with size 3, three pairs are built and three
            // results are recorded below.
            ls = new S[size];
            lr = new JJ_Result[size];
            AtomicLongPairwiseTests.GetAndSet_CAS t = new AtomicLongPairwiseTests.GetAndSet_CAS();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged; the method carries on.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Results are recorded only after both threads were joined, so each slot reflects both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
        
    }
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator records into this same counter, so results from any sizing runs are
        // tallied along with the sanity result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndSet_CAS test = new AtomicLongPairwiseTests.GetAndSet_CAS();
        // Total slots per pass; for example strideSize 100 and strideCount 4 give 400 slots, split
        // 200 per actor when results are consumed.
        final int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is never stopping, so each worker always completes at least two
        // full passes before returning; the 2 is the worker count.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a replacement WorkerSync only carries true once the
        // sleep below has ended.
        control.stopping = false;
        // Binding failure is ignored; the workers still run and, with localAffinity set, bind
        // themselves to their mapped CPUs.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // fail to lock affinity
            }
        }
        
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With a time of zero or less, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        control.stopping = true;
        // Returns without joining, so the workers may still be finishing their current pass.
        return threads;
    }
    
    /**
     * Records results for one actor's half of the slots without resetting them. Actor 0 takes [0,
     * len/2) and actor 1 takes [len/2, len); with len 5 that is slots 0..1 and 2..4, so every slot
     * is counted once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_CAS test, final int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    /**
     * Same split as the final variant, but also replaces each S with a fresh one and zeroes the
     * result so the next pass starts from new state. It runs after the pass's last checkpoint.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_CAS test, final int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1);
            // Result objects are reused across passes, so both fields must be cleared after
            // recording.
            r.r1=0;
            r.r2=0;
        }
    }
    
    /**
     * Inner (non-static) class so it can read config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        
        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_CAS test;
        
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to the first entry of localAffinityMap, actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint of this pass uses the same instance even
                // if the other thread installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by 2 per stride, matching the two workers given to
                    // WorkerSync; with strideCount 4 the pass awaits 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag was fixed when this WorkerSync was built, so both workers see the same
                // value and return after the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                AtomicLongPairwiseTests_GetAndSet_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Whichever thread gets true from tryStartUpdate builds the next WorkerSync from
                // the current control.stopping; both threads call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor1 to slots [start, end); fields are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_CAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }
        
        /**
         * Drops the arrays and the test object once the runner no longer needs this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Mirror of the actor1 worker that runs actor2, binds to the second affinity entry and
     * consumes the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        
        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_CAS test;
        
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Second affinity slot, matching actorIndex 1 used when consuming results.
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
                    return counter;
                }
                // Resets only the upper half, leaving the lower half to the actor1 worker.
                AtomicLongPairwiseTests_GetAndSet_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor2 to slots [start, end), the same range actor1 covers in this stride, so
         * both actors act on each S.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_CAS lt = test;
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
            ss = null;
            rs = null;
            test = null;
        }
    }
}
