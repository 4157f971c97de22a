/*
 * Runs a two-thread stress test of the AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd actors.
 * Each actor works on a long run of fresh S states and JJ_Result records, and the outcomes are
 * tallied in Counter instances. sanityCheck first runs one actor pair once, then lets the config
 * size its strides through a resource estimator. internalRun then builds strideSize * strideCount
 * state/result pairs and starts one CounterThread per actor. The two threads sweep the arrays
 * stride by stride, meeting at WorkerSync checkpoints. Between sweeps each thread records and
 * resets its own half of the results, until the stopping flag is seen.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.Objects;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class AtomicLongArrayPairwiseTests_DecAndGet_GetAndAdd_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile because each worker reads it at the start of every sweep, and whichever worker wins
     * tryStartUpdate replaces it with a fresh instance for the next sweep.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_DecAndGet_GetAndAdd_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource estimation, so an exception from either
     * actor surfaces before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on a shared S and JJ_Result for the API check; purge drops the references
     * after the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t;

        AtomicLongArrayPairwiseTests.S s;

        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t, AtomicLongArrayPairwiseTests.S _s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = _s;
            this.r = r;
        }

        @Override()
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override()
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API thread, but calls actor2 on the same shared S and JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t;

        AtomicLongArrayPairwiseTests.S s;

        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t, AtomicLongArrayPairwiseTests.S _s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = _s;
            this.r = r;
        }

        @Override()
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override()
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts both actors on one S and one JJ_Result, so they race on the same state exactly once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd();
        org.openjdk.evbelix.infra.runners.VoidThread r1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread r2 = new EvbelixThread_APICheck_actor2(t, s, r);
        r1.start();
        r2.start();
        // r1 is joined and its throwable rethrown before r2 is joined; if r1 failed, r2 is never
        // joined or purged here.
        r1.join();
        if ((r1.throwable()) != null) {
            throw r1.throwable();
        }
        r1.purge();
        r2.join();
        if ((r2.throwable()) != null) {
            throw r2.throwable();
        }
        r2.purge();
        // Records the single combined outcome once, after both actors have finished writing into
        // r.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every prepared pair in order and returns the change in allocated bytes
     * measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int _size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = _size;
        }

        @Override()
        public long internalRun() {
            long t1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The result is the byte count allocated while the loop ran, as reported by
            // AllocProfileSupport before and after.
            return t2 - t1;
        }

        /**
         * Creates its own DecAndGet_GetAndAdd, so the two resource threads do not share a test
         * instance.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override()
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, driving actor2 over the same ss and rs arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int _size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = _size;
        }

        @Override()
        public long internalRun() {
            long t1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override()
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try a given stride size and accumulates the measured cost into the caller's
     * cnts array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] collects allocated bytes: each thread's own delta plus the whole run's delta.
         * cnts[1] collects elapsed nanoseconds. Every result is also recorded into the shared
         * counter.
         */
        @Override()
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a1.start();
            a2.start();
            // If the join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the method carries on with the other thread.
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                a2.join();
                cnts[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
            }
            // Records results only after both threads have been joined (or the joins interrupted),
            // so each entry holds both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    /**
     * Hands adjustStrideCount an estimator that records into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Sets up the main run and returns the running threads to the caller, with control.stopping
     * already raised once the configured time has passed.
     */
    @Override()
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd test = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd();
        // Example: strideSize 4 and strideCount 3 give len 12, so 12 S and 12 JJ_Result objects
        // are allocated up front.
        int len = config.strideSize * (config.strideCount);
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Built for 2 workers with stopping false, so the first sweep never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Any exception from tryBind is ignored, so a failed bind leaves the run going without it.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if ((config.time) > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers pick this up only when a new WorkerSync is created after a sweep, so each one
        // finishes its current sweep before stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Records, without resetting, the half of the results owned by actorIndex. Example: len 7
     * gives actor 0 indices 0 to 2 (0*7/2=0 up to 7/2=3) and actor 1 indices 3 to 6 (3 up to
     * 14/2=7).
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records the results in this actor's half, then gives each slot a fresh S and zeroes r1 and
     * r2, so the next sweep starts from new state. The halves never overlap, so the two threads
     * never reset the same slot.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Drives actor1 over the shared arrays and returns the Counter of outcomes from its half once
     * the run stops.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override()
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each sweep walks the full array, waiting at a checkpoint after every stride. It then
         * either finishes, when the sync says stopping, or records and resets its half and moves
         * on to a possibly new WorkerSync.
         */
        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * (config.strideCount);
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the first affinity slot, since this is actor index 0.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Takes a local copy so the whole sweep uses one WorkerSync, even if the other
                // worker installs a new one meanwhile.
                WorkerSync s = workerSync;
                // Example: len 12 and stride 4 give bases 0, 4 and 8, with checkpoints 2, 4 and 6.
                for (int base = 0, check = 2; base < len; base += stride , check += 2) {
                    evbelix_stride_actor1(base, base + stride);
                    s.awaitCheckpoint(check);
                }
                // On the last sweep the results are recorded but not reset, since no sweep
                // follows.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the caller that wins tryStartUpdate creates the next WorkerSync, copying
                // the current control.stopping into it. Both workers then call postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            } 
        }

        /**
         * Runs actor1 on each index in [from, to), using locals so the fields are read once per
         * stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = from; c < to; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Throws NullPointerException if a slot holds no S, before actor1 can be called on
                // it.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        @Override()
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Drives actor2 over the same arrays as actor1 and returns the Counter of outcomes from the
     * upper half.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override()
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * (config.strideCount);
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the second affinity slot, since this is actor index 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                for (int base = 0, check = 2; base < len; base += stride , check += 2) {
                    evbelix_stride_actor2(base, base + stride);
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    // Index 1 selects the upper half, so the two threads together record each slot
                    // exactly once.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            } 
        }

        /**
         * Runs actor2 on each index in [from, to), over the same S and JJ_Result objects actor1
         * uses in that stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndAdd lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = from; c < to; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears the array and test references so this thread no longer holds them after it has
         * been joined.
         */
        @Override()
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
