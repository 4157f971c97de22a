/*
 * Runs the two actor methods of GetAndDec_GetAndDec at the same time against shared S instances
 * and tallies each JJ_Result outcome into Counters. sanityCheck first runs one pair on a single S
 * and rethrows any actor failure. It then hands a resource estimator to config.adjustStrideCount.
 * internalRun fills len = strideSize * strideCount states and results, starts two CounterThreads,
 * sleeps config.time milliseconds and then raises control.stopping. Each actor walks the arrays
 * stride by stride and meets the other at a WorkerSync checkpoint after each stride, then records
 * and resets its own half of the results before the next round.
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

/**
 * The measured actor threads are inner classes, so they read config, control and workerSync
 * straight from this runner.
 */
public final class AtomicLongPairwiseTests_GetAndDec_GetAndDec_evbelix extends Runner<JJ_Result> {

    /**
     * Barrier for the current round; volatile so that when one actor replaces it between rounds,
     * the other actor's next read sees the new instance. Each actor reads it once per round into a
     * local, so both use the same object for the whole round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndDec_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor surfaces as an
        // exception before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; purge drops the references after
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Mirror of the actor1 wrapper, calling actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one S, one result and one test instance, so each actor acts once on the
     * same state with no checkpoint between them. thread1's throwable is rethrown before thread2
     * is joined, so the first failure propagates and nothing is recorded. Otherwise the single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec();
        VoidThread
                    thread1 = new EvbelixThread_APICheck_actor1(t, s, r),
                    thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join(); if (thread1.throwable() != null) throw thread1.throwable(); thread1.purge();
        thread2.join(); if (thread2.throwable() != null) throw thread2.throwable(); thread2.purge();
        counter.record(r, 1L);
    }

    /**
     * Resource-check actor that runs actor1 over every element of the shared arrays with no
     * barrier and returns the change in getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * A separate test instance is made here; only the S and result arrays are shared with the
         * other thread. The loop covers indices 0 to size - 1.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec();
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
     * Same as the actor1 resource thread but calls actor2 over the same arrays, so each S sees one
     * actor1 call and one actor2 call.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec();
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
     * Estimator given to config.adjustStrideCount; each runWith call runs a full trial at the
     * given size and adds its measurements into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] gains bytes: each thread's own allocation delta plus the delta measured around
         * the whole trial on this thread. cnts[1] gains elapsed nanoseconds. For example, with
         * both threads reporting 0 and an outer delta of 48000, cnts[0] grows by 48000.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec();
            // Every slot gets its own S and result before the threads start, so the actors never
            // index a null entry.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread
                        thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size),
                        thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If the join is interrupted, that thread's byte count is not added and it is not
            // purged; the trial still goes on.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException iex) {
                // safe to ignore
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException iex) {
                // safe to ignore
            }
            // Results are recorded only after both joins, so each one holds the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }

    }

    /**
     * adjustStrideCount decides how often and at what sizes the estimator runs; this method only
     * wires the counter into it.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One test instance is shared by both actors for the whole run, while states and results
        // are per index.
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec();
        // Total slots per round. With strideSize 4 and strideCount 3 it is 12, giving checkpoints
        // 2, 4 and 6.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first barrier is for two parties and has stopping false, so the first round always
        // ends with a reset and a barrier swap, never an exit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start. Every replacement barrier copies this flag, so setting
        // it later is how the actors learn to stop.
        control.stopping = false;


        // A binding failure on the runner thread is ignored; the actors bind themselves
        // separately.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The threads are returned while still running. Each one builds its own Counter and
        // returns it from internalRun when it leaves its loop.
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> counterThread: threads) {
            counterThread.start();
        }

        // Run the timer
        if (config.time > 0) {
            // With config.time 0 or less there is no sleep, so stopping is raised at once and the
            // actors exit after the round that uses the next barrier.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The actors never read this flag directly. It reaches them only through the next
        // WorkerSync created between rounds, so each actor finishes its current round first.
        control.stopping = true;

        return threads;
    }

    /**
     * Final tally for one actor's half: each result is recorded without a reset, since no further
     * round follows. Both halves together cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
        // Half bounds come from integer division. With len 5, actor 0 takes 0..1 and actor 1 takes
        // 2..4, so an odd length gives the extra slot to actor 1.
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Between rounds each actor records its half and prepares it for reuse. Splitting by halves
     * lets both actors do this in parallel without touching the same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            // A fresh S per slot makes the next round start from a newly constructed state, not
            // the one both actors just changed.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            // Recording must come before the zeroing below, or the counter would see the reset
            // values instead of the outcome.
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * Measured actor thread: one per actor, sharing the same arrays and test instance; it returns
     * the Counter built over all rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test) {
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
         * Each round runs every stride, then decides between exit and reset from the stopping flag
         * of the barrier it used. Both actors read that flag from the same object, so they always
         * agree.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // Actor 1 pins itself to the first entry of the affinity map, and actor 2 to the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                // check restarts at 0 each round, because each round uses a fresh barrier.
                int check = 0;
                // len is strideSize times strideCount, so start + stride never passes len and the
                // last stride ends exactly at it.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    sync.awaitCheckpoint(check += 2); // wait for both actors to finish this stride
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the actor that wins tryStartUpdate installs the next barrier, which
                    // carries the current control.stopping. Both actors call postUpdate on the old
                    // barrier whether or not they won.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Copies the fields into locals once per stride, then applies actor1 to each slot in
         * [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);

            }
        }

        /**
         * Drops the array and test references once the thread is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same as the actor1 thread, but it consumes the second half of the arrays and binds to
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec test) {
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
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2); // wait for both actors to finish this stride
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    // Actor 2 resets indices from len / 2 up to len, the half actor 1 leaves
                    // alone.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Applies actor2 to every slot in [start, end), the same slots actor1 covers in the same
         * stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndDec_GetAndDec lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);

            }
        }

        /**
         * Drops the array and test references once the thread is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
