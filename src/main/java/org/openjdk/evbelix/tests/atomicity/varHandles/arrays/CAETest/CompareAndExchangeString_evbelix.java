/*
 * Runs a two-actor concurrency test on CompareAndExchangeString objects and tallies LLL_Result
 * outcomes in a Counter. The sanity checks run first: one shared object is exercised once by two
 * threads, then a ResourceEstimator runs batches of a chosen stride so the config can tune its
 * stride count. internalRun then allocates localStride state and result pairs shared by both actor
 * threads. Each actor walks every index stride by stride and meets the other at WorkerSync
 * checkpoints. Between rounds each actor arbitrates, records and resets its own half of the
 * arrays. The run ends when control.stopping reaches a freshly built WorkerSync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

/**
 * Runner does the dirty work of actually bootstrapping the tests.
 */
public final class CompareAndExchangeString_evbelix extends Runner<LLL_Result> {
    

    public CompareAndExchangeString_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor or arbiter shows up
        // before any timed batches run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call for the API check; the thread base class keeps any Throwable so the
     * caller can rethrow it after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeString test;
        CompareAndExchangeString s;
        LLL_Result result;
    
        public EvbelixThread_APICheck_actor1(CompareAndExchangeString test, CompareAndExchangeString s, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.s = s;
            this.result = result;
        }

        @Override
        public void internalRun() {
            s.actor1(result);
        }
        
        @Override
        public void purge() {
            // Clearing the references after the join lets the shared test object and result be
            // collected while the runner lives on.
            this.test = null;
            this.s = null;
            this.result = null;
        }
        
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeString test;
        CompareAndExchangeString s;
        LLL_Result result;
    
        public EvbelixThread_APICheck_actor2(CompareAndExchangeString test, CompareAndExchangeString s, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.s = s;
            this.result = result;
        }

        @Override
        public void internalRun() {
            s.actor2(result);
        }
        
