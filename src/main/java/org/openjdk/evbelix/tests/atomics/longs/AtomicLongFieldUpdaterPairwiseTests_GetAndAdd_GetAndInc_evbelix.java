/*
 * Runs the two actors of GetAndAdd_GetAndInc at the same time against shared S objects and tallies
 * the JJ_Result outcomes in Counters. sanityCheck first runs one pair of actors on a single
 * object, then hands a resource estimator to the config to size the run. internalRun allocates
 * strideSize * strideCount state/result slots and starts one CounterThread per actor. Both threads
 * sweep every slot stride by stride, meeting at WorkerSync checkpoints. After each full sweep,
 * each thread tallies its half of the results and resets that half. The main thread sleeps for
 * config.time, then raises control.stopping, which the workers see only through the next
 * WorkerSync they install.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndInc_evbelix extends Runner<JJ_Result> {
    /**
     * Replaced between rounds by the worker whose tryStartUpdate succeeds; volatile so the other
     * worker reads the new instance at the top of its next round.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndInc_evbelix(ForkedTestConfig config) {
            super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check uses a single slot and rethrows actor exceptions, so failures surface
        // before the more expensive resource sizing runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Holds t, s and r only until purge, so the join-and-purge sequence in evbelix_sanityCheck_API
     * can drop the references once the actor has finished.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t;
        S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    } 
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t;
        S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t, S s, JJ_Result r) {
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
     * Runs actor1 and actor2 once each on fresh threads over one shared S and one shared
     * JJ_Result, rethrowing the first throwable found in thread order, then records the single
     * outcome.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        
        // Both threads are joined before the record, since the result is complete only after both
        // actors have written to r.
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
    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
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
            // The returned figure is the change in AllocProfileSupport.getAllocatedBytes across
            // the whole loop, which runWith adds into cnts[0].
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        

        /**
         * Uses its own GetAndAdd_GetAndInc instance and walks all size slots in index order; the
         * actor2 thread walks the same indices, so each slot c receives both actors.
         */
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        
        
        public void purge() {
            ss = null;
            rs = null;
        }
    } 
        
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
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
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc();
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
     * Measures one trial of a given size: runWith adds bytes to cnts[0] and elapsed nanoseconds to
     * cnts[1], accumulating across calls rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
            
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
            
        @Override
        public void runWith(int size, long[] cnts) {
            // Timing starts before the arrays are built, so cnts[1] covers setup, both threads,
            // joining and recording.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc();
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
            
            
            // If the join is interrupted, this thread's byte count is not added and it is not
            // purged; the method still goes on to the second thread.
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
            
            // Recording happens only after both joins, so every slot holds both actors' writes;
            // each slot counts once.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }            

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();            
            // cnts[0] thus receives both the per-thread figures and the overall delta from alloc1
            // to alloc2.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }    
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Passes the estimator to config.adjustStrideCount, which chooses the sizes given to
        // runWith.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
        
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc();
        
        // For example, strideSize 10 and strideCount 4 give 40 slots, swept as four strides of
        // ten.
        int len = config.strideSize * config.strideCount;
        
        final S[] ls = new S[len];
        final JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // Two parties, one per worker; created with stopping false, so the first round always runs
        // to completion and then resets.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind affinity is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        
        // Both workers share the same ls, lr and test instance; their index ranges differ only
        // when tallying results.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        
        // With time of zero or less there is no sleep. stopping is then already true when the
        // first WorkerSync is replaced, so the workers finish after their second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read control.stopping directly; it takes effect only when copied into the
        // next WorkerSync, so a round already under way still completes.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Tallies this actor's half of the slots without resetting anything; used only on the last
     * round.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test, int len, int actorIndex) {
        

        // actorIndex 0 gets [0, len/2) and 1 gets [len/2, len). With len 41 that is [0,20) and
        // [20,41), so an odd slot goes to the second half and none is skipped or counted twice.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            
                cnt.record(r,
                        1);
            
            
        }
    }

    /**
     * Besides tallying, gives each slot in this half a fresh S and zeroes r1 and r2, so the next
     * round starts from the same initial state as the first.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test, int len, int actorIndex) {
        

        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();            
                cnt.record(r,
                        1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
    /**
     * Inner class so it can read config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test) {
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
         * Loops one round at a time until it sees a stopping WorkerSync, returning the Counter
         * that holds its half of the results from every round.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 binds to entry 0 of localAffinityMap; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is captured once per round, so both the checkpoints and the stopping
                // test use the same instance even if workerSync is swapped mid-round.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride to match the two parties; with strideCount 4 the
                    // checkpoints are 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Each worker resets only its own half, so the two never write the same slot
                // during reinit.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // A successful tryStartUpdate installs the next WorkerSync with the current
                // control.stopping. postUpdate is called whether or not this worker made the
                // update.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Handles each slot in [start, end) with the S and JJ_Result at the same index, the same
         * pairing actor2 uses, so both actors meet on every slot.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc lt = test;
            final S[] ls = ss;
            final JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);

            }
        }

        /**
         * Drops the arrays and test instance after the thread is joined, so the slots can be
         * released even while the thread object is still referenced.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1 with actor2, affinity map entry 1 and result half index 1, so
     * the two threads split the tallying work exactly.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc test) {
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
         * Same round structure as actor1; the checkpoint sequence must match it, or
         * awaitCheckpoint pairs different strides of the two workers.
         */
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
                    // Index 1 selects the upper half, [len/2, len), complementing worker 0's lower
                    // half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Reads the same slots as actor1's stride, so during a stride both threads may be
         * operating on the same S.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndInc lt = test;
            final S[] ls = ss;
            final JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);

            }
        }

        /**
         * Same reference release as actor1's purge.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
