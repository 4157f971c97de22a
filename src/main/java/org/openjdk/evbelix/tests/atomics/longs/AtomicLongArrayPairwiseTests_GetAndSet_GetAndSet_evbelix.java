/*
 * Runs the two actor methods of AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet on separate
 * threads over shared arrays of S states and JJ_Result records, and tallies each distinct result
 * in a Counter. sanityCheck first runs one actor pair once, then hands a TestResourceEstimator to
 * config.adjustStrideCount, which can size the run from its time and allocation figures.
 * internalRun allocates len = strideSize * strideCount entries, starts both actor threads, and
 * sets control.stopping after config.time milliseconds. Each actor walks the arrays stride by
 * stride, meeting the other at WorkerSync checkpoints, then records and resets its own half of the
 * entries before the next pass.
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

public final class AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix extends Runner<JJ_Result> {
    /**
     * Shared between both actors and replaced between passes; each actor copies it into a local
     * once per pass, so both use the same instance for the whole pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /*=============================================================================================================*\
     *
     * SanityCheck Phase
     *
    \*=============================================================================================================*/
    @Override
    public void sanityCheck(Counter<JJ_Result> result) throws Throwable {
        // The single-run API check comes before the resource sizing, so a failing actor is
        // reported before any bulk run.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once against the state and result it is given; purge drops the references once
     * the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            t.actor1(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one state and one result, so r ends up holding what both actors wrote;
     * the combined outcome is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet();
        VoidThread a0 = new AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // A failure in actor1 is rethrown before a1 is joined, so a1's own failure is not checked
        // in that case.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // Recording only after both joins ensures r holds both actors' writes.
        result.record(r, 1L);
    }

    /*=============================================================================================================*\
     *
     * Resource Phase
     *
    \*=============================================================================================================*/
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Shared with the actor2 resource thread; both walk the same first size entries of these
         * arrays.
         */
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
         * Returns the change in the AllocProfileSupport reading across the whole loop, taken on
         * this thread.
         */
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves every entry, as in the timed run.
            AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet();

            for (int c = 0; c < size; c++) {

                t.actor1(ls[c], lr[c]);
            }
        }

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

        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet();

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
     * runWith builds size fresh states and results, runs both actors over them in parallel,
     * records every result, and adds bytes to timeAlloc[0] and nanoseconds to timeAlloc[1]; the +=
     * means figures accumulate across calls rather than being reset.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> result1;

        public TestResourceEstimator(Counter<JJ_Result> result1) {
            this.result1 = result1;
        }

        public void runWith(int size, long[] timeAlloc) {
            long starting = java.lang.System.nanoTime();
            long started = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet();

            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new AtomicLongArrayPairwiseTests_GetAndSet_GetAndSet_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join is swallowed: that thread's allocation figure is then not added
            // and it is not purged, but the run continues.
            try {
                a0.join();
                timeAlloc[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                a1.join();
                timeAlloc[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // All results are recorded only after both threads have been joined, so each entry
            // holds both actors' writes.
            for (int c = 0; c < size; c++) {
                result1.record(lr[c], 1L);
            }
            long finished = java.lang.System.nanoTime();
            long ended = AllocProfileSupport.getAllocatedBytes();
            // timeAlloc[0] thus gets the two actor threads' figures plus the difference between
            // this thread's readings before setup and after recording.
            timeAlloc[0] += (ended - started);
            timeAlloc[1] += (finished - starting);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // Every run the estimator makes also records its results into the sanity Counter.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /*=============================================================================================================*\
     *
     * Immediate Phase
     *
    \*=============================================================================================================*/
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One test instance is shared by both actor threads.
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test = new AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet();
        // For example, strideSize 100 and strideCount 5 give len 500, so each pass is five strides
        // of 100 entries.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first argument becomes the sync's stopping flag, false here; the 2 matches the two
        // actor threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start so the first replacement WorkerSync is created with
        // stopping false.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run proceeds unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t: threads) {
            t.start();
        }
        // With time 0 or less, stopping is set at once; the first pass still runs under the
        // non-stopping sync, and the replacement sync built after it carries stopping true, so at
        // least two passes happen.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;

        // The threads are still running when returned; the caller must join them to obtain their
        // Counters.
        return threads;
    }

    /**
     * Records this actor's half of the final pass without resetting anything, since no further
     * pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> result, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test, int len, int a) {
        // Integer division splits len without gap or overlap: for len 501, a = 0 covers 0 to 249
        // and a = 1 covers 250 to 500.
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            result.record(r, 1L);
        }
    }

    /**
     * Records this actor's half, then gives it a fresh S and zeroes r1 and r2 so the next pass
     * starts from initial values.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> result, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // Recording must come before the zeroing below, or the Counter would see only zeros.
            result.record(r, 1L);

            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /*=============================================================================================================*\
     *
     * Actors declarations.
     *
    \*=============================================================================================================*/
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops one full pass over all strides at a time until a pass ends under a stopping
         * WorkerSync, then returns its Counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of the affinity map is actor1's; actor2 uses index 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass so a replacement installed by the other actor mid-pass does
                // not split this pass across two syncs.
                WorkerSync sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The value grows by 2 per stride, so both actors pass the same numbers 2, 4,
                    // 6 and so on after the same stride; with five strides the last checkpoint is
                    // 10.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is fixed when the WorkerSync is built, so only a pass run under a sync
                // created after control.stopping became true is the last one.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, len, 0);
                    return result;
                }

                // Each actor touches only its own half here, so the two never write the same
                // entries while reinitialising.
                evbelix_consume_reinit(result, ss, rs, test, len, 0);

                // Only the actor for which tryStartUpdate returns true builds the next WorkerSync,
                // taking the current control.stopping value; both then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Reading r.evbelix_trap and requireNonNull(s) throw NullPointerException on a
                // missing entry before the actor method runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the arrays and test so they can be collected once this thread is finished.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirrors actor1 except that it calls actor2, binds to affinity index 1 and consumes the upper
     * half of the entries.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Index 1 of the affinity map is this actor's; actor1 uses index 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                // Strides and checkpoint numbers must match actor1's exactly, or the two would
                // wait at different checkpoints.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Passing 1 selects the upper half, from len / 2 up to len, the complement of
                    // actor1's share.
                    evbelix_ni_consume_final(result, ss, rs, test, len, 1);
                    return result;
                }

                evbelix_consume_reinit(result, ss, rs, test, len, 1);

                // Either actor may win tryStartUpdate; the loser keeps using its local sync until
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // As in actor1, a null result or state fails here with NullPointerException before
                // actor2 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears the arrays and test so they can be collected once this thread is finished.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
