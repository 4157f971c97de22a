/*
 * Runs the two actor methods of one shared test object at the same time, on many state/result
 * slots, and tallies each slot's result pair. sanityCheck runs first: both actors run once on a
 * single slot, then a resource estimator lets the config pick a stride count. internalRun
 * allocates strideSize*strideCount slots, starts one worker per actor, sleeps config.time ms and
 * raises control.stopping. Each worker walks every slot stride by stride, checking in with a
 * WorkerSync after each stride. Between rounds each worker records and resets its half of the
 * slots and a replacement WorkerSync is published; when a round's sync carries stopping, both
 * record their halves without reset and return their counters.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongArrayPairwiseTests_AddAndGet_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Sync object for the current round. A worker installs a new instance between rounds, and the
     * field is volatile so that each worker reads the latest instance at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from either actor stops the
     * run before any sizing work happens.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the slot shared with the actor2 thread. purge drops the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both actors run once on the same S and JJ_Result. The result is recorded only if neither
     * thread left a throwable. Example: actor1 finishes cleanly but actor2 throws; actor1 is
     * joined and purged, then actor2's throwable is rethrown and the counter is left unchanged.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc();

        org.openjdk.evbelix.infra.runners.VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();

        // If actor1 threw, the method leaves here and actor2 is neither joined nor checked.
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();

        actor2Thread.join();

        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots with its own test instance. It returns the difference
     * between the getAllocatedBytes readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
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
         * Slots are visited in index order, and each call gets the S and JJ_Result at the same
         * index.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Only the array references are cleared; size stays as it is.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread but calls actor2 on the same arrays, so the two threads
     * work on each slot together.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount. runWith builds size fresh slots, runs both
     * actor threads over all of them and records every result. cnts[0] accumulates allocation and
     * cnts[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // The time and allocation readings are taken before the arrays are built, so building
            // them counts toward both totals.
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];

            AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();

                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();

            // A thread's allocation figure is added and the thread purged only after its join
            // returns. If the join is interrupted, the catch skips both steps for that thread.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ie) {

            }

            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ie) {

            }

            // Results are recorded only after both joins have been tried, so each recorded slot
            // shows what both actors wrote. The counter here is the one passed to sanityCheck.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the outer delta added on top of the two per-thread figures. Example:
            // thread deltas of 100 and 200 bytes and an outer delta of 1000 raise cnts[0] by 1300.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * The estimator is handed to the config, which calls runWith; how the stride count is then
     * chosen is decided inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        // Total slot count. Example: strideSize 10 and strideCount 4 give 40 slots, walked as four
        // strides of ten.
        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc();

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }

        // The first round's sync is built with stopping false. control.stopping is cleared before
        // the workers start, so the replacement sync made after the first round does not inherit a
        // leftover true.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // don't care
            }
        }

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new ArrayList<>(2);
        // One worker per actor. Both share the slot arrays and the single test instance.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep and stopping is raised at once. Every
        // sync runs at least one full round, so the workers finish once a sync built after the
        // flag was set completes its round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // don't care
            }
        }

        // The threads are returned still running. The flag takes effect only through the next
        // WorkerSync a worker creates.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results of one worker's half of the slots, leaving the state and results as they
     * are. Halves use integer division. Example: len 41 gives actor 0 the range [0,20) and actor 1
     * the range [20,41), so every slot is counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test, int len, int actorIndex) {
        int left = (len * actorIndex / 2);
        int right = (len * (actorIndex + 1) / 2);

        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as the final pass. Here each slot is also prepared for another round: S is
     * replaced and both result fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test, int len, int actorIndex) {
        int left = (len * actorIndex / 2);
        int right = (len * (actorIndex + 1) / 2);

        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // The result is recorded before r1 and r2 are cleared, so the counter sees the values
            // this round produced.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * A non-static inner class, so it reads the runner's config, control and workerSync fields
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            // Recomputed from config. It must equal the array length set up in internalRun, or the
            // stride loop would run past the arrays or stop short of their end.
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Worker 0 binds to the first entry of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            while (true) {
                // The sync is read once per round. The stride loop and the stopping check
                // therefore use the same instance, even after a new one is published.
                sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Checkpoint values rise by 2 per stride. Example: strideCount 3 gives 2, 4
                    // and 6, and both workers pass the same sequence within one round.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping belongs to this round's sync and was fixed when that sync was built, so
                // both workers reach the same decision.
                if (sync.stopping) {
                    break;
                }

                // Resets only the lower half, [0, len/2). Worker 1 resets the upper half, so the
                // two workers never write the same slots here.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // When tryStartUpdate returns true, this worker publishes a sync that takes a
                // snapshot of control.stopping. postUpdate is then called on the old sync by this
                // worker whether or not it published.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Reached only after a stopping round. This final pass records the lower half without
            // resetting it.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * The fields are copied into locals before the loop, and each slot index is used for both
         * arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A null state slot fails here with NullPointerException, before the actor is
                // called.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the arrays and the test reference once the counter has been returned.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirrors worker 0, but calls actor2, binds to localAffinityMap[1] and works on actor index 1,
     * the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            while (true) {
                // Read once per round, as in worker 0, so both workers check stopping on the same
                // instance.
                sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    break;
                }

                // Resets the upper half, [len/2, len), leaving the lower half to worker 0.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final pass over the upper half, recorded without reset.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Same slot walk as worker 0's stride method, but calls actor2 on each slot.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A null state slot fails here, before actor2 is called.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the arrays and the test reference after the run.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
