/*
 * Runs the WCAS_Set case as a two-thread stress test in which actor1 and actor2 of one shared test
 * object work over the same arrays of S states and JJ_Result slots, and each outcome is tallied in
 * a Counter. Before the timed run, sanityCheck runs both actors once on a single state. It then
 * hands a resource estimator to the config, and that estimator measures allocation and time for a
 * given size. The timed run walks the arrays in strides, and the two workers meet at a WorkerSync
 * checkpoint after each stride. Between passes each worker tallies its half of the slots, and the
 * volatile workerSync is replaced by a new one that carries the stop flag.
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

/**
 * Runner specialised for JJ_Result outcomes; internalRun starts the workers and returns them to
 * its caller once control.stopping has been set.
 */
public final class AtomicLongArrayPairwiseTests_WCAS_Set_evbelix extends Runner<JJ_Result> {
    /**
     * Volatile, so a WorkerSync installed by one worker at the end of a pass is visible to the
     * other worker when it reads the field at the top of its next pass; internalRun creates the
     * first one.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_WCAS_Set_evbelix(ForkedTestConfig config) {
        super(config);
        
    }

    

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first; if it throws, the resource check is skipped.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state in its own thread for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.WCAS_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.WCAS_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
         * Drops the held references so the check objects can be collected once the thread is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 check thread that calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.WCAS_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.WCAS_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Runs both actors concurrently on one fresh S and one JJ_Result, then records that single
     * outcome once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.WCAS_Set t = new AtomicLongArrayPairwiseTests.WCAS_Set();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // Thread 1 is joined and its failure rethrown before thread 2 is joined, so a failure in
        // actor1 is the one reported when both actors fail.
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
     * Runs actor1 over every prepared state and returns the allocated-byte difference measured
     * around that work.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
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
            long before = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor1(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Uses its own WCAS_Set instance, not one shared with the actor2 check thread.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.WCAS_Set t = new AtomicLongArrayPairwiseTests.WCAS_Set();

            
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
            long before = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor2(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.WCAS_Set t = new AtomicLongArrayPairwiseTests.WCAS_Set();

            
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
     * Measures one run of a given size: cnts[0] gains allocated bytes and cnts[1] gains elapsed
     * nanoseconds.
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

            
            // States and results are created before the actor threads start, so the threads only
            // run the actors.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongArrayPairwiseTests.WCAS_Set t = new AtomicLongArrayPairwiseTests.WCAS_Set();

            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            try {
                thread1.join();
                // The worker's own allocation difference is added to cnts[0]; an interrupted join
                // skips both this addition and the purge.
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ex) {
                // do nothing
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ex) {
                // do nothing
            }

            // Every outcome of this run is recorded in the shared counter, so estimation runs also
            // add results.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // Example: if allocated bytes read 1000 before and 5000 after, 4000 is added to
            // cnts[0].
            cnts[0] += (alloc2 - alloc1);      // allocated
            cnts[1] += (time2 - time1);      // elapsed
        }
    }

    /**
     * The config drives the estimator through the ResourceEstimator interface, and every outcome
     * it produces lands in counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }
    

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One WCAS_Set is shared by both worker threads, while each array slot gets its own S and
        // JJ_Result.
        AtomicLongArrayPairwiseTests.WCAS_Set test = new AtomicLongArrayPairwiseTests.WCAS_Set();

        // Example: strideSize 100 and strideCount 4 give 400 slots, walked in four strides of 100.
        int len = config.strideSize*config.strideCount;

        AtomicLongArrayPairwiseTests.S[]   ls = new AtomicLongArrayPairwiseTests.S[   len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
           ls[c] = new AtomicLongArrayPairwiseTests.S();
           lr[c] = new JJ_Result();
        }


        // The first sync starts with stopping false and expects two workers, which matches the two
        // threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, so the test still runs without affinity.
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

        // The main thread only sleeps while the workers keep cycling passes; with a time of 0 or
        // less, control.stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync created at
        // the end of a pass, and the pass that runs on that sync is the last one.
        control.stopping = true;

        return threads;
    }

    /**
     * Tallies this actor's half of the slots without resetting them; this is used on the final
     * pass. Example with len 7: actor 0 covers indices 0 to 2, because 7/2 is 3 and exclusive, and
     * actor 1 covers 3 to 6, so the halves meet without gap or overlap even for odd len.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, 
                AtomicLongArrayPairwiseTests.S[] ls, 
                JJ_Result[] lr, 
                AtomicLongArrayPairwiseTests.WCAS_Set test,
                int len, int actor) 
    {
        // this actor's half of the results
        int left = (actor) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }

    }

    /**
     * Uses the same split as evbelix_ni_consume_final, but after recording each result it prepares
     * the slot for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, 
                AtomicLongArrayPairwiseTests.S[] ls, 
                JJ_Result[] lr, 
                AtomicLongArrayPairwiseTests.WCAS_Set test,
                int len, int actor) 
    {
        for (int c = (actor) * len / 2; c < (actor + 1) * len / 2; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // A fresh S replaces the used one, so every pass starts the actors from a new state
            // while the JJ_Result object is reused.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // Recording comes before the zeroing below so this pass's outcome is captured before
            // r1 and r2 are cleared.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
        
    }

    /**
     * Inner rather than static class because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[]   ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.WCAS_Set test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.WCAS_Set test) {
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
         * Loops over passes until it finishes a pass on a stopping sync, then returns its tally.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize*config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            

            while (true) {
                // Read once per pass, so the whole pass, including the stop check, uses the same
                // sync even after the other worker installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;

                 
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, one step for each worker; with four strides the
                    // checkpoints are 2, 4, 6 and 8 on both threads.
                    check += 2;
                    sync.awaitCheckpoint(check);
                } 

                // Each worker touches only its own half here, so the two workers never write the
                // same slots while consuming.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,  test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs,  test, len, 0);
                }

                // Only the worker for which tryStartUpdate returns true creates the next sync;
                // both workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
            return counter;
        }

        /**
         * Copies fields into locals so the loop reads them once, then runs actor1 on slots start
         * to end minus one.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.WCAS_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;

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
     * Mirror of EvbelixThread_actor1 that calls actor2 and consumes the upper half as actor index
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[]   ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.WCAS_Set test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.WCAS_Set test) {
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
            final int len = config.strideSize*config.strideCount;
            final int stride = config.strideSize;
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
                    // Index 1 selects the upper half, from len/2 to len, which complements
                    // actor1's lower half.
                    evbelix_ni_consume_final(counter, ss, rs,  test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs,  test, len, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            
            return counter;
        }

        /**
         * Same stride walk as actor1's, over the same slots, so both actors act on each S while
         * the stride runs.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.WCAS_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;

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
