/*
 * Runs a two-actor stress test in which actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc act on a shared S instance and write into a
 * shared JJ_Result, and tallies the outcomes in a Counter. sanityCheck first runs the pair once on
 * fresh objects, then hands a resource estimator to the config so it can size strides. internalRun
 * then builds arrays of strideSize times strideCount states and results, starts one CounterThread
 * per actor and lets them sweep the arrays stride by stride. The two threads meet at checkpoints
 * of a shared WorkerSync, harvest and reset their half of the arrays after each full sweep, and
 * stop once a sync built after control.stopping was set reports stopping.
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

public final class AtomicLongArrayPairwiseTests_GetAndInc_GetAndInc_evbelix extends Runner<JJ_Result> {
    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round; volatile so the
     * other worker and later rounds read the new instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndInc_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single API run comes before the resource run, so a failing actor surfaces as a
        // thrown error before any sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps actor1 for the one-shot API check; any throwable it raises is read back through
     * throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
         * Drops the references once the caller has joined and checked the thread, so the test
         * objects are not kept alive by the thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2 on the same t, s and r, so both actors share one
     * state and one result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads get the very same S and JJ_Result, so the single recorded result reflects one
     * real race between the actors.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        // Thread1 is joined and its error rethrown before thread2 is joined; if thread1 failed,
        // thread2 is not joined here.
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

        // Records exactly one observation with weight 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of the shared arrays and returns the bytes allocated on its own
     * thread during that run.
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
            // The difference of the two readings around the loop is the thread's allocation, e.g.
            // 1,000 before and 1,480 after gives 480.
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * Builds its own test instance, but the states and results at each index are shared with
         * the actor2 thread, so slot c sees both actors.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc();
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
     * Mirror of the actor1 resource thread, calling actor2 over the same arrays and index range.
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
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc();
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
     * Gives the config a way to time and size a run of a given number of slots; results are also
     * recorded into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1], accumulating across
         * calls rather than overwriting.
         */
        @Override
        public void runWith(int size, long[] cnts) {

            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // One fresh state and result per slot, so each index is an independent trial for the
            // two actors.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc();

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

            // An interrupt while joining skips adding that thread's allocation and its purge, and
            // the method carries on with the other thread.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { }

            // Every slot's result is recorded, so a run of size 500 adds 500 observations.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both the per-thread allocations and the allocation seen by this calling
            // thread across the whole run.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The config drives the estimator and adjusts strideCount from what it reports; the effect
        // shows up in strideCount used by internalRun.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc();
        // Both workers index these same arrays, each running its own actor on slot c before
        // results there are harvested.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two parties, matching the two worker threads; stopping starts false so the first round
        // always runs and is reinitialised.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false;

        // A failure to bind here is ignored; each worker later binds itself to its own entry of
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* do nothing */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // The test runs for config.time milliseconds; with time at zero or below, stopping is set
        // right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers do not read this flag directly; it is copied into the next WorkerSync they
        // build, so they stop one round later at most.
        control.stopping = true;
        return threads;
    }

    /**
     * Final harvest: records each result in this actor's half without replacing states or
     * resetting fields, since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                 AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test, int len, int actor) {
        // Splits indices into halves by actor; with len 7, actor 0 gets 0 to 2 (right = 7/2 = 3)
        // and actor 1 gets 3 to 6, so every index is covered once.
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            // Consume
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Harvests this actor's half and prepares it for the next round: a new S per slot, and the
     * same JJ_Result reused with r1 and r2 set back to 0.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                               AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            // Consume
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            // replace the instances for next iteration
            ls[c] = new AtomicLongArrayPairwiseTests.S();

            // Recording happens before the reset, so the counter sees the values the actors wrote
            // this round.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1: sweeps all slots in strides, syncing with the actor2 worker after each
     * stride, and returns its accumulated counter when stopped.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test) {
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
         * Each actor records only its own half of the results, so the two returned counters
         * together cover every slot once per round.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so the checkpoints, the stopping check and the update all
                // use the same sync object even if another worker publishes a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint target grows by 2 per stride, the same 2 given as the worker
                    // count when the sync was built; with 4 strides the targets are 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stopping value is fixed when this sync was built, so both workers read the
                // same answer and leave on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                // Only the winning worker publishes a new sync, carrying the current
                // control.stopping; postUpdate is then called by both.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied into locals before the loop, so the loop reads the locals rather than
         * the thread's fields on each pass.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // null-check the state; its trap value is fixed
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the array and test references once the runner is finished with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2, identical to the actor1 worker except that it calls actor2, binds to
     * localAffinityMap[1] and harvests the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc test) {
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
         * Same round structure as the actor1 worker; both must use the same stride count, or one
         * would wait at a checkpoint the other never reaches.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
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

                // Passing 1 as the actor selects indices len/2 to len-1 for recording.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                // Whichever worker wins builds the next sync; if this one loses, it still reads
                // the other's sync from workerSync next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on slots start to end-1 against the same states and results actor1 uses for
         * those slots.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // null-check the state; its trap value is fixed
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        /**
         * Releases the shared arrays and test instance held by this worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
