/*
 * Runs the actor1 and actor2 methods of AtomicLongPairwiseTests.AddAndGet_GetAndSet in two threads
 * and tallies each JJ_Result they fill in a Counter. sanityCheck first runs each actor once on one
 * shared pair of objects, then gives config.adjustStrideCount an estimator that times a trial run
 * and counts its allocated bytes. internalRun builds strideSize*strideCount slots, starts both
 * workers, sleeps config.time milliseconds and sets control.stopping. Each worker walks every slot
 * stride by stride and passes WorkerSync checkpoints. It then tallies and resets its own half of
 * the slots, and a fresh WorkerSync is published for the next round until a round's sync reports
 * stopping.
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

public final class AtomicLongPairwiseTests_AddAndGet_GetAndSet_evbelix extends Runner<JJ_Result> {
    
    /**
     * Each worker reads this at the start of a round, and the worker that wins tryStartUpdate
     * replaces it. It is volatile so the other worker sees the replacement; internalRun sets the
     * first one with stopping false.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongPairwiseTests_AddAndGet_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The resource check is reached only if the API check returns, because any actor failure
        // is rethrown first.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the objects it was given; purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongPairwiseTests.AddAndGet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one S and one JR_Result, so the two actors meet on a single state and one
     * result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_GetAndSet t = new AtomicLongPairwiseTests.AddAndGet_GetAndSet();
        
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        
        thread1.start();
        thread2.start();
        
        thread1.join();
        // The first actor's failure is rethrown before thread2 is joined.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        
        counter.record(r, 1);
    }
    /**
     * The long this thread returns is the change in AllocProfileSupport.getAllocatedBytes across
     * its pass over all slots.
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
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        	// Each resource thread uses its own test instance and applies actor1 to slots 0 to
        	// size-1 in index order, so it visits the same slots as actor2.
        	AtomicLongPairwiseTests.AddAndGet_GetAndSet t = new AtomicLongPairwiseTests.AddAndGet_GetAndSet();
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
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        	AtomicLongPairwiseTests.AddAndGet_GetAndSet t = new AtomicLongPairwiseTests.AddAndGet_GetAndSet();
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
     * runWith builds size fresh slots and runs both actors across all of them. It records every
     * result, then adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1].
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
            
            new AtomicLongPairwiseTests.AddAndGet_GetAndSet();
            
            for (int c = 0; c < size; c++) {
            	AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            
            thread1.start();
            thread2.start();
            
            // If the join is interrupted, this thread's byte count is not added and the thread is
            // not purged.
            try {
                thread1.join(); 
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                
            }
            
            try {
                thread2.join(); 
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                
            }
             
            // One record per slot with count 1, so for size 3 the counter receives three records.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets this whole-run byte difference on top of the two per-thread counts
            // added above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // What adjustStrideCount does with the estimator decides which sizes runWith is called
        // with.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_GetAndSet test = new AtomicLongPairwiseTests.AddAndGet_GetAndSet();
        // For example, strideSize 4 and strideCount 3 give 12 slots, and each worker later tallies
        // 6 of them.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        
        // Two parties, one per worker, and not stopping, so the first round always completes with
        // a reset rather than a final tally.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a sync created during the run carries stopping only
        // after the sleep below ends.
        control.stopping = false;
        
        // A failure to bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }
        
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        
        // With time 0 or less, stopping is set as soon as the threads start. Workers still exit
        // only at the end of a round whose WorkerSync was created after that point.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }
        
        control.stopping = true;
        
        // The returned threads are still running here; their counters are their internalRun
        // results.
        return threads;
    }
    
    /**
     * Final tally: records this actor's half of the results without resetting anything. Integer
     * division splits the slots, so for len 5 actor 0 takes slots 0 to 1 and actor 1 takes slots 2
     * to 4. The halves never overlap and together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndSet test, int len, final int actorIndex) {
        final int left = actorIndex*len/2;
        final int right = (actorIndex + 1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Runs between rounds and uses the same halves as the final tally, so each slot is reset by
     * exactly one worker. The result is recorded before r1 and r2 are zeroed, and the slot gets a
     * new S, so the next round starts from fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndSet test, int len, final int actorIndex) {
        final int left = actorIndex*len/2;
        final int right = (actorIndex + 1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }
    
    /**
     * This is an inner class because the worker reads the outer config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndSet test;
        
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndSet test) {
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
        // len and stride repeat internalRun's arithmetic, so the strides exactly tile the arrays.
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<JJ_Result> counter = new Counter<>();
        
        if (config.localAffinity) {
            // actor1 binds to entry 0 of localAffinityMap, and actor2 binds to entry 1.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        
        
        while (true) {
            // The field is copied to a local so the whole round uses one sync even after the other
            // worker publishes a new one.
            WorkerSync sync = workerSync;
            int check = 0;            
            for (int start = 0; start < len; start += stride) {
                evbelix_stride_actor1(start, start + stride);
                // The checkpoint value rises by 2 per stride, so with strideCount 3 each worker
                // waits at 2, 4 and 6 in the same order as its peer.
                check += 2;
                sync.awaitCheckpoint(check);
            }
                        
            // The stop flag is checked only after a full round, so every slot has been through
            // both actors before the final tally.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                return counter;
            }
            
            evbelix_consume_reinit(counter, ss, rs, test, len, 0);
            
            // Only the worker whose tryStartUpdate returns true publishes the next sync, which
            // copies the current control.stopping. Both workers then call postUpdate on the old
            // sync before reading the field again.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }
    
    /**
     * Covers slots start to end-1. The fields are read into locals once per stride instead of once
     * per slot.
     */
    private void evbelix_stride_actor1(int start, int end) {
        AtomicLongPairwiseTests.AddAndGet_GetAndSet lt = test;
        AtomicLongPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            AtomicLongPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            final int trap_r = r.evbelix_trap;
            
            lt.actor1(s, r);
        }
    }
        
        /**
         * Called after the run so the thread no longer holds the slot arrays or the test.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * This worker mirrors EvbelixThread_actor1 but calls actor2, binds to affinity entry 1 and
     * tallies the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndSet test;
        
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndSet test) {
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
            // It takes one sync per round, as in actor1, and both workers wait on matching
            // checkpoint values.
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
            
            // Actor index 1 resets the slots from len/2 to len-1.
            evbelix_consume_reinit(counter, ss, rs, test, len, 1);
            
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }
    
    /**
     * This is the same per-stride loop as actor1 but calls actor2, so both actors work on
     * identical slot ranges.
     */
    private void evbelix_stride_actor2(int start, int end) {
        AtomicLongPairwiseTests.AddAndGet_GetAndSet lt = test;
        AtomicLongPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            AtomicLongPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            final int trap_r = r.evbelix_trap;
            
            lt.actor2(s, r);
        }
    }
        
        /**
         * Clears this worker's references once its counter has been collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
