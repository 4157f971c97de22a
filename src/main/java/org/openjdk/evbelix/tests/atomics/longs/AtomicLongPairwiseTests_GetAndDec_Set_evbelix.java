/*
 * Runs a two-actor concurrency test that exercises AtomicLongPairwiseTests.GetAndDec_Set, calling
 * actor1 and actor2 on shared S state objects and tallying the JJ_Result outcomes in Counters.
 * sanityCheck first runs both actors once on a single state, then lets an allocation and timing
 * estimator tune the stride count. internalRun fills len = strideSize * strideCount state/result
 * pairs and starts two CounterThreads. It then sleeps for the configured time and raises
 * control.stopping. Each worker sweeps the whole array stride by stride, meeting the other at
 * WorkerSync checkpoints. Between rounds each worker records and resets only its own half of the
 * results.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongPairwiseTests_GetAndDec_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {


    /**
     * Holds the WorkerSync for the current round. Each round one worker replaces it, and volatile
     * lets the other worker see the new instance when it reads the field at the top of its next
     * round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndDec_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }


    
    /**
     * The API check runs first, so a throwable from a single actor call surfaces before any timed
     * or sized runs start.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
            
    /**
     * Calls actor1 once on the shared test, state and result; any throwable is kept by VoidThread
     * and read back through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.GetAndDec_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
         * Drops the references after the join so that the objects can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.GetAndDec_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Runs actor1 and actor2 at the same time on one fresh S and one JJ_Result, so both actors
     * write into the same result object.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndDec_Set t = new AtomicLongPairwiseTests.GetAndDec_Set();
        
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        
        thread1.start();
        thread2.start();
        
        // A throwable from the first thread is rethrown before the second thread is joined.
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

        // Exactly one outcome is recorded for this single run.
        cnt.record(r, 1L);
    }
            
    /**
     * Runs actor1 over every element of the shared arrays and returns the bytes allocated on this
     * thread while it does so.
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
         * Uses its own GetAndDec_Set instance and visits indices 0 to size-1 in order, pairing
         * ls[c] with lr[c].
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndDec_Set t = new AtomicLongPairwiseTests.GetAndDec_Set();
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
            AtomicLongPairwiseTests.GetAndDec_Set t = new AtomicLongPairwiseTests.GetAndDec_Set();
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
     * Measures the time and allocation of one full run of a given size, so that
     * config.adjustStrideCount can pick a stride count from it.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into col: col[0] gets allocated bytes and col[1] gets elapsed nanoseconds.
         * Values are added, so repeated calls sum up.
         */
        @Override
        public void runWith(int size, long[] col) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.GetAndDec_Set t = new AtomicLongPairwiseTests.GetAndDec_Set();

            // Every index gets its own fresh S and JJ_Result, so the two actor threads share
            // element c but no two indices share objects.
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
            
            // An interrupted join is swallowed, and that thread's allocation figure is then not
            // added to col[0].
            try {
                thread1.join();
                col[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            
            try {
                thread2.join();
                col[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            
            // Every result is recorded once, after both threads are done.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
    
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Adds the bytes allocated on the calling thread, which include the arrays, states and
            // results built here, to the per-thread figures already in col[0].
            col[0] += alloc2 - alloc1;
            col[1] += time2 - time1;
        }
    }

    /**
     * Hands the estimator to the config, which drives runWith with the sizes it chooses.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    

    /**
     * Returns the started worker threads without joining them; callers collect each thread's
     * Counter after the workers end.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        
        AtomicLongPairwiseTests.GetAndDec_Set test = new AtomicLongPairwiseTests.GetAndDec_Set();
        // For example, strideSize 100 and strideCount 5 give 500 state/result pairs shared by both
        // workers.
        int len = config.strideSize * config.strideCount;
        
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first round's sync is built with stopping false, so at least one full round runs
        // with reinit before any worker can stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding here is a best effort; any exception leaves the runner thread unbound and the
        // run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers do not poll this flag directly. The next WorkerSync one of them creates copies
        // it, and the round using that sync then ends with the final consume.
        control.stopping = true;

        return threads;
    }


        
    /**
     * Records this actor's half of the results without resetting anything; it is used in the last
     * round only.
     */
    static public void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_Set test, int len, int actor) {
        
        // The array is split in half by actor index. For len 7, actor 0 takes [0,3) and actor 1
        // takes [3,7), so every index is covered exactly once.
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        
        for (int c = left; c < right; c++) {
                        
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            
            
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half of the results and readies those slots for the next round.
     */
    static public void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_Set test, int len, int actor) {
        
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        
        for (int c = left; c < right; c++) {
                        
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // The state object is replaced with a fresh S, while the result object is kept and
            // reused.
            ls[c] = new AtomicLongPairwiseTests.S();
            
            cnt.record(r, 1);
            
            // The result is cleared only after it has been recorded, so the next round starts from
            // zero fields.
            r.r1 = 0;
            r.r2 = 0;
            
        }
    }

        /**
         * Inner class, because it reads config, control and workerSync from the enclosing runner;
         * it drives actor1 over the whole shared array.
         */
        public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;

        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_Set test) {
            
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
         * Loops round after round until a round's sync says stopping, and returns the Counter
         * holding only the results from index range 0's half.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the volatile field once keeps the whole round on one sync, even if the
                // other worker publishes a new one in the meantime.
                WorkerSync sync = workerSync;
                int check = 0;
                // After each stride the checkpoint value grows by two, the party count given to
                // WorkerSync. This keeps the two workers in step stride by stride.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The final round records this half and exits without reinit, so the arrays are
                // left as they are.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break;
                }

                // Reinit touches only indices in this actor's half, so it does not overlap the
                // other worker's reinit.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate succeeds publishes the next sync, which
                // takes the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Both workers call postUpdate on the old sync before they loop back and read
                // workerSync again.
                sync.postUpdate();
            }

            return cnt;
        }

        /**
         * Copies the fields to locals and applies actor1 to each index in [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_Set lt = test;

            AtomicLongPairwiseTests.S[] ls = ss;
            
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                                
                AtomicLongPairwiseTests.S s = ls[c];
                                
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                                
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            
            rs = null;
            test = null;
        }

    }


    /**
     * Mirrors EvbelixThread_actor1 but calls actor2, binds to affinity slot 1 and records the
     * upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;

        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_Set test) {
            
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
            Counter<JJ_Result> cnt = new Counter<>();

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
                    // Actor index 1 selects the upper half, for example [3,7) when len is 7.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return cnt;
        }

        /**
         * Walks the same index range as actor1's stride, so both actors meet on the same S and
         * JJ_Result at each index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_Set lt = test;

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
            ss = null;
            
            rs = null;
            test = null;
        }

    }


}
