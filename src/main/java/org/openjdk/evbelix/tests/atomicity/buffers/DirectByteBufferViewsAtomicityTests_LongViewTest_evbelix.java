/*
 * Runs a two-thread concurrency test on LongViewTest, where actor1 acts on a MyState and actor2
 * acts on a MyState and fills a J_Result, and tallies the results in Counter objects. sanityCheck
 * first runs each actor once on one shared state, then times and measures allocation for batches
 * of states so config can tune the stride count. internalRun allocates strideSize*strideCount
 * states and results, starts one worker per actor, sleeps for config.time and then raises
 * control.stopping. Each worker walks the arrays stride by stride, pairing its checkpoint calls on
 * the shared volatile WorkerSync with the other worker's. Between rounds each worker records and
 * resets its half of the results, and the final round records without resetting.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The results are J_Result objects, which are tallied by Counter; the superclass supplies config
 * and control.
 */
public final class DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.J_Result> {
    /**
     * Volatile because both workers read it at the start of every round, and whichever worker wins
     * tryStartUpdate replaces it between rounds.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single API run comes first so an exception thrown by an actor surfaces before any sizing
     * work starts; the resource pass then hands an estimator to config.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state; r is held only so purge can drop it, as actor1 does
     * not take a result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s;
        org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Any exception here is made available through throwable(), which evbelix_sanityCheck_API
         * checks after join.
         */
        public void internalRun() {
            t.actor1(s);
        }

        /**
         * Drops references so the state, result and test object can be collected while the thread
         * object lingers.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once; it is the only actor that writes into the J_Result that gets recorded.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s;
        org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * One test object, one state and one result are shared by both actors, so this single run
     * exercises the real API with both threads touching the same MyState.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
        org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest();
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
        // Both threads start before either is joined so the two actors can overlap.
        a0.start();
        a1.start();
        a0.join();
        // The first actor's failure is rethrown before the second is joined, so a1 may still be
        // running when the exception leaves this method.
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        // Only one outcome exists here, so it is recorded with a count of 1.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over a batch of size states and returns the difference between two
     * getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The result is the byte difference a2 - a1 across the actor loop only, not across thread
         * setup.
         */
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * A fresh LongViewTest per batch is used, and states are taken from index 0 up to size -
         * 1, so ls must hold at least size entries.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        /**
         * size is a primitive and is left as it is; only the arrays are released.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor1 checker, but passes each state together with the result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * Index c pairs ls[c] with lr[c], so the arrays built in runWith must be the same length.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest();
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
     * Used by config.adjustStrideCount to try batch sizes; every outcome it produces is also
     * recorded into the shared sanity counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) {
            this.counter = counter;
        }
        /**
         * Accumulates into cnts rather than overwriting it: cnts[0] gains bytes allocated and
         * cnts[1] gains elapsed nanoseconds for a batch of size entries.
         */
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[size];
            org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[size];
            // A test object is built and discarded so its construction falls inside the measured
            // time and allocation window.
            new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
                org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread a0 = new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start(); a1.start();
            // Each thread's byte count is added only after a successful join; if join is
            // interrupted, that thread's count and purge are skipped.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            // Results are recorded only after both joins, so each lr[c] holds whatever actor2
            // wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-batch difference is added on top of the per-thread differences already
            // added, so cnts[0] counts the actor loops' bytes twice plus the setup bytes.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
        // Hands the estimator to config, which calls runWith with sizes of its choice and then
        // sets the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers immediately after the sleep; the caller collects each worker's
     * Counter from its internalRun.
     */
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest();

        // Both workers recompute this same product, so they agree on the array bounds only if
        // strideSize and strideCount are not changed while they run.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[len];
        org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
            lr[c] = new org.openjdk.evbelix.infra.results.J_Result();
        }

        // The first sync is built with stopping false and two parties; later ones copy
        // control.stopping when they are created.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start so a flag left set by an earlier run cannot end the
        // first round early.
        control.stopping = false;
        // A failed bind of this thread is ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> threads = new ArrayList<>(2);
        threads.add(new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_actor1(ls, lr, test));
        threads.add(new DirectByteBufferViewsAtomicityTests_LongViewTest_evbelix.EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised at once and the workers
        // finish after the round in which a stopping sync first appears.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // built in tryStartUpdate.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally for worker a: records its half of the results without resetting them, because no
     * further round will reuse them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test, int len, int a) {
        // For a of 0 or 1 the halves split len exactly; e.g. len 5 gives 0..2 for a = 0 and 2..5
        // for a = 1, with the odd entry going to worker 1.
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records worker a's half of the results, then prepares those slots for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;

        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            // Each state is replaced by a new MyState, so every round starts actors on untouched
            // objects instead of on values left from the previous round.
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
            cnt.record(r, 1);
            // Only r1 is cleared, so a value left from this round cannot be mistaken for a result
            // of the next one; the result object itself is reused.
            r.r1 = 0;
        }
    }

    /**
     * Inner class because it reads the runner's config, control and workerSync; it owns a private
     * Counter that it returns when the run ends.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a sync with stopping set is seen at the end of a round; the
         * Counter accumulates over all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Worker 0 takes the first affinity entry and worker 1 the second.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so both workers use the same sync for every checkpoint and
                // the end-of-round check, even if workerSync is replaced meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises 2, 4, 6, ... in both workers and each stride is followed by one
                    // call, so the two workers' awaitCheckpoint calls pair up stride by stride.
                    check += 2; sync.awaitCheckpoint(check);
                }

                // stopping is fixed when the sync is created, so both workers see the same value
                // for this round and take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                // Worker 0 resets only the lower half, so the two workers never write the same
                // slot here.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // A new sync is published only when tryStartUpdate returns true, and it carries
                // the current control.stopping, which is how the stop request reaches the next
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won the update.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on states start through end - 1; results are not touched by this actor.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                lt.actor1(s);
            }
        }

        /**
         * Clears the arrays and test object once the worker is done; they are not used after this.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but it runs actor2, binds to the second
     * affinity entry and handles the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Must make the same number of checkpoint calls per round as actor1, which holds because
         * both derive len and stride from config.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2; sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Worker 1 records the upper half, from len/2 to len, so together with worker
                    // 0 every result is recorded once.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                // Resets the upper half so it does not overlap the lower half reset by worker 0.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on each state and result pair from start through end - 1; these results are
         * what the consume methods record.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.LongViewTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                org.openjdk.evbelix.infra.results.J_Result r = lr[c];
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
