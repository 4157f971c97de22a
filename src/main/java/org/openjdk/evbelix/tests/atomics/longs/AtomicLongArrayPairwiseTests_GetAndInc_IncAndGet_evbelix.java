/*
 * Runs a two-actor stress test of AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet and tallies
 * every JJ_Result outcome in a Counter. sanityCheck first runs both actors once on a single shared
 * state, then passes a resource estimator to config.adjustStrideCount; the estimator measures time
 * and allocation for batches of a given size. internalRun builds len = strideSize * strideCount
 * state/result pairs and starts two CounterThreads that walk the same arrays stride by stride. It
 * then sleeps config.time milliseconds and sets control.stopping. After each full pass, each
 * worker records and resets its own half of the slots, and one worker installs a fresh WorkerSync
 * that carries the current stopping flag.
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

public final class AtomicLongArrayPairwiseTests_GetAndInc_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers read this at the start of every pass, and whichever wins tryStartUpdate
     * replaces it; volatile makes the replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndInc_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so one outcome is already in the counter before the estimator
        // adds its batches.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 on its own thread for the API check; purge drops the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one S and one JJ_Result, as in a real run. actor1 is joined first, and any
     * throwable it captured is rethrown before actor2 is joined.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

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

        // Recorded only after both joins, so r holds the writes of both actors.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size slots and returns the difference between two
     * AllocProfileSupport readings taken around that loop.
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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each thread creates its own test instance, but the S and JJ_Result at each index are
            // the same objects the actor2 thread uses.
            AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet();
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
     * Mirror of the actor1 resource thread; it calls actor2 on the same arrays.
     */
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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet();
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
     * Estimator handed to config.adjustStrideCount. Each runWith call adds allocated bytes to
     * cnts[0] and elapsed nanoseconds to cnts[1], and records every outcome it produced in the
     * shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1, time2;
            long alloc1, alloc2;

            // The time and allocation readings bracket the whole batch, including building the
            // arrays and recording the results.
            time1 = System.nanoTime();
            alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet t = new AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();

            // If a join is interrupted, that actor's byte count is not added and its purge is
            // skipped; the run still goes on to the other actor.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Outcomes are recorded only after both joins, so each lr[c] holds writes from both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            time2 = System.nanoTime();
            alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] grows by the two thread results plus the outer difference. For example,
            // thread results of 1000 and 1200 with an outer difference of 5000 add 7200 in total.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator is bound to the same counter as the API check, so outcomes from its
        // batches are added to that tally.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test = new AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet();

        // Example: strideSize 10 and strideCount 4 give 40 slots, which each worker walks as 4
        // strides of 10.
        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync is created with stopping false and two parties. Workers copy
        // control.stopping into each later sync they build.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is reset before the workers start, so a sync built after an earlier run does not
        // end the new run at once.
        control.stopping = false;

        // Binds the calling thread; any failure to bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* Don't care */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time at 0 or below, stopping is set at once, yet workers still complete at least
        // one pass, because they only check the stopping flag of the sync they hold after a pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        control.stopping = true;
        // The threads are still running when returned; the caller collects their counters.
        return threads;
    }

    /**
     * Records the outcomes in this actor's half without resetting them. Example: with len 41,
     * actor 0 covers [0, 20) and actor 1 covers [20, 41), since 41/2 = 20 and 82/2 = 41, so every
     * slot is counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test, int len, int actorIndex) {
        int left  = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same half split as the final consume, so the two workers never touch the same slot
     * here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test, int len, int actorIndex) {
        int left  = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        // record each result, then give the slot a fresh state and a cleared result
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // The slot gets a new S before the next pass, so no state carries over between passes.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1L);
            // Clears both result fields so the next pass writes into zeroed fields.
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Inner class so it can read config, control and the outer workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test) {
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
         * Each pass runs actor1 over all len slots in strides and waits on the sync after each
         * stride, passing a value that grows by 2. With 4 strides the values are 2, 4, 6 and 8.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // actor1 binds to entry 0 of the affinity map; actor2 uses entry 1.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            for (;;) {
                // The sync is read once per pass, so a replacement by the other worker takes
                // effect only from the next pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stopping flag belongs to this sync and was copied from control.stopping when
                // the sync was built. The final pass records its outcomes without resetting them,
                // then leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync; both
                // workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on each slot in [start, end), reading the trap fields of the result and
         * state before each call.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c]; JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor1(s, r);
            }
        }

       /**
        * Drops the array and test references once the runner no longer needs this thread.
        */
       @Override
       public void purge() {
            ss = null;
            rs = null;
            test = null;
       }

    }

    /**
     * Mirror of actor1: it calls actor2, binds to affinity entry 1, and records and resets the
     * upper half of the slots (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and checkpoint sequence as actor1, so the check values of both workers advance
         * together.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // actorIndex 1 selects [len/2, len), the half that actor1 does not record.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on each slot in [start, end), on the same objects actor1 is working on in
         * its own stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c]; JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor2(s, r);
            }
        }

       /**
        * Drops the array and test references once the runner no longer needs this thread.
        */
       @Override
       public void purge() {
            ss = null;
            rs = null;
            test = null;
       }

    }

}
