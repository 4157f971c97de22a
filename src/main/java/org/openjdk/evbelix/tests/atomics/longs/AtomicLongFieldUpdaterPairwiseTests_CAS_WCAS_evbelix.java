/*
 * Runs a two-thread stress test in which actor1 and actor2 of CAS_WCAS act on shared S instances,
 * and the JJ_Result each pair fills is tallied in a Counter. sanityCheck first runs both actors
 * once on one state. It then hands a TestResourceEstimator to the config, which measures bytes and
 * nanoseconds for a batch size. internalRun allocates strideSize * strideCount state/result pairs,
 * starts one CounterThread per actor and sleeps for config.time before raising control.stopping.
 * The workers walk the arrays in strides, meeting at checkpoints of the volatile workerSync. Each
 * then tallies and resets its own half of the arrays before a new WorkerSync is swapped in.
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
 * config and control are not declared here; the inner worker classes read them through the
 * enclosing runner instance.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_CAS_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers share this object for one round, and whichever worker wins tryStartUpdate
     * replaces it. Each worker copies it into a local at round start, so a swap does not change
     * the object it is already waiting on.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_CAS_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> rr) throws Throwable {
        evbelix_sanityCheck_API(rr);
        evbelix_sanityCheck_Resource(rr);
    }

    /**
     * Runs actor1 once; it is paired with EvbelixThread_APICheck_actor2 on the very same s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both actors run concurrently on one S and one JJ_Result, and the combined result is recorded
     * once. Because a0 is joined and checked first, a throwable from a0 is rethrown even if a1
     * also failed, and a1 is then left unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        final AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        final JJ_Result r = new JJ_Result();
        final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS();
        final VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        final VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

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
     * Runs actor1 over the first size entries and returns the difference of two getAllocatedBytes
     * readings taken around that loop.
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
           long a1 = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(ss, rs, size);
           long a2 = AllocProfileSupport.getAllocatedBytes();
           return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           // One CAS_WCAS serves every index, while each index c has its own S and result, shared
           // with the actor2 thread at the same index.
           final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS();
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
           long a1 = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(ss, rs, size);
           long a2 = AllocProfileSupport.getAllocatedBytes();
           return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS();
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
     * Measures one batch of size state/result pairs: cnts[0] collects allocated bytes and cnts[1]
     * elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
         final Counter<JJ_Result> counter;
         public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
         }

         @Override
         public void runWith(int size, long[] cnts) {
           // Both readings are taken before the arrays and objects are built, so their creation is
           // part of the measured time and allocation.
           long time1 = System.nanoTime();
           long alloc1 = AllocProfileSupport.getAllocatedBytes();

           final AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
           final JJ_Result[] lr = new JJ_Result[size];
           final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS();

           for (int c = 0; c < size; c++) {
              AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
              JJ_Result r = new JJ_Result();
              lr[c] = r;
              ls[c] = s;
           }

           LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
           LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

           a0.start();
           a1.start();

           try {
              a0.join();
              // The actor thread's own delta is added here, separately from the whole-method delta
              // added at the end.
              cnts[0] += a0.result();
              a0.purge();
           } catch (InterruptedException e) {
           }

           try {
              a1.join();
              cnts[0] += a1.result();
              a1.purge();
           } catch (InterruptedException e) {
           }

           // Results are recorded only after both actors have been joined, into the counter given
           // to sanityCheck.
           for (int c = 0; c < size; c++) {
              counter.record(lr[c], 1);
           }

           long time2 = System.nanoTime();
           long alloc2 = AllocProfileSupport.getAllocatedBytes();
           // cnts[0] therefore grows by both actor deltas plus the whole-method delta, so actor
           // returns of 400 and 300 and an outer delta of 2000 add 2700.
           cnts[0] += (alloc2 - alloc1);
           cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Every result produced in the estimator's runs is recorded into the counter passed in
        // here.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS();
        // For example, a strideSize of 4 and a strideCount of 3 give 12 pairs; later, actor 0 owns
        // indices 0 to 5 and actor 1 owns indices 6 to 11 when tallying.
        final int len = config.strideSize * config.strideCount;
        final AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        final JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync is never stopping and counts two parties, one per worker.
        workerSync = new WorkerSync(
                false,
                2,
                config.spinLoopStyle
        );

        // The flag is cleared before any worker starts. Later syncs copy its value, which is how
        // the stop request reaches the workers.
        control.stopping = false;
        if (config.localAffinity) {
            try {
               // Binding failures are ignored and the run continues unbound.
               AffinitySupport.tryBind();
            } catch (Exception e) { }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));


        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // The stop reaches workers only through the next WorkerSync they create. A round already
        // in progress therefore still ends with consume-and-reinit, even when time is 0 or less.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        control.stopping = true;

        // The threads are returned while they may still be running.
        return threads;
    }

    /**
     * Worker for actor1; it is an inner class so it can read the runner's config, workerSync and
     * control.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test) {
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
         * Each round runs actor1 over every stride, then tallies its half of the results. The
         * round is the last one if the sync it started with was stopping; otherwise the half is
         * reset and the loop continues.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // actor1 binds to slot 0 of the affinity map and actor2 to slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // check rises by 2 per stride, the same number as the parties given to
                    // WorkerSync, so a strideCount of 3 awaits checkpoints 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 0 selects the lower half of the arrays; actor2 passes 1 for the upper
                    // half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }

                // Swap in a new sync object, if we won the update
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping as it is now, so a stop raised during
                    // this round makes the next round the last.
                    workerSync = new WorkerSync(
                            control.stopping,
                            2,
                            config.spinLoopStyle
                    );
                }
                // Both the winner and the loser of tryStartUpdate call postUpdate.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on indices start to end - 1. The other worker runs actor2 on the same
         * indices, so each S meets both actors once per round.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS lt = test;
            final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                final AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                final JJ_Result r = lr[c];
                // Touch result and state before the actor call
                final int trap_r = r.evbelix_trap;
                final long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the references to the shared arrays and test once the thread is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 for actor2, differing only in affinity slot 1 and tally index
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    // Uses the same checkpoint numbering as actor1, so both workers await
                    // identical values for each stride.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }

                // Swap in a new sync object, if we won the update
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            2,
                            config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor2 on the same index range that actor1 covers in its stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS lt = test;
            final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                final AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                final JJ_Result r = lr[c];
                // Touch result and state before the actor call
                final int trap_r = r.evbelix_trap;
                final long trap_s = s.v;
                lt.actor2(s, r);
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
     * Tallies the results in [a * len / 2, (a + 1) * len / 2) without resetting them, since no
     * round follows. With a len of 7, actor 0 takes indices 0 to 2 and actor 1 takes 3 to 6, so an
     * odd length still covers each index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test, final int len, int a) {
        final int left = a * len / 2;
        final int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same half-split as evbelix_ni_consume_final, but it also prepares the half for another
     * round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_WCAS test, final int len, int a) {
        final int left = a * len / 2;
        final int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A fresh S replaces the used one, so the next round starts from a newly constructed
            // state.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // Recording comes before r1 and r2 are zeroed, so record is handed the values this
            // round produced.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

}
