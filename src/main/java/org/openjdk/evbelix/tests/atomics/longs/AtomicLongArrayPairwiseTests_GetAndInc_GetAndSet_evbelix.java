/*
 * Runs a two-thread stress test where actor1 and actor2 of GetAndInc_GetAndSet act concurrently on
 * shared S objects and write outcomes into JJ_Result objects, which are tallied in Counters.
 * sanityCheck first races the actors once on a single pair, then has config size the stride count
 * through a resource estimator. internalRun allocates strideSize*strideCount state/result pairs,
 * starts both worker threads, sleeps config.time ms and sets control.stopping. Each worker walks
 * all pairs stride by stride, meeting the other at WorkerSync checkpoints, then records and resets
 * its own half of the pairs. Rounds repeat until the current WorkerSync reports stopping.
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

public final class AtomicLongArrayPairwiseTests_GetAndInc_GetAndSet_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers read this at the start of each round, and whichever wins tryStartUpdate
     * replaces it; volatile lets the other thread see the new instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndInc_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so an exception from either actor surfaces before any sizing
        // work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs one actor1 call on the given objects; purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one S and one JR_Result so the actors race exactly once; the single
     * result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start(); thread2.start();
        thread1.join();
        // A throwable caught inside the actor thread is rethrown here, so sanityCheck fails
        // instead of recording a partial result.
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        counter.record(r, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes across the actor1 loop, so
     * runWith can add it to its allocation total.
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
            return (allocAfter - allocBefore);
        }

        /**
         * The loop runs c from 0 to size-1, so both arrays need at least size entries; a new test
         * instance is used for each call.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet();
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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return (allocAfter - allocBefore);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet();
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
     * Passed to config.adjustStrideCount; each runWith call builds size fresh pairs, runs both
     * actors over all of them, records every result, and adds allocated bytes to cnts[0] and
     * elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation are sampled before the arrays are built, so setup cost is part
            // of the measured totals.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start(); thread2.start();
            // An interrupt is swallowed here; the thread's allocation delta is then not added and
            // purge is skipped.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            // Results are recorded into the same counter used by the API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
                // leave the objects in assumed final state
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] collects both actor deltas added above and this overall delta around the
            // whole run.
            cnts[0] += (alloc2-alloc1);
            cnts[1] += (time2-time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test = new AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet();

        // For example, strideSize 10 and strideCount 4 give 40 state/result pairs, which both
        // actors walk in 4 strides.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is built with false and 2 parties, and control.stopping is cleared
        // before any worker starts, so the first round always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding is best effort; any exception leaves the thread unbound and the run continues.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* no binding */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // wait
        if (config.time > 0) {
            // With config.time 0 or less there is no wait, and stopping is set right after the
            // threads start; an interrupt just ends the wait early.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through a WorkerSync created after it is set, so they finish their
        // current round first; the threads are returned while they may still be running.
        control.stopping = true;

        return threads;
    }

    /**
     * Records each result in this actor's half without resetting it. Integer division splits
     * indices with no gap or overlap: with len 7, actor 0 covers 0 to 2 and actor 1 covers 3 to 6.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test, int len, int actor) {
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Same split as ni_consume_final, but each slot gets a fresh S and the result fields are
     * zeroed, so the next round starts from initial state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                    AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                    AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test, int len, int actor) {
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongArrayPairwiseTests.S();

            // Recording happens before r1 and r2 are zeroed, otherwise the counter would only see
            // zeros.
            cnt.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class so it can read the runner's config, control and workerSync fields; it drives
     * actor1 over every pair each round.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test) {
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
         * The counter is local to this thread and returned when the loop ends, so the two workers
         * never share one.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses entry 0 of the affinity map; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // The field is copied once per round so every checkpoint in the round uses the
                // same instance, even after the other thread installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride, matching the party count given to WorkerSync,
                    // so after stride k the value passed is 2k.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is tested only after a full pass, so the last round's results are still
                // recorded by ni_consume_final below.
                if (sync.stopping)
                    break;

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, from the current control.stopping; both threads then call
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Reading r.evbelix_trap dereferences the result slot, and requireNonNull checks the state
         * slot, so a null in either array throws NullPointerException before the actor runs.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity entry 1 and records the
     * upper half of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                // Copied once per round for the same reason as in actor1, keeping all checkpoints
                // of a round on one WorkerSync.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // Calls awaitCheckpoint with the same 2, 4, 6 sequence as actor1, keeping the
                    // two actors stride-aligned.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping)
                    break;

                // Actor index 1 selects indices from len/2 up to len, the half not touched by
                // actor1's reinit.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the final round's upper half without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Same per-slot null checks as actor1's stride loop before actor2 runs.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_GetAndSet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
