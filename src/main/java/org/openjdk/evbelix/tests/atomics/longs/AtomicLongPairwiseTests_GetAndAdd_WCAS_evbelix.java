/*
 * Runs the GetAndAdd_WCAS test's actor1 and actor2 at the same time against arrays of shared S
 * states, with one JJ_Result per slot, and tallies the outcomes in Counter instances. sanityCheck
 * first runs one pair of actors on a single state. It then passes a TestResourceEstimator to
 * config.adjustStrideCount, whose runWith measures allocated bytes and elapsed nanoseconds.
 * internalRun allocates strideSize * strideCount slots, starts one CounterThread per actor and,
 * after config.time milliseconds, sets control.stopping. Each actor thread walks the slots stride
 * by stride, passing WorkerSync checkpoints, then records and resets its own half; the volatile
 * workerSync field is the state both threads share and replace between rounds.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * config and control are inherited from Runner and are read both by the setup code here and by the
 * inner actor thread classes.
 */
public final class AtomicLongPairwiseTests_GetAndAdd_WCAS_evbelix extends Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    /**
     * Synchronizer for the current round, read at the top of each round by both actor threads and
     * replaced by whichever thread wins tryStartUpdate; volatile, so the replacement written by
     * one thread is seen by the other.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndAdd_WCAS_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check; if the API check throws, the exception
     * propagates and the resource check is never reached.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on a single state and result; purge drops the references after the caller
     * has joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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

    /**
     * Counterpart of the actor1 API thread that calls actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
     * Both actors get one shared S and one JJ_Result, so the single recorded outcome reflects
     * their race on the same state. Threads are joined in order, and a throwable from actor1 is
     * rethrown before actor2 is joined; r is recorded once, and only after both joins pass without
     * a throwable.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS();
        org.openjdk.evbelix.infra.runners.VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
          throw actor1Thread.throwable();
        }
actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
          throw actor2Thread.throwable();
        }
actor2Thread.purge();
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over all size slots and returns the bytes allocated along the way, as the
     * difference of AllocProfileSupport.getAllocatedBytes taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * A single GetAndAdd_WCAS instance serves every slot, as in internalRun, where one test
         * object is shared by all slots.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Releases the arrays so the finished thread object no longer keeps them reachable; size
         * is a primitive and is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread that calls actor2 over the same ss and rs arrays,
     * so both threads touch every slot concurrently.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS();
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
     * Trial runner passed to adjustStrideCount; each runWith call executes one full round over
     * size slots and records every result into the counter given by sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to cnts[0] and nanoseconds to cnts[1] with +=, so repeated calls sum up.
         * cnts[0] receives each actor thread's own allocation delta plus the whole-call delta
         * taken around setup, threads and recording; for example, actor deltas of 100 and 120
         * bytes and a whole-call delta of 5000 add 5220.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // States and results are created for every slot before any thread starts, so neither
            // actor meets a null slot.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS();
                for (int c = 0; c < size; c++) {
                    org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                    org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                    lr[c] = r;
                    ls[c] = s;
                }

            org.openjdk.evbelix.infra.runners.LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
                    // An interruption while joining is swallowed; in that case that thread's
                    // result is not added and the thread is not purged.
                    try {
                        actor1Thread.join();
                        cnts[0] += actor1Thread.result();
actor1Thread.purge();
                    } catch (InterruptedException e) {}
                    try {
                        actor2Thread.join();
                        cnts[0] += actor2Thread.result();
actor2Thread.purge();
                    } catch (InterruptedException e) {}
            // Results are recorded only after both join attempts, so each slot holds what both
            // actors wrote to it.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * Delegates sizing to config.adjustStrideCount with an estimator whose trial runs record their
     * results into cnt.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds len = strideSize * strideCount slots (stride 4 and count 3 give 12) and creates the
     * first WorkerSync for two parties with stopping false. control.stopping is cleared before the
     * threads start, so the WorkerSync built at the end of the first round does not carry a
     * leftover true.
     */
    @Override
    public java.util.ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS();
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored and the run continues unbound; each actor thread also binds
        // itself separately.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // If time is 0 or less, the stop flag is set right away, yet the actors still run at least
        // two full rounds, because they see the stop only through a WorkerSync built after the
        // first round.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The actors never read this flag directly; it is copied into the next WorkerSync when one
        // is built, and the threads are returned to the caller without being joined.
        control.stopping = true;
        return threads;
    }

    // Each actor consumes its own half of the result slots.
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test, int len, int actor) {
        // With len 5, actor 0 gets slots 0 and 1 (left 0, right 5/2 = 2) and actor 1 gets slots 2
        // to 4 (left 2, right 10/2 = 5), so an odd length is split with no gap or overlap. Results
        // are recorded but not reset, since no further round follows.
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Used between rounds: records each result in the actor's half, then gives the slot a new S
     * and zeroes r1 and r2 so the next round starts from fresh state. Recording comes before the
     * reset in each slot.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
            for (int c = left; c < right; c++) {
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                cnt.record(r, 1);
                r.r1 = 0;
                r.r2 = 0;
            }
    }

    /**
     * Inner, non-static class, so it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all len slots until the round's WorkerSync reports stopping, then
         * returns the counter filled from this actor's half.
         */
        private Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
                int len = config.strideSize * config.strideCount;
                int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole round, including tryStartUpdate and
                // postUpdate, works on one sync object even after the other thread replaces the
                // field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                // Each stride covers slots from left up to left + stride, exclusive; after it,
                // check grows by 2 and is passed to awaitCheckpoint, so with strideCount 3 the
                // values are 2, 4 and 6.
                for (int left = 0; left < len; left += stride) {
                    int right = left + stride;
                    {
                        evbelix_stride_actor1(left, right);
                        check += 2;
                        sync.awaitCheckpoint(check);
                    }
                }
                // stopping comes from the sync captured for this round, fixed when it was built
                // from control.stopping.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt,ss, rs, test, len, 0);
                    return cnt;
                }
                // Only slots 0 up to len/2 are consumed here, with actor index 0; actor2 handles
                // the rest.
                evbelix_consume_reinit(cnt,ss, rs, test, len, 0);
                // Only the thread for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping; postUpdate is called either
                // way.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop and applies actor1 to each slot from start
         * up to end, exclusive.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c <end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s,r);
            }
        }

        /**
         * Drops the arrays and test once the thread is done, so the finished thread object no
         * longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 thread, but it calls actor2, binds to localAffinityMap[1]
     * and consumes the upper half with actor index 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
                int len = config.strideSize * config.strideCount;
                int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int left = 0; left < len; left += stride) {
                    int right = left + stride;
                    {
                        evbelix_stride_actor2(left, right);
                        check += 2;
                        sync.awaitCheckpoint(check);
                    }
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt,ss, rs, test, len, 1);
                    return cnt;
                }
                // Consumes slots len/2 up to len, the half that actor1 leaves untouched.
                evbelix_consume_reinit(cnt,ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals and applies actor2 to each slot from start up to end,
         * exclusive.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_WCAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c <end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s,r);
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
