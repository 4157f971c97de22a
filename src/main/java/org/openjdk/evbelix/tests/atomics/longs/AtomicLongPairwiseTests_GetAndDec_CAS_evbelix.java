/*
 * Drives a two-thread stress run of the GetAndDec_CAS pair from AtomicLongPairwiseTests: one
 * thread calls actor1 and the other calls actor2 on the same S object and JJ_Result at each array
 * slot. Before the run, sanityCheck calls each actor once on a single state, then gives the config
 * an estimator that times a run of a given size and totals its allocation. internalRun fills
 * shared arrays of strideSize times strideCount slots, starts both workers, sleeps for the
 * configured time and then raises control.stopping. Each worker walks the arrays stride by stride,
 * calling WorkerSync.awaitCheckpoint after each stride, then records its half of the results and
 * loops until the current round's WorkerSync reports stopping.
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

public final class AtomicLongPairwiseTests_GetAndDec_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers read this at the start of each round, and one of them swaps in a new instance
     * between rounds. It is volatile so the swapped-in reference is visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndDec_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-call API check before resource sizing. A throwable from either actor
     * propagates out of the API check, so the estimator is never handed to the config in that
     * case.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the S and JJ_Result it is given. These are the same objects the
     * actor2 thread receives.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndDec_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongPairwiseTests.GetAndDec_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one GetAndDec_CAS, one S and one JJ_Result, so the single recorded result
     * reflects one concurrent call of each actor.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndDec_CAS t = new AtomicLongPairwiseTests.GetAndDec_CAS();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        // Thread 1 is joined first, and its throwable is rethrown before thread 2 is joined or
        // purged. In that case the method exits while thread 2 may still be running.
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

        // Records the one combined result with a count of 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot and returns the bytes allocated during that loop, measured as
     * the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own GetAndDec_CAS. Both threads still operate on the
            // same S and JJ_Result arrays.
            AtomicLongPairwiseTests.GetAndDec_CAS t = new AtomicLongPairwiseTests.GetAndDec_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Drops the array references so the states can be collected. The int size field needs no
         * clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndDec_CAS t = new AtomicLongPairwiseTests.GetAndDec_CAS();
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
     * Estimates the cost of a run of a given size. runWith adds bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1], so repeated calls accumulate rather than overwrite.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Timing and allocation start before the arrays are built, so the totals include
            // building the state objects and recording the results.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.GetAndDec_CAS t = new AtomicLongPairwiseTests.GetAndDec_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();

                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // If the join is interrupted, this thread's allocation figure is not added and purge
            // is skipped. The method then goes on to thread 2.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { /* bail out */ }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { /* bail out */ }

            // Every slot is recorded after both joins, so each JJ_Result holds the outcome of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] receives the whole-run allocation delta on top of the per-thread deltas
            // already added above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator carries the counter, so results produced while sizing are recorded into
        // the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndDec_CAS test = new AtomicLongPairwiseTests.GetAndDec_CAS();
        // Both workers recompute this same length from config and index the arrays up to it. For
        // example, strideSize 100 and strideCount 4 give 400 slots.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first round's WorkerSync is created with stopping false for two workers. Later
        // rounds get theirs from the worker loop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so a value left over from an earlier run cannot flow
        // into the next WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised right after the threads
        // start. An interrupt also ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Be interrupt-safe
            }
        }

        // Workers never read this flag directly. It takes effect only when a worker builds the
        // next WorkerSync from it, so the round already under way, and possibly the next one,
        // still completes.
        control.stopping = true;

        // The threads are returned without being joined. Each one's Counter is produced by its
        // internalRun when its loop ends.
        return threads;
    }

    public static void evbelix_ni_consume_final(
        Counter<JJ_Result> cnt,
        AtomicLongPairwiseTests.S[] ls,
        JJ_Result[] lr,
        AtomicLongPairwiseTests.GetAndDec_CAS test,
        int len,
        int actorIndex) {
        // Splits the slots into two halves. With len 10, actor 0 takes 0 to 5 and actor 1 takes 5
        // to 10. With an odd len of 7, actor 0 takes 0 to 3 and actor 1 takes 3 to 7, so every
        // slot is counted exactly once.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(
        Counter<JJ_Result> cnt,
        AtomicLongPairwiseTests.S[] ls,
        JJ_Result[] lr,
        AtomicLongPairwiseTests.GetAndDec_CAS test,
        int len,
        int actorIndex) {
        // Uses the same split as evbelix_ni_consume_final. Each actor records and resets only its
        // own half, so the two threads never touch the same slot here.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // Each slot gets a fresh S, so the next round starts both actors from a new state
            // instead of the one this round left behind.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // The result fields are zeroed only after record, so the counter sees this round's
            // values first.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Declared as an inner class because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_CAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_CAS test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of the affinity map and actor 2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The WorkerSync is captured once per round, so checkpoints, the stopping check
                // and postUpdate all use the same instance even after the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value grows by 2 per stride. With strideCount 3, the values
                    // passed are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Only the captured sync's stopping flag ends the loop. On that final round the
                // results are recorded without being reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only a call that returns true installs a new WorkerSync, and that instance takes
                // the current control.stopping value. Both workers call postUpdate on the old
                // instance afterwards.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied into locals before the loop, and each slot passes its own S
            // and JJ_Result to actor1.
            AtomicLongPairwiseTests.GetAndDec_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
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

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_CAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_CAS test) {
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
         * Mirrors actor 1's loop, but binds to affinity map entry 1 and records and resets the
         * upper half of the slots.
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
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same walk as actor 1's stride, calling actor2 on the same slots that actor 1 uses.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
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
