/*
 * Drives the GetAndAdd_IncAndGet pairwise test of AtomicLongArrayPairwiseTests: two threads call
 * actor1 and actor2 on the same S instance and fill a shared JJ_Result, and the outcomes are
 * tallied in a Counter. sanityCheck first runs the actors once on two plain threads, then hands a
 * TestResourceEstimator to config.adjustStrideCount to measure allocation and time per batch.
 * internalRun allocates the state and result arrays, starts both CounterThread workers, sleeps for
 * config.time and then sets control.stopping. The workers step through the arrays stride by stride
 * in lockstep through the volatile workerSync, and after every pass each one records and resets
 * its own half of the results.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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
 * Each array index c pairs ls[c] with lr[c], and both actors act on the same index within a
 * stride, so one slot is one two-threaded test instance.
 */
public final class AtomicLongArrayPairwiseTests_GetAndAdd_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Barrier for the current pass; volatile because one worker may replace it while the other
     * reads it at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndAdd_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor ends sanityCheck before any stride
     * sizing starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ------------- API check --------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
         * Drops references so the shared state can be collected once the check has finished.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Runs actor1 and actor2 once, concurrently, on a single fresh S and JJ_Result, and records
     * that one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t;
        VoidThread a0;
        VoidThread a1;

        s = new AtomicLongArrayPairwiseTests.S();
        r = new JJ_Result();
        t = new AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet();
        a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // Rethrows whatever the actor thread caught, so a failing actor method aborts sanityCheck
        // instead of being counted.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        counter.record(r, 1);
    }

    // ------------- Resource exhaustion sanity check --------------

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

        /**
         * Returns the change in AllocProfileSupport's allocated-byte count across this actor's
         * whole loop.
         */
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * Uses one test object for all size slots and calls actor1 on ls[c] and lr[c] in index
         * order, with no checkpoint against the other actor.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S ls[], JJ_Result lr[], int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet();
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S ls[], JJ_Result lr[], int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet();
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
     * Measures one batch of a given size so config.adjustStrideCount can pick the stride count; it
     * also records each batch's results into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to cnts[0] the allocation deltas of both actor loops plus the delta around the
         * whole batch, and adds to cnts[1] the batch's elapsed nanoseconds; for size 0 the actors
         * do nothing, so only setup cost is added.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test = new AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet();

            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join skips this actor's allocation figure and its purge, but the
            // results are still recorded below.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }
            // Each slot's result is counted once, after both joins.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // ------------- Main body snippet --------------

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.S[] ls;
        JJ_Result[] lr;
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test;
        int len;
        test = new AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet();
        // Total number of test instances; each worker walks all of them once per pass, in chunks
        // of strideSize.
        len = config.strideSize * config.strideCount;
        ls = new AtomicLongArrayPairwiseTests.S[len];
        lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two parties, and stopping is false, so neither worker exits after its first pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored; the workers still bind themselves to localAffinityMap entries.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* drop it */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time zero or less the stop flag is raised at once, and the workers still finish the
        // current pass and one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) { /* do nothing */ }
        }
        // Workers see this only when a new WorkerSync is created between passes, so they finish
        // one more full pass after it is set.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results of this actor's half after the last pass without resetting them; the S
     * entries and test are not used here.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test, int len, int actor) {
        // Actor 0 takes [0, len/2) and actor 1 takes [len/2, len); for len 7 that is 0..2 and
        // 3..6, so an odd length still covers every slot once.
        int left = (actor + 0) * len/2;
        int right = (actor + 1) * len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Between passes, records each result in this actor's half, then gives the slot a fresh S and
     * zeroes r1 and r2 so the next pass starts from a new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test, int len, int actor) {
        int left = (actor + 0) * len/2;
        int right = (actor + 1) * len/2;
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
     * Inner rather than static, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test) {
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
         * Repeats full passes until a pass ends under a WorkerSync created with stopping set, then
         * returns this thread's counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            WorkerSync sync;
            int stopAt;
            int len;
            int stride;
            Counter<JJ_Result> counter;
            len = config.strideSize * config.strideCount;
            stride = config.strideSize;
            counter = new Counter<>();
            if (config.localAffinity) {
                // Actor 1 pins to entry 0 of localAffinityMap and actor 2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the checkpoints and the stop test all use the same
                // barrier even if the other worker swaps it in the meantime.
                sync = workerSync;
                stopAt = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Two workers per stride: after stride k both must reach count 2k before
                    // either moves on, which keeps the actors on the same slots; with len 100 and
                    // stride 25 the targets are 2, 4, 6 and 8.
                    stopAt += 2;
                    sync.awaitCheckpoint(stopAt);
                }
                // Breaking here skips the reset and leaves the last pass's results for
                // evbelix_ni_consume_final.
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker that wins tryStartUpdate installs the next barrier, copying
                // control.stopping into it; both workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Reading evbelix_trap from r and s dereferences both, so a null slot throws
                // before the actor runs; the values read are not used.
                int trap_r = r.evbelix_trap;
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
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
     * Mirror of EvbelixThread_actor1 that calls actor2, uses localAffinityMap[1] and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet test) {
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
            WorkerSync sync;
            int stopAt;
            int len;
            int stride;
            Counter<JJ_Result> counter;
            len = config.strideSize * config.strideCount;
            stride = config.strideSize;
            counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                stopAt = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    stopAt += 2;
                    sync.awaitCheckpoint(stopAt);
                }
                if (sync.stopping) break;

                // Actor index 1 selects the upper half, so the two workers never reset the same
                // slot.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears references to the arrays and test so they can be collected after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
