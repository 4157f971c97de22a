/*
 * Runs one pairwise atomic-long test with two actors, each calling one method of a shared
 * GetAndSet_CAS instance against the same state object S and writing into a JJ_Result. sanityCheck
 * first runs both actors once on a single pair of objects, then lets the config size the stride
 * count through a resource estimator. internalRun allocates strideSize*strideCount state/result
 * pairs and starts two worker threads that sweep every slot stride by stride, meeting at
 * WorkerSync checkpoints. The workers run until told to stop. At the end of each sweep, each
 * worker records the results for half of the slots into its own Counter.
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

public final class AtomicLongArrayPairwiseTests_GetAndSet_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Shared by the runner and both workers; each worker reads it once per iteration, and only the
     * worker whose tryStartUpdate succeeds replaces it, so both pick up the new object on their
     * next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndSet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks share the same counter, so the single API-check result and every
     * resource-estimation result end up in cnt.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the objects it is given; it returns nothing, and any failure is read
     * back through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndSet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndSet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
         * Clears the thread's references once its outcome has been read.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndSet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndSet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Runs actor1 and actor2 concurrently on one shared S and one JJ_Result, so a wrong signature
     * or a failing actor surfaces before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndSet_CAS t = new AtomicLongArrayPairwiseTests.GetAndSet_CAS();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t,s,r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t,s,r);

        // Now actually start the threads, watch how they handle failures.
        // Joins establish proper barriers for each actor, which we can check on.
        a0.start();
        a1.start();
        {
            a0.join();
            // The actor's exception is rethrown to the caller, and purge is skipped for that
            // thread.
            if (a0.throwable() != null) { throw a0.throwable(); }
            a0.purge();
        }
        {
            a1.join();
            if (a1.throwable() != null) { throw a1.throwable(); }
            a1.purge();
        }

        // Reached only after both joins succeed, so r holds the writes of both actors.
        cnt.record(r, 1);
    }


    /**
     * Runs actor1 over the first size slots with a thread-local GetAndSet_CAS and reports the
     * bytes allocated meanwhile.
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

        /**
         * The returned value is the difference of two allocation readings taken around the loop,
         * so it covers only this thread's actor calls.
         */
        @Override
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return (alloc2 - alloc1);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndSet_CAS t = new AtomicLongArrayPairwiseTests.GetAndSet_CAS();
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
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return (alloc2 - alloc1);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndSet_CAS t = new AtomicLongArrayPairwiseTests.GetAndSet_CAS();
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
     * Lets the config measure allocation and time for a trial batch of a given size when it picks
     * the stride count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to cnts[0] and nanoseconds to cnts[1] on top of their current values, so the
         * caller can sum over several trials.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long t1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndSet_CAS t = new AtomicLongArrayPairwiseTests.GetAndSet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            // Now actually start the threads, watch how they handle failures.
            // Joins establish proper barriers for each actor, which we can check on.
            a0.start();
            a1.start();
            // On interrupt, that thread's allocation figure is not added and purge is not called,
            // but the method carries on.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Handle the counter sampling.
            for (int c = 0; c < size; c++) {
                // Every one of the size results is recorded, so trial results also land in the
                // sanity counter.
                counter.record(lr[c], 1);
            }

            long t2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the outer allocation span in addition to the per-thread figures added
            // after each join.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (t2 - t1);
        }
    }

    /**
     * The estimator is handed to the config, which decides which sizes to run through runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Worker for actor1 in the timed run; it shares the slot arrays and the test instance with the
     * actor2 worker.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndSet_CAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndSet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Example: strideSize 100 and strideCount 4 give len 400, swept as the ranges [0,100),
            // [100,200), [200,300) and [300,400).
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // actor1 uses entry 0 of the affinity map and actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Held in a local so that the checkpoints and the stop test of one iteration all
                // use the same WorkerSync, even if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;

                // Do the tight loop for the iteration
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // The value passed grows by 2 for each stride, matching the party count of 2
                    // given to WorkerSync. With strideCount 4, it is 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop flag is read only after a full sweep, so a stop request never cuts an
                // iteration short.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Records this thread's half and resets it for the next sweep; actor index 0
                // selects the lower half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // try start the next update:
                if (sync.tryStartUpdate()) {
                    // The replacement takes its flag from control.stopping, so a stop set by
                    // internalRun reaches the workers through the next WorkerSync they read.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // nobody cared to stop us = proceed to the next iteration
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 over slots start to end-1, reading the fields into locals once per call.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndSet_CAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A null state slot throws NullPointerException here, before the actor runs.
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
     * Worker for actor2, the same as the actor1 worker except for the affinity entry, the actor
     * method and index 1 for the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndSet_CAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndSet_CAS test) {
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

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // Second entry of the affinity map, so the two workers can be pinned apart.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                // Do the tight loop for the iteration
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects slots from len/2 up to len, the half that actor1 does not
                    // record.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // try start the next update:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // nobody cared to stop us = proceed to the next iteration
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndSet_CAS lt = test;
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

    /**
     * Builds the slots, starts both workers, waits config.time milliseconds, then requests a stop
     * and hands the live threads back to the caller.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndSet_CAS test = new AtomicLongArrayPairwiseTests.GetAndSet_CAS();

        // The same product appears in each worker, so all three agree on the slot count.
        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        // Each slot gets its own state and result, so the two actors meet only within a slot.
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is created with a false stop flag, so the workers always complete
        // at least one full sweep.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Any exception from binding is discarded, and the run proceeds without binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore, affinity is best-effort
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // When time is zero or negative, there is no sleep, and the stop is requested right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore, let test finish
            }
        }

        // Only the flag is set here; the threads are returned while they may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results for one half of the slots without resetting them; it is used on the
     * final sweep.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_CAS test, int len, int a) {
        // Integer division splits the slots without gaps or overlap. For len 7, actor 0 gets [0,3)
        // and actor 1 gets [3,7).
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Records, then readies one half of the slots for the next sweep.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            // A fresh S replaces the used one, so the next sweep starts from new state.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // The result is recorded before r1 and r2 are cleared; reversing the order would
            // record zeros.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
}
