/*
 * Runs a two-thread concurrency test of GetAndSet_Set on shared S objects and counts each
 * JJ_Result outcome it sees. sanityCheck first runs both actors once on plain threads, then runs
 * sized trial batches through a ResourceEstimator. internalRun allocates strideSize*strideCount
 * pairs of S and JJ_Result and starts one CounterThread per actor. Each worker walks every index
 * stride by stride, waiting at WorkerSync checkpoints, then tallies and resets its own half of the
 * results. The main thread sleeps for config.time and then sets control.stopping; the next
 * WorkerSync created carries that flag, and both workers finish on it and return their counters.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndSet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round and read by both at
     * the start of the next, so volatile makes the new object visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndSet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API run comes first, so an exception from either actor is thrown before any
     * resource sizing starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on a single shared S and JJ_Result; purge drops the references so the
     * caller can release them after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one S and one JJ_Result and run concurrently, so the recorded result
     * reflects one real interleaving.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

        actor1Thread.start();
        actor2Thread.start();

        // actor1 is joined and checked before actor2, so if both fail, actor1's throwable is the
        // one rethrown and actor2 is left unjoined.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();

        actor1Thread.purge();

        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();

        actor2Thread.purge();

        // Exactly one outcome is counted, because only one S/JJ_Result pair was used.
        cnt.record(r, 1);
    }

    /**
     * Returns the bytes allocated while running actor1 over all size elements, as measured by
     * AllocProfileSupport around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
         * One test instance serves all elements; element c of ls is always paired with element c
         * of lr, the same pairing actor2 uses.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set();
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
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set();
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
     * Trial runner handed to the config so it can measure the cost of a batch of a given size;
     * every outcome it produces is recorded into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs[0] gathers allocated bytes and costs[1] elapsed nanoseconds; both are added to,
         * not overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] costs) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set();

            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();

                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();

            // If a join is interrupted, that actor's allocation figure is not added and its purge
            // is skipped.
            try {
                actor1Thread.join();
                costs[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {}

            try {
                actor2Thread.join();
                costs[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both actors are joined, so no result is still being
            // written.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // The overall allocation, which includes the arrays and objects built here, is added
            // on top of each actor's own figure.
            costs[0] += (alloc2 - alloc1);
            costs[1] += (time2 - time1);
        }
    }

    /**
     * The estimator carries cnt, so results from any trial runs adjustStrideCount performs also
     * land in the sanity counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set();
        // Total number of S/JJ_Result pairs; each worker walks all of them, in strideCount strides
        // of strideSize.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Starts with stopping false and two parties, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored, so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        // Threads keep running after this method returns; the caller gets the list to collect
        // their counters.
        for (CounterThread<JJ_Result> t : threads) t.start();

        // With time zero or negative there is no wait, and stopping is set at once, so the workers
        // stop after the first sync created from then on.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Only sync objects created after this point pick up the flag; a round in progress
        // finishes first.
        control.stopping = true;

        return threads;
    }

    /**
     * Records each result in this actor's half without resetting anything. For len 10, actor 0
     * covers 0 to 4 and actor 1 covers 5 to 9; for len 7, integer division gives 0 to 2 and 3 to
     * 6, so the halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test, int len, final int actorIndex) {
        int left = (actorIndex+0) * len / 2;
        int right = (actorIndex+1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same index split as the final consume, but it also gives each slot a fresh S and clears the
     * result fields so the next round starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test, int len, final int actorIndex) {
        int left = (actorIndex+0) * len / 2;
        int right = (actorIndex+1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // The old S is replaced rather than reset, so the next round runs both actors against
            // a newly constructed object.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            // The result is recorded before it is cleared; reversing these steps would count
            // zeros.
            r.r1 = r.r2 = 0;
        }
    }

    /**
     * Worker for actor1; its counter holds outcomes from indices 0 to len/2-1 across all rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test) {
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
         * Each round runs every stride, then either ends with a final tally when the round's sync
         * is stopping, or tallies and resets its half and moves on to the next sync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                // Checkpoint values rise by two per stride, for example 2, 4 and 6 when
                // strideCount is 3, and both workers pass the same values in the same order.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
                }

                // The stopping flag is read from the sync this round ran on, so both workers see
                // the same value and stop in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate returns true creates the next sync,
                // copying the current control.stopping value into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Locals cache the fields for the loop; indices run from start up to but not including
         * end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // Both fields are read before the actor call, so a null element fails here.
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }

    /**
     * Mirror of the actor1 worker for actor2, tallying indices len/2 to len-1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set test) {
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
                // Uses the second affinity entry so the two workers can be placed separately.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
                }

                if (sync.stopping) {
                    // Index 1 picks the upper half, which is disjoint from actor1's, so no result
                    // is counted twice.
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
         * Same stride walk as actor1's, over the same indices, but calls actor2, so each S is
         * touched by both actors in the same round.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor2(s, r);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }

}
