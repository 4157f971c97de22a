/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of GetAndDec_GetAndSet act on
 * shared S instances and write into JJ_Result objects, whose outcomes are tallied in a Counter.
 * sanityCheck runs both actors once on a single state, then hands a TestResourceEstimator to the
 * config. internalRun allocates strideSize * strideCount state/result pairs, starts one
 * CounterThread per actor, sleeps for the configured time and raises control.stopping. Each worker
 * walks every stride through a shared WorkerSync, records and resets its half of the results, and
 * one worker publishes a fresh WorkerSync for the next round.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndSet_evbelix extends Runner<JJ_Result> {
    /**
     * Round barrier shared by both workers; volatile because the worker that wins tryStartUpdate
     * replaces it while the other reads it at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }



    /**
     * The single API run comes first, so an actor exception surfaces before the resource check
     * starts.
     */
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; it runs actor1 once on the given state and result, and
     * purge drops those references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * Calls actor2 on the same S and JJ_Result as the actor1 thread, so the two actors race on one
     * state exactly once.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * Both actors are started before either is joined so they can overlap on s. A throwable from
     * actor1 is rethrown before actor2 is joined, and the single result is recorded with a count
     * of 1 only when both finished without error.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over all size pairs and returns the change in the allocated-bytes reading across
     * that loop, which runWith adds into cnts[0].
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

        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 before and 1480 after give 480 bytes for this pass.
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole pass; the loop reads ls[c] and lr[c] for c from 0
            // to size - 1, so both arrays must hold at least size entries.
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs actor2 over the same arrays as the actor1 resource thread, so the two actors meet on
     * each index.
     */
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

        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith call tries one size, adds bytes to cnts[0] and nanoseconds to cnts[1], and
     * records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // The allocation and time spent building these arrays fall inside the outer window
            // opened above.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r; ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join skips that actor's byte count and purge, and control moves on to
            // the next actor.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}

            // Results are recorded only after both joins, so each lr[c] holds the combined outcome
            // of actor1 and actor2 on ls[c].
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus gets both per-actor deltas plus the whole-call delta, and cnts[1] gets
            // the span from before setup to after recording.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Hands the estimator to the config; every runWith call made on it also records results
        // into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }





    /**
     * The arrays are built once, before the threads start; both workers see the same ls and lr and
     * split them only when consuming.
     */
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet();
        // For example, strideSize 100 and strideCount 50 give 5000 pairs, walked in 50 strides per
        // round.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first barrier is built with stopping false, so at least one full round runs and is
        // consumed with a reset before the loop can end.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because each later WorkerSync copies control.stopping
        // when it is created.
        this.control.stopping = false;
        if (this.config.localAffinity) {
            try {
                // Binding failures are ignored, so without affinity support the run proceeds
                // unpinned.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time 0 or less, the flag is raised at once, but the workers still finish the first
        // round and one more built after the flag.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }

        // Setting the flag does not halt the workers directly; it takes effect only once a new
        // WorkerSync is built from it and a round finishes under that sync.
        this.control.stopping = true;
        return threads;
    }


    /**
     * Final tally with no reset: worker a records lr from a*len/2 up to (a+1)*len/2, so the two
     * halves cover every index once. With len 7, worker 0 gets 0..2 and worker 1 gets 3..6.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                 AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                                                 JJ_Result[] lr,
                                                 AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test,
                                                 int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }


    /**
     * Used between rounds: worker a records its half, gives each slot a fresh S and zeroes r1 and
     * r2, so the next round starts from new state and results.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                               AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                                               JJ_Result[] lr,
                                               AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test,
                                               int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();

            cnt.record(r, 1);
            r.r1 = 0; r.r2 = 0;
        }
    }

    /**
     * Worker for actor1, pinned to localAffinityMap[0] when local affinity is on; it consumes the
     * lower half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one round over all len pairs; the counter stays local to this thread
         * and is returned when the loop ends.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the round's checkpoints and stop test all use one
                // barrier even if the other worker publishes a replacement meanwhile.
                WorkerSync sync = workerSync;

                // actions
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by two per stride, matching the party count given to
                    // WorkerSync; with 3 strides the checkpoints are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop test comes before consume_reinit, so the last round's results are still
                // intact when evbelix_ni_consume_final records them.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker whose call returns true builds the next barrier, copying
                // control.stopping at that moment; both workers then call postUpdate whether or
                // not they won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            // Records the last round untouched, covering indices 0 up to len/2.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices start to end - 1; since len is strideSize * strideCount, the
         * strides tile the arrays exactly.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2, pinned to localAffinityMap[1] when local affinity is on; it consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet test) {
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
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // actions
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The flag tested belongs to this round's sync and was fixed when it was built, so
                // the loop ends after the first full round run under a sync created while
                // control.stopping was true.
                if (sync.stopping) {
                    break;
                }

                // With a = 1 this resets indices len/2 through len - 1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Uses the same indexing as evbelix_stride_actor1 but calls actor2, so in each round both
         * actors reach every pair.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;

                lt.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
