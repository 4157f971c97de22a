/*
 * Runs the two actor methods of Test11, thread1 and thread2, concurrently on shared Test11
 * instances and tallies each IIII_Result they fill into a Counter. sanityCheck runs one pair once
 * on fresh threads and rethrows any failure, then times a batch of a given size and measures its
 * allocation so the config can size strides. internalRun allocates len = strideSize * strideCount
 * state/result pairs, starts two CounterThreads, sleeps config.time milliseconds and raises
 * control.stopping. Each worker walks every stride, meeting the other at WorkerSync checkpoints,
 * then records and resets its own half of the results. The volatile workerSync is replaced between
 * rounds by whichever worker wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.causality;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * The inner worker classes that must read config, control and workerSync are non-static, so they
 * use this runner's fields directly.
 */
public final
     class Test11_evbelix extends Runner<IIII_Result> {
    public Test11_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * Read once per round by each worker and replaced by one of them between rounds, so the
     * volatile is what lets the other worker see the new object.
     */
    volatile WorkerSync workerSync; // asynchronously accessed
    
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so a thrown error from a single actor call surfaces before the
        // batch sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * The t field is stored but not read by internalRun; the API check passes null for it.
     */
    private static class EvbelixThread_APICheck_thread1 extends VoidThread {
        Test11 t;
        Test11 s;
        IIII_Result r;

        public EvbelixThread_APICheck_thread1(Test11 t, Test11 s, IIII_Result r) {
            super("EvbelixThread_APICheck_thread1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.thread1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_thread2 extends VoidThread {
        Test11 t;
        Test11 s;
        IIII_Result r;

        public EvbelixThread_APICheck_thread2(Test11 t, Test11 s, IIII_Result r) {
            super("EvbelixThread_APICheck_thread2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.thread2(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Both actors share one Test11 and one result, so the single recorded result reflects one real
     * concurrent pair.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        Test11 s;
        IIII_Result r;
        s = new Test11();
        r = new IIII_Result();
        VoidThread worker1 = new EvbelixThread_APICheck_thread1(null, s, r);
        VoidThread worker2 = new EvbelixThread_APICheck_thread2(null, s, r);
        worker1.start();
        worker2.start();
        
        // wait worker to stop
        worker1.join();
        // A worker's stored throwable is rethrown only after join, so the caller sees an actor's
        // exception instead of a silently incomplete result.
        if (worker1.throwable() != null) throw worker1.throwable();
        worker1.purge();
        worker2.join();
        if (worker2.throwable() != null) throw worker2.throwable();
        worker2.purge();
        counter.record(r, 1);
    }
    
    /**
     * Counts only the bytes this thread allocates while running thread1 over the first size
     * entries, as the difference of two readings of AllocProfileSupport.getAllocatedBytes.
     */
    private static class EvbelixThread_ResourceCheck_thread1 extends LongThread {
        Test11[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_thread1(Test11[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_thread1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * @return How many bytes it had allocated
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_thread1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_thread1(Test11[] ls, IIII_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].thread1(lr[c]);
            }
        }

        /**
         * Only the array references are cleared; size is a primitive and holds nothing the
         * collector could keep.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_thread2 extends LongThread {
        Test11[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_thread2(Test11[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_thread2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * @return How many bytes it had allocated
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_thread2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_thread2(Test11[] ls, IIII_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].thread2(lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Lets the config try a candidate batch size and read back its cost before choosing how many
     * strides a run uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to cnts rather than overwriting, so repeated calls accumulate; cnts[0] gets bytes
         * and cnts[1] gets elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1, time2;
            long alloc1, alloc2;

            time1 = System.nanoTime();
            alloc1 = AllocProfileSupport.getAllocatedBytes();

            Test11[] ls; IIII_Result[] lr; int c;
            ls = new Test11[size];
            lr = new IIII_Result[size];
            for (c = 0; c < size; c++) {
                Test11 s;
                IIII_Result r;
                s = new Test11();
                r = new IIII_Result();
                lr[c] = r; ls[c] = s;
            }
            LongThread worker1 = new EvbelixThread_ResourceCheck_thread1(ls, lr, size);
            LongThread worker2 = new EvbelixThread_ResourceCheck_thread2(ls, lr, size);
            worker1.start();
            worker2.start();
            // wait workers to stop
            try {
                worker1.join();
                // If a join is interrupted, that worker's bytes are not added and it is not
                // purged; the loop below still records every result.
                cnts[0] += worker1.result();
                worker1.purge();
            } catch (InterruptedException e) {
            }
            try {
                worker2.join();
                cnts[0] += worker2.result();
                worker2.purge();
            } catch (InterruptedException e) {
            }
            // Recording happens inside the timed window, so the counter's cost is part of the
            // measured time.
            for (c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            
            time2 = System.nanoTime();
            alloc2 = AllocProfileSupport.getAllocatedBytes();
            
            // The whole-run delta on this thread is added on top of the two worker totals, so
            // cnts[0] sums all three threads' allocations.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }     
    }
    
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Each stride gets its own pairs, for example strideSize 3 and strideCount 2 give len 6
        // pairs walked in two strides.
        int len = config.strideSize * config.strideCount;
        Test11[] ls; IIII_Result[] lr; int c;
        ls = new Test11[len];
        lr = new IIII_Result[len];
        for (c = 0; c < len; c++) {
            Test11 s;
            IIII_Result r;
            s = new Test11();
            r = new IIII_Result();
            ls[c] = s; lr[c] = r;
        }
        
        // Built for two parties with stopping false, so the first round always runs to completion
        // and is recorded.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a stale true cannot end this run at the first sync
        // update.
        control.stopping = false;
        // A failed bind is ignored; workers still run, only without the requested placement.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {

            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_thread1(ls, lr, null));
        threads.add(new EvbelixThread_thread2(ls, lr, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        
        // With time zero or less there is no sleep and stopping is raised at once, yet workers
        // still finish the round in progress plus the round that picks up the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((long)config.time);
            } catch (InterruptedException ie) {
            }
        }

        // Ask threads to stop
        control.stopping = true;

        // The threads are returned without being joined; each hands back its Counter when its
        // internalRun ends.
        return threads;
    }
    
    /**
     * Records this worker's half without clearing anything, since it is used only on the final
     * round.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, Test11[] ls, IIII_Result[] lr, Test11 test, int len, int threadIndex) {
        // Integer division splits len without gaps or overlap, for example len 5 gives index 0 the
        // range 0 to 2 and index 1 the range 2 to 5.
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        int c;
        for (c = left; c < right; c++) {
            IIII_Result r;
            Test11 s;
            r = lr[c];
            s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Records each result and then zeroes both the state and the result, so the next round starts
     * every pair from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, Test11[] ls, IIII_Result[] lr, Test11 test, int len, int threadIndex) {
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        int c;
        for (c = left; c < right; c++) {
            IIII_Result r;
            Test11 s;
            r = lr[c];
            s = ls[c];
            s.x = 0;
            s.y = 0;
            s.z = 0;
            s.w = 0;
            // Recording must come before the result fields are cleared, or the counter would see
            // zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * The test field is passed null by internalRun and not read by the loop.
     */
    public class EvbelixThread_thread1 extends CounterThread<IIII_Result> {
        Test11[] ss;
        IIII_Result[] rs;
        Test11 test;

        public EvbelixThread_thread1(Test11[] ss, IIII_Result[] rs, Test11 test) {
            super("EvbelixThread_thread1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_thread1();
        }
        
        private Counter<IIII_Result> evbelix_iteration_thread1() {
            int c;
            // Recomputed from config rather than taken from the arrays, so it matches the len that
            // internalRun allocated.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();        
            
            // Index 0 of localAffinityMap is this worker's slot and index 1 is the other worker's.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint and the stop decision use the same sync
                // object even after the other worker installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (c = 0; c < len; c+= stride) {
                    evbelix_stride_thread1(c, c + stride);
                    // Both workers step check by 2 per stride, giving the same values 2, 4 and so
                    // on, so their awaitCheckpoint calls line up stride by stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The flag comes from control.stopping at the time this sync was created, so
                // stopping is seen one round after control.stopping is raised, and that round is
                // recorded without reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    return counter;
                }

                // Each worker clears only its own half, so the two halves never overlap while both
                // run.
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // Only the winner builds the next sync, copying control.stopping into it; both
                // workers still call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs thread1 on every pair in the half-open range from start to end, covering exactly
         * one stride.
         */
        private void evbelix_stride_thread1(int start, int end) {
            Test11[] ls = this.ss; IIII_Result[] lr = this.rs;
            int c;
            for (c = start; c < end; c++) {
                Test11 s;
                IIII_Result r;
                s = ls[c];
                r = lr[c];
                int trap_r = r.evbelix_trap;
                s.thread1(r);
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
     * Mirrors the first worker but calls thread2, binds with slot 1 and records the upper half of
     * the arrays.
     */
    public class EvbelixThread_thread2 extends CounterThread<IIII_Result> {
        Test11[] ss;
        IIII_Result[] rs;
        Test11 test;

        public EvbelixThread_thread2(Test11[] ss, IIII_Result[] rs, Test11 test) {
            super("EvbelixThread_thread2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_thread2();
        }
        
        /**
         * The checkpoint sequence, stop test and update steps must stay identical to the first
         * worker's or the two would wait on different values.
         */
        private Counter<IIII_Result> evbelix_iteration_thread2() {
            int c;
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();        
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (c = 0; c < len; c+= stride) {
                    evbelix_stride_thread2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Walks the same pairs as the first worker's stride, so each Test11 gets both actors
         * during the same stride.
         */
        private void evbelix_stride_thread2(int start, int end) {
            Test11[] ls = this.ss; IIII_Result[] lr = this.rs;
            int c;
            for (c = start; c < end; c++) {
                Test11 s;
                IIII_Result r;
                s = ls[c];
                r = lr[c];
                int trap_r = r.evbelix_trap;
                s.thread2(r);
            }
        }

        /**
         * Clearing the array references lets the collector reclaim all pairs once the thread is
         * done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