        @Override
        public void purge() {
            this.test = null;
            this.s = null;
            this.result = null;
        }
        
    }
    /**
     * Both threads act on the same single test object and result, so this covers one real race;
     * the arbiter runs only after both joins have succeeded.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        CompareAndExchangeString test = new CompareAndExchangeString();
        LLL_Result result = new LLL_Result();
        Thread[] threads = new Thread[2];
        // The first constructor argument is passed as null because only the second one, s, is used
        // by internalRun.
        threads[0] = new EvbelixThread_APICheck_actor1(null, test, result);
        threads[1] = new EvbelixThread_APICheck_actor2(null, test, result);
        for (Thread thread : threads) {
            thread.start();
        }
        VoidThread thread = (VoidThread) threads[0];
        thread.join();
        // Threads are joined in order, so if both fail, actor1's Throwable is the one thrown and
        // actor2 is never joined or purged.
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        thread = (VoidThread) threads[1];
        thread.join();
        if (thread.throwable() != null) {
            throw thread.throwable();
        }
        thread.purge();
        test.arbiter1(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first stepSize pairs and returns the bytes allocated around that loop,
     * as read by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeString[] ss;
        LLL_Result[] rs;
        int stepSize;
    
        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeString[] ss, LLL_Result[] rs, int stepSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.stepSize = stepSize;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, stepSize);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        /**
         * Indexes ss and rs with the same c, so both arrays must hold at least stepSize entries.
         */
        private void evbelix_check_actor1(CompareAndExchangeString[] ss,  LLL_Result[] rs, int stepSize) {
            for (int c = 0; c < stepSize; c++) {
                CompareAndExchangeString s = ss[c];
                s.actor1(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeString[] ss;
        LLL_Result[] rs;
        int stepSize;
    
        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeString[] ss, LLL_Result[] rs, int stepSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.stepSize = stepSize;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, stepSize);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor2(CompareAndExchangeString[] ss,  LLL_Result[] rs, int stepSize) {
            for (int c = 0; c < stepSize; c++) {
                CompareAndExchangeString s = ss[c];
                s.actor2(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one batch of stride fresh state pairs, adding allocated bytes to results[0] and
     * elapsed nanoseconds to results[1], and records every outcome in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] results) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            
            // Create state holders
            CompareAndExchangeString[] ss = new CompareAndExchangeString[stride];
            LLL_Result[] rs = new LLL_Result[stride];
            for (int c = 0; c < stride; c++) {
                CompareAndExchangeString s = new CompareAndExchangeString();
                rs[c] = new LLL_Result();  
                ss[c] = s;              
            }

            // Run every test evaluation
            EvbelixThread_ResourceCheck_actor1 evbelix_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor2 evbelix_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            evbelix_thread_actor1.start();
            evbelix_thread_actor2.start();
            
            try {
                evbelix_thread_actor1.join();
                // Each actor's own allocation figure is added to results[0]; the whole-batch
                // allocation delta is added again at the end.
                results[0] += evbelix_thread_actor1.result();
                evbelix_thread_actor1.purge();                
            } catch (InterruptedException ex) {
                // swallow
            }
            try {
                evbelix_thread_actor2.join();
                results[0] += evbelix_thread_actor2.result();
                evbelix_thread_actor2.purge();
            } catch (InterruptedException ex) {
                // swallow
            }

            // Arbitrate
            for (int c = 0; c < stride; c++) {
                CompareAndExchangeString s = ss[c];
                s.arbiter1(rs[c]);
            }
            
            // Account
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }
            
            long timeNow = System.nanoTime();
            long allocNow = AllocProfileSupport.getAllocatedBytes();

            results[0] += (allocNow - alloc);
            results[1] += (timeNow - time);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        ResourceEstimator resourceEstimator = new TestResourceEstimator(counter);
        // The config calls back into runWith with the strides it wants to try; the counter is
        // filled as a side effect.
        config.adjustStrideCount(resourceEstimator);
    }
    
    // ============================== TEST START ==============================

    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        CompareAndExchangeString[] ss;
        LLL_Result[] rs;
        CompareAndExchangeString test;
    
        public EvbelixThread_actor1(CompareAndExchangeString[] ss, LLL_Result[] rs, CompareAndExchangeString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all localStride pairs until a WorkerSync marked stopping is seen.
         * The exit is then taken only after a full pass.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // For example, strideSize 4 and strideCount 3 give localStride 12, visited as offsets
            // 0, 4 and 8.
            final int localStride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            WorkerSync sync = null;
            int updateState = 0;
            if (config.localAffinity) {
                // Entry 0 of the affinity map binds actor1; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The shared volatile workerSync is read once per round, so a replacement made by
                // either actor takes effect from the next round only.
                sync = workerSync;
                updateState = 0;
                for (int off = 0; off < localStride; off += strideSize) {
                    evbelix_stride_actor1(off, off + strideSize);
                    // Both actors pass the same sequence 2, 4, 6 and so on, one step per stride;
                    // with the three strides above they pass 2, 4 and 6.
                    updateState += 2;
                    sync.awaitCheckpoint(updateState);
                }
                // Stopping is checked only after a full pass over localStride, so the last round
                // is always complete. It is then consumed by evbelix_ni_consume_final instead of
                // being reinitialised.
                if (sync.stopping) {
                    break;
                }
                // Handles only this actor's half of the arrays, so the two actors never arbitrate
                // or reset the same index.
                evbelix_consume_reinit(counter, ss, rs, test, localStride, 0);
                // Only when tryStartUpdate returns true does this thread build the next round's
                // WorkerSync. That new sync copies control.stopping as it is at that moment, which
                // is how a stop request reaches the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate follows any replacement, so the new workerSync is already published
                // when this call runs.
                sync.postUpdate();
            }
           evbelix_ni_consume_final(counter, ss, rs, test, localStride, 0);
           return counter;
        }
        
        private void evbelix_stride_actor1(final int startOffset, final int endOffset) {
            CompareAndExchangeString[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = startOffset; c < endOffset; c++) {
                CompareAndExchangeString s = ss[c];
                LLL_Result r = rs[c];
                // The trap field is read from each result just before the actor is called on it.
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }       
        
    }
    
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        CompareAndExchangeString[] ss;
        LLL_Result[] rs;
        CompareAndExchangeString test;

        public EvbelixThread_actor2(CompareAndExchangeString[] ss, LLL_Result[] rs, CompareAndExchangeString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop over the same arrays and offsets; only the affinity slot, the
         * actor method and actorId 1 differ.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int localStride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            WorkerSync sync = null;
            int updateState = 0;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                updateState = 0;
                for (int off = 0; off < localStride; off += strideSize) {
                    evbelix_stride_actor2(off, off + strideSize);
                    updateState += 2;
                    // The checkpoint value must step exactly as in actor1, or the two actors would
                    // wait on different points.
                    sync.awaitCheckpoint(updateState);
                }
                // As in actor1, stopping is tested only after a full pass.
                if (sync.stopping) {
                    break;
                }
                // actorId 1 selects the upper half of the arrays, leaving the lower half to
                // actor1.
                evbelix_consume_reinit(counter, ss, rs, test, localStride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
           evbelix_ni_consume_final(counter, ss, rs, test, localStride, 1);
           return counter;
        }
        
        private void evbelix_stride_actor2(final int startOffset, final int endOffset) {
            CompareAndExchangeString[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = startOffset; c < endOffset; c++) {
                CompareAndExchangeString s = ss[c];
                LLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Volatile because one actor replaces it between rounds while the other reads it at the start
     * of its next round.
     */
    volatile WorkerSync workerSync;
    
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        final int localStride = config.strideSize * config.strideCount;
        CompareAndExchangeString[] ss = new CompareAndExchangeString[localStride];
        LLL_Result[] rs = new LLL_Result[localStride];
        for (int c = 0; c < localStride; c++) {
            ss[c] = new CompareAndExchangeString();
            rs[c] = new LLL_Result();
        }
        // Both actors get a null test reference; the consume methods take it but index only ss and
        // rs.
        CompareAndExchangeString test = null;
        // The first WorkerSync starts as not stopping, and control.stopping is cleared, so a flag
        // left over from a previous run cannot end this run at once.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // If binding fails, the exception is swallowed and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                //swallow
            }
        }
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                long wait = config.time;
                // An interrupt cuts the sleep short and goes on to request the stop.
                TimeUnit.MILLISECONDS.sleep(wait);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        // Setting this flag does not stop the actors at once: they stop only after the next
        // WorkerSync built from it completes its round.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Final consumption when the run stops. Each actor arbitrates and records its half, with the
     * same split as evbelix_consume_reinit, but allocates nothing new.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, CompareAndExchangeString[] ss, 
                                                    LLL_Result[] rs, CompareAndExchangeString test, int localStride, int actorId) {
        // For localStride 5, actor 0 covers indexes 0 to 1 and actor 1 covers 2 to 4. Integer
        // division gives bounds 0, 2 and 5, so the two halves meet with no gap or overlap, even
        // for odd sizes.
        int startOffset = actorId*localStride/2;
        int endOffset = (actorId+1)*localStride/2;
        for (int offset = startOffset; offset < endOffset; offset++) {
            LLL_Result r = rs[offset];
            CompareAndExchangeString s = ss[offset];
            // Neither state nor result is reset here, because no further round follows the final
            // one.
            s.arbiter1(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Between rounds, each actor arbitrates and records its half, as in evbelix_ni_consume_final.
     * It then gives every index a fresh state object and clears the three result fields for the
     * next round.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, CompareAndExchangeString[] ss, 
                                                LLL_Result[] rs, CompareAndExchangeString test, int localStride, int actorId) {
       int startOffset = actorId*localStride/2;
       int endOffset = (actorId+1)*localStride/2;
       for (int offset = startOffset; offset < endOffset; offset++) {
            LLL_Result r = rs[offset];
            CompareAndExchangeString s = ss[offset];
            s.arbiter1(r);
            // The state is replaced only after arbiter1 has read it; the other actor is in this
            // same inter-round step and does not touch this half.
            ss[offset] = new CompareAndExchangeString();
            counter.record(r, 1);
            // Setting the results back to null keeps values from this round out of the next
            // round's outcomes, which the arbiter and the counter would otherwise mix in.
            r.r1 = null; 
            r.r2 = null; 
            r.r3 = null; 
        }
    }    
}
