/*
 * Runs a two-actor stress test in which actor1 and actor2 of
 * AtomicLongPairwiseTests.GetAndDec_IncAndGet work on shared S states, and tallies each JJ_Result
 * outcome in a Counter. sanityCheck runs both actors once on a single state, then hands a resource
 * estimator to the config so it can tune the stride count. internalRun then allocates
 * strideSize*strideCount state/result pairs and starts two CounterThreads that share them. It
 * sleeps for config.time milliseconds, then raises control.stopping. Each actor walks the arrays
 * stride by stride, meeting the other at a WorkerSync checkpoint after each stride, and then
 * records its half of the results.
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

public final class AtomicLongPairwiseTests_GetAndDec_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Each actor reads this once per round into a local variable, so a replacement takes effect
     * only from the next round. Only the actor whose tryStartUpdate succeeds replaces it, and the
     * new sync copies control.stopping as it stands at that moment.
     */
    volatile WorkerSync workerSync; // sync object, reference is swapped by the actor threads


    public AtomicLongPairwiseTests_GetAndDec_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check comes first, so an exception thrown by an actor ends sanityCheck before
        // any resource estimation runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test, state and result objects; purge drops the references
     * once the caller has joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndDec_IncAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s ,r);
        }
        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 wrapper, but calls actor2 on the same shared objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndDec_IncAndGet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor2(s ,r);
        }
        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Both actors run concurrently on one S and one JJ_Result, and the single combined outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndDec_IncAndGet t = new AtomicLongPairwiseTests.GetAndDec_IncAndGet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        a0.join();
        // The throwable is checked right after each join, so a failure in actor1 is rethrown
        // before a1 is joined or purged.
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        counter.record(r, 1L);
    }

    /**
     * Returns how far the AllocProfileSupport reading moved while actor1 ran over every index from
     * 0 to size-1.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        /**
         * Builds its own test instance and walks all size entries, so both actors touch every
         * index of the shared arrays.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndDec_IncAndGet t = new AtomicLongPairwiseTests.GetAndDec_IncAndGet();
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndDec_IncAndGet t = new AtomicLongPairwiseTests.GetAndDec_IncAndGet();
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
     * runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1], and it adds
     * rather than assigns, so totals from several calls pile up in the same array.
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

            // The arrays and their entries are allocated between the first and last allocation
            // readings, so their cost is part of the measured total.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongPairwiseTests.GetAndDec_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, that actor's result is not added and the thread is not
            // purged, but the recording loop below still records all size results.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // Continue
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Continue
            }
            // Every result goes into the same counter that sanityCheck was given, so estimation
            // runs add to the sanity tallies.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] gets the reading difference around the whole call on top of each actor's own
            // difference added above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // adjustStrideCount may change strideCount, and internalRun reads it afterwards when it
        // computes the array length.
        config.adjustStrideCount(new AtomicLongPairwiseTests_GetAndDec_IncAndGet_evbelix.TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndDec_IncAndGet test = new AtomicLongPairwiseTests.GetAndDec_IncAndGet();



        // For example, strideSize 100 and strideCount 10 give len 1000 state/result pairs, which
        // both actors walk in every round.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two parties, one per actor; the first round's sync is created with stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start so that a sync built by an actor during the run does
        // not pick up a stopping flag left from an earlier run.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the test runs unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue without affinity.
            }
        }

        // Create the threads

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);


        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        // Launch the threads
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // Wait until timeout
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;

        // The threads may still be running when they are returned; each thread produces its
        // Counter from internalRun when it finishes.
        return threads;
    }


    /**
     * Actor a (0 or 1) records indices from a*len/2 up to (a+1)*len/2; len 7 gives actor0 indices
     * 0-2 and actor1 indices 3-6, so the halves never overlap. Nothing is reset, as this is the
     * last round.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_IncAndGet test, int len, int a) {
        int left = (a) * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same split as the final consume, but each result is recorded before its fields are
     * zeroed, and its state is replaced by a fresh S, so the next round starts from new objects.
     * Reversing the record and reset steps would count zeros.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_IncAndGet test, int len, int a) {
        int left = (a) * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0; r.r2 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndDec_IncAndGet test;
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_IncAndGet test) {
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
         * Runs rounds until a round's sync reports stopping, and then returns everything actor1
         * recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                // check rises by 2 after each stride, the party count given to WorkerSync;
                // strideCount 3 gives checkpoints 2, 4 and 6.
                for (int c = 0, check = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The decision is taken from this round's sync, not from control.stopping, so both
                // actors end in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                // Only the actor that wins tryStartUpdate publishes a new sync, while both call
                // postUpdate before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals once, then runs actor1 on each index in the range [start,
         * end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_IncAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s ,r);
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
        AtomicLongPairwiseTests.GetAndDec_IncAndGet test;
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_IncAndGet test) {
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
         * Mirrors actor1's loop, but consumes the upper half of the arrays and binds to affinity
         * map entry 1.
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
                // Must reach the same checkpoint values as actor1, or the two actors wait for
                // different values.
                for (int c = 0, check = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                // Either actor may win the update here; the losing actor uses whichever sync the
                // winner published.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each index in the range [start, end) of the same arrays that actor1
         * walks.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndDec_IncAndGet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s ,r);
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
