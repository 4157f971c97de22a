/*
 * Runs the two actors of AtomicLongArrayPairwiseTests.DecAndGet_Set at the same time over arrays
 * of S state objects and JJ_Result objects, and tallies the results in Counters. sanityCheck first
 * runs both actors once on a single shared pair, then hands a resource estimator to the config so
 * it can size the stride count. internalRun builds len = strideSize * strideCount state/result
 * pairs and starts one CounterThread per actor. Those threads walk every index stride by stride,
 * meeting at checkpoints on a shared WorkerSync. After each full pass, each thread consumes and
 * resets its own half of the results and swaps in a new WorkerSync, until a pass ends under a sync
 * that says stopping.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongArrayPairwiseTests_DecAndGet_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Shared by the runner thread and both workers and replaced between passes by one worker.
     * Volatile makes the new instance visible to the other worker when it next reads the field.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_DecAndGet_Set_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. Both record into the same counter, and any
     * actor exception is thrown out of here.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the t, s and r it was given. The API check gives the same three
     * objects to this thread and to the actor2 thread, so both actors touch one shared state and
     * result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.DecAndGet_Set t,
                    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s,
                    org.openjdk.evbelix.infra.results.JJ_Result r) {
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
         * Drops the references so the test objects can be collected once the thread has been
         * joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Mirror of the actor1 check thread that calls actor2 instead.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.DecAndGet_Set t,
                    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s,
                    org.openjdk.evbelix.infra.results.JJ_Result r) {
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
     * Races one actor1 call against one actor2 call on a fresh S and JJ_Result. The single result
     * is then recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        AtomicLongArrayPairwiseTests.DecAndGet_Set t = new AtomicLongArrayPairwiseTests.DecAndGet_Set();

        // sanity run
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start(); a1.start();
        a0.join();
        // The first thread's throwable is rethrown before the second thread is joined. If actor1
        // failed, actor2 is left unjoined and unpurged.
        if (a0.throwable() != null) throw a0.throwable(); a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable(); a1.purge();
        
        // Recorded only after both joins, so r holds the writes of both actors.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the arrays on its own thread. It returns the
     * number of bytes allocated during that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss,
                org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The byte counter is read before and after the loop, and the difference is returned.
            // For example, readings of 1000 and 1640 give 640.
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * Uses one DecAndGet_Set for every index. ls and lr must each hold at least size elements,
         * or the loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_Set t = new AtomicLongArrayPairwiseTests.DecAndGet_Set();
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
     * Mirror of the actor1 resource thread. It calls actor2 over the same arrays, so both actors
     * work on each index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss,
                org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_Set t = new AtomicLongArrayPairwiseTests.DecAndGet_Set();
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
     * Performs one trial run of size cases and adds its cost into cnts. cnts[0] gets allocated
     * bytes and cnts[1] gets elapsed nanoseconds, so cnts must have at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // init
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            AtomicLongArrayPairwiseTests.DecAndGet_Set t = new AtomicLongArrayPairwiseTests.DecAndGet_Set();
        
            // emulate runner loops
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
        
            // sanity run
            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start(); a1.start();
            // join and record actors
            try {
                // If the join is interrupted, the result and purge for that thread are skipped and
                // nothing is added for it.
                a0.join(); cnts[0] += a0.result(); a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join(); cnts[0] += a1.result(); a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // consume
            for (int c = 0; c < size; c++) {
                // Every case's result goes into the counter that sanityCheck passed in, so trial
                // outcomes are tallied along with the API check.
                counter.record(lr[c], 1);
            }
        
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both each thread's own allocation delta and this method's overall delta
            // from start to finish. Bytes the threads allocate can therefore be counted twice.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    /**
     * The counter given to the estimator is the one sanityCheck received, so any trial runs made
     * through the config record into it.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Prepares the arrays and the first sync, starts both workers, sleeps for config.time
     * milliseconds and then raises the stop flag. The threads are returned while they may still be
     * running.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.DecAndGet_Set test = new AtomicLongArrayPairwiseTests.DecAndGet_Set();
        // All cases of one pass. For example, strideSize 100 and strideCount 5 give 500 pairs,
        // walked in 5 strides of 100.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Built with stopping false, so the first pass always ends in a reinit, not a final
        // consume.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before any worker starts. Each worker builds the next sync from this flag, so a
        // stale true value would end the run after one pass.
        control.stopping = false;
        // Binding failures are ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads =
            new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // With config.time of 0 or less there is no sleep, and the stop flag is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The workers do not read this flag directly. It reaches them only through the next
        // WorkerSync that the update winner creates, so each worker finishes the current pass and
        // at least one more.
        control.stopping = true;
        return threads;
    }

    /**
     * Used on the last pass. It records this actor's half of the results without resetting or
     * replacing anything.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt,
            AtomicLongArrayPairwiseTests.S[] ls,
            org.openjdk.evbelix.infra.results.JJ_Result[] lr,
            AtomicLongArrayPairwiseTests.DecAndGet_Set test,
            int len, int actor) {
        // Splits [0, len) between actor 0 and actor 1 with no gap or overlap, even for odd len.
        // For example, len 7 gives actor 0 indices 0 to 2 and actor 1 indices 3 to 6.
        int left  = (actor + 0) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1);
        }
    }

    /**
     * Used between passes. For this actor's half, it puts a fresh S in each slot, records the
     * result and zeroes r1 and r2 so the next pass starts clean.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt,
            AtomicLongArrayPairwiseTests.S[] ls,
            org.openjdk.evbelix.infra.results.JJ_Result[] lr,
            AtomicLongArrayPairwiseTests.DecAndGet_Set test,
            int len, int actor) {
        int left  = (actor + 0) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            // Replace the state object with a fresh instance
            ls[c] = s = new AtomicLongArrayPairwiseTests.S();
            
            // This record call comes before r1 and r2 are zeroed, so what is recorded is what the
            // actors wrote.
            cnt.record(r, 1);
            
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class, not static, because it reads the enclosing runner's config, control and
     * workerSync. Its counter is returned through internalRun.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss,
                              org.openjdk.evbelix.infra.results.JJ_Result[] rs,
                              AtomicLongArrayPairwiseTests.DecAndGet_Set test) {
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
         * Each loop is one full pass over all len cases. The thread exits only after a pass whose
         * sync reports stopping, and then returns its own counter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter =
                new org.openjdk.evbelix.util.Counter<>();

            // actor1 takes entry 0 of the affinity map, and actor2 takes entry 1.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per pass so every checkpoint and update in the pass uses the same
                // sync, even after the other worker installs a new one.
                final WorkerSync sync = workerSync;
                int check = 0;
                int start = 0;
                while (start < len) {
                    // Both workers run every index, each with its own actor. For example, stride
                    // 100 and len 500 give five calls with checkpoints 2, 4, 6, 8 and 10.
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }
                if (sync.stopping) {
                    // Actor index 0 means this thread consumes the lower half of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                    // the worker that wins the update installs the next sync
                    if (sync.tryStartUpdate()) {
                        // The new sync copies control.stopping as it is now. This is how a stop
                        // request made by the runner reaches the workers.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers whether or not they won the update.
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on the cases in [start, end). end is exclusive and must not exceed the array
         * length.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // Local copies of the fields
            AtomicLongArrayPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                
                // Read the trap fields before running the case
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                
                // actually run the case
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
     * Mirror of the actor1 worker, using actor2, affinity map entry 1 and the upper half of the
     * arrays for consuming.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss,
                              org.openjdk.evbelix.infra.results.JJ_Result[] rs,
                              AtomicLongArrayPairwiseTests.DecAndGet_Set test) {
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
         * Same pass and checkpoint sequence as actor1, so both workers reach the same checkpoint
         * values stride by stride.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter =
                new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                final WorkerSync sync = workerSync;
                int check = 0;
                int start = 0;
                while (start < len) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }
                if (sync.stopping) {
                    // Actor index 1 means this thread consumes the upper half, [len/2, len).
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                    // the worker that wins the update installs the next sync
                    if (sync.tryStartUpdate()) {
                        // Same rule as for actor1: only the worker that wins the update replaces
                        // the shared sync, built from the current stop flag.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor2 on the cases in [start, end), on the same S and JJ_Result objects that the
         * actor1 worker handles for those indices.
         */
        private void evbelix_stride_actor2(int start, int end) {
            // Local copies of the fields
            AtomicLongArrayPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                
                // Read the trap fields before running the case
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                
                // actually run the case
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the arrays and the test instance after the thread's counter has been taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
