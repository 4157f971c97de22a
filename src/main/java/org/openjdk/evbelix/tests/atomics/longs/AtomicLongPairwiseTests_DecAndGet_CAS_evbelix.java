/*
 * Runs the DecAndGet_CAS test from AtomicLongPairwiseTests as a two-thread stress harness, where
 * actor1 and actor2 act on the same array of shared S states and each writes into the matching
 * JJ_Result slot. sanityCheck first runs both actors once on a single state, rethrowing any
 * failure, and then lets the config size the stride count through an estimator that measures
 * allocation and time. internalRun builds the arrays, starts both workers, sleeps for the
 * configured time and raises the stop flag. Workers walk the arrays stride by stride and meet at
 * WorkerSync checkpoints. After each pass each worker tallies its half of the results and
 * refreshes its states, and one of them installs the next WorkerSync.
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

public final class AtomicLongPairwiseTests_DecAndGet_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Current generation of the worker barrier. It is volatile because either worker may replace
     * it, and both re-read it at the top of each pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_DecAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        // The single-shot API run comes first, so an actor that throws fails here before the
        // larger resource run is used to size the strides.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state and result. After the join, purge drops the references
     * so those objects can be released.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_CAS t; AtomicLongPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.DecAndGet_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { t.actor1(s, r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_CAS t; AtomicLongPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.DecAndGet_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { t.actor2(s, r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Starts both actors together on one fresh state. Each thread is joined in turn and any
     * throwable it caught is rethrown, so a failure in either actor aborts the sanity check before
     * anything is recorded. Only when both finish cleanly is the single result counted once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.DecAndGet_CAS t = new AtomicLongPairwiseTests.DecAndGet_CAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start(); a1.start();

        a0.join();
        if (a0.throwable() != null)
            throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null)
            throw a1.throwable();
        a1.purge();
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the bytes allocated on this thread while
     * doing so, measured as the difference between two readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves every element, matching the single shared instance used by
            // the real run.
            AtomicLongPairwiseTests.DecAndGet_CAS t = new AtomicLongPairwiseTests.DecAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Same measurement as actor1, but for actor2, run on its own thread over the same
            // state and result arrays.
            AtomicLongPairwiseTests.DecAndGet_CAS t = new AtomicLongPairwiseTests.DecAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * Lets the config try a candidate array size. Each call adds measured bytes to cnts[0] and
     * elapsed nanoseconds to cnts[1], and it also records every result into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int sz, long[] cnts) {
            // The outer time and allocation readings bracket array setup, both actor threads and
            // the recording loop.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[sz];
            JJ_Result[] lr = new JJ_Result[sz];
            AtomicLongPairwiseTests.DecAndGet_CAS t = new AtomicLongPairwiseTests.DecAndGet_CAS();
            for (int c = 0; c < sz; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, sz);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, sz);
            a0.start(); a1.start();
            // cnts[0] receives each actor thread's own allocation delta here and then the outer
            // delta below. If a join is interrupted, that thread's result is skipped and the
            // thread is not purged.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) { }
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) { }
            // Results are recorded only after both joins, so each slot holds the output of both
            // actors.
            for (int c = 0; c < sz; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        // The estimator is handed to the config, which is expected to call runWith and set the
        // stride count that internalRun then reads.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.DecAndGet_CAS test = new AtomicLongPairwiseTests.DecAndGet_CAS();
        // For example, strideSize 100 and strideCount 4 give 400 elements, so each worker passes
        // four checkpoints per pass, at check values 2, 4, 6 and 8.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first generation always starts with stopping false. Later generations copy
        // control.stopping when they are created.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
                // The flag is cleared before the workers start, so a value left from an earlier
                // run cannot end the first pass.
                control.stopping = false;
        if (config.localAffinity) {
            // Any failure to bind is ignored, so the run continues without affinity.
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (Exception e) { /* do not care */ }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less the stop flag is raised at once, and the workers finish
        // after the pass that sees a generation created after that point.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { /* Do nothing */ }
        }
        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // that one of them creates.
        control.stopping = true;

              return threads;
            }

    /**
     * Records this worker's half of the results for the last time without touching the state. For
     * len 7, worker 0 takes indices 0 to 2 (right is 7/2 = 3) and worker 1 takes 3 to 6 (right is
     * 14/2 = 7), so the two halves meet without overlap even when len is odd.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,  AtomicLongPairwiseTests.DecAndGet_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
                                                 cnt.record(r, 1);
           
 }
    }

    /**
     * Uses the same split as the final consume, but also prepares each slot for the next pass: the
     * state gets a new S and the result is recorded before r1 and r2 are zeroed, so the counted
     * values are never the reset ones.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,  AtomicLongPairwiseTests.DecAndGet_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
                ls[c] = new AtomicLongPairwiseTests.S();
cnt.record(r, 1);
                r.r1 = 0;
                r.r2 = 0;
            
        }
    }

    /**
     * This is an inner class, so it reads config, control and the current workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; AtomicLongPairwiseTests.DecAndGet_CAS test;
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The generation is read once per pass, so a replacement installed during this
                // pass is picked up only on the next one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The check value rises by 2 after each stride, one step for each of the two
                    // workers given to WorkerSync.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                
                // Each worker consumes its own half of the results.
                if (sync.stopping) {
                    // The stop path records without reinitializing and then leaves the loop, so
                    // the counter returned holds every pass this worker consumed.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                                    // Each worker resets only its own half, so the two halves
                                    // never write to the same slots.
                                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    if (sync.tryStartUpdate()) {
                    // Only one worker installs the next generation.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate, whether or not they won the update.
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied to locals before the loop, and each element gets exactly one
            // actor1 call per pass.
            AtomicLongPairwiseTests.DecAndGet_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
                                                    for (int c = start; c < end; c++) {
                    AtomicLongPairwiseTests.S s = ls[c];
                    JJ_Result r = lr[c];
                    
                    // Read the result's trap field before running the actor.
                    int trap_r = r.evbelix_trap;
                    
                    lt.actor1(s, r);
                }
        }
        /**
         * Clears the arrays and the test reference once the thread is done, so they can be
         * reclaimed.
         */
        @Override public void purge() { ss = null; rs = null; test = null; }
    }

    /**
     * Mirrors actor1, with affinity slot 1 and result half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; AtomicLongPairwiseTests.DecAndGet_CAS test;
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }
        @Override public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            // Uses the same len and stride as actor1, so both workers reach the same series of
            // checkpoints.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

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

                
                // Each worker consumes its own half of the results.
                if (sync.stopping) {
                    // Worker 1 records the upper half of the arrays, from len/2 up to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                                    // Reinitializes only the upper half, alongside worker 0's
                                    // reset of the lower half.
                                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                    // Only one worker installs the next generation.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor2(int start, int end) {
            // Walks the same range as actor1's stride and calls actor2 on the same state and
            // result objects.
            AtomicLongPairwiseTests.DecAndGet_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
                                                    for (int c = start; c < end; c++) {
                    AtomicLongPairwiseTests.S s = ls[c];
                    JJ_Result r = lr[c];
                    
                    // Read the result's trap field before running the actor.
                    int trap_r = r.evbelix_trap;
                    
                    lt.actor2(s, r);
                }
        }
        @Override public void purge() { ss = null; rs = null; test = null; }
    }

}
