/*
 * Drives the two actors of AtomicLongPairwiseTests.GetAndInc_CAS concurrently and tallies each
 * JJ_Result outcome in a Counter. sanityCheck first runs one actor1/actor2 pair on a single shared
 * state, then hands TestResourceEstimator to config.adjustStrideCount, which gets allocation and
 * time figures from trial runs. internalRun builds strideSize*strideCount state/result pairs,
 * starts one CounterThread per actor and raises control.stopping after config.time milliseconds.
 * The actors walk the same arrays stride by stride and meet at WorkerSync checkpoints. After each
 * full pass each actor records and resets its own half, and workerSync is swapped between passes
 * so that the stop request reaches both actors.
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

public final class AtomicLongPairwiseTests_GetAndInc_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced between passes by an actor whose tryStartUpdate returns true; volatile so each
     * actor's read at the top of a pass sees the latest instance, including the stopping flag
     * copied from control.stopping.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndInc_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 once on the S and result it shares with EvbelixThread_APICheck_actor2; purge
     * drops those references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        AtomicLongPairwiseTests.GetAndInc_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndInc_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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

        AtomicLongPairwiseTests.GetAndInc_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndInc_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both actors touch the same S and JJ_Result, so the single recorded outcome comes from one
     * real interleaving. Each thread is joined and its throwable rethrown before purge, so a
     * failure in actor1 is thrown before actor2 is even joined.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndInc_CAS t = new AtomicLongPairwiseTests.GetAndInc_CAS();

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
        cnt.record(r, 1L);
    }

    /**
     * Applies actor1 to every pair in order and returns the bytes allocated meanwhile, as the
     * difference of two getAllocatedBytes readings taken just before and after the loop.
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
            evbelix_check_actor1(this.ss, this.rs, this.size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        /**
         * Uses its own GetAndInc_CAS instance rather than one shared with actor2, unlike the timed
         * run in internalRun.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_CAS t = new AtomicLongPairwiseTests.GetAndInc_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * size is an int and is left as is; only the arrays need releasing.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of EvbelixThread_ResourceCheck_actor1 for actor2; both walk the same arrays, so at
     * index c the two actors work on one S.
     */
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
            evbelix_check_actor2(this.ss, this.rs, this.size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndInc_CAS t = new AtomicLongPairwiseTests.GetAndInc_CAS();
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
     * Gives adjustStrideCount a trial run of a given size. cnts[0] collects bytes allocated and
     * cnts[1] elapsed nanoseconds; both are added to rather than overwritten, so repeated calls
     * accumulate.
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
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.GetAndInc_CAS test = new AtomicLongPairwiseTests.GetAndInc_CAS();

            // A fresh S and result per index, so no trial observation carries state from another
            // index.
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
            // If a join is interrupted, that actor's allocation figure is not added and it is not
            // purged, but the remaining steps still run.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // this is un-expected; we can continue, though
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // this is un-expected; we can continue, though
            }

            // Trial outcomes also go into the sanity-check counter, one record per pair.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus holds the actors' own deltas plus the delta around the whole trial,
            // which also covers the array and object setup above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndInc_CAS test = new AtomicLongPairwiseTests.GetAndInc_CAS();
        // Both actors index these same arrays. Because len is a whole number of strides, the
        // actors' stride loops never run past the end; for example, strideSize 4 and strideCount 3
        // give len 12 and stride starts 0, 4 and 8.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first pass starts with stopping false and 2 participants, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start; the actors read it only when they build the next
        // WorkerSync.
        control.stopping = false;

        // A binding failure is swallowed here, and each actor still binds itself later from
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort; continue unbound
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less no sleep happens and stopping is raised at once, so the actors
        // finish after the first pass that picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue with stopping
            }
        }

        // Workers see this only through the next WorkerSync they create. The pass in progress
        // therefore completes with a reinit, and the following pass ends with the final consume.
        control.stopping = true;

        // The threads are returned still running; nothing here joins them or reads their counters.
        return threads;
    }

    /**
     * Used on the last pass. It records this actor's half without resetting anything, because no
     * further pass reads the arrays. With left = actorIndex*len/2 and right =
     * (actorIndex+1)*len/2, len 7 gives actor 0 the range [0,3) and actor 1 the range [3,7), so
     * across both actors every index is recorded exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                 AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_CAS test,
                                                 int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            cnt.record(r, 1L);
        }
    }

    /**
     * Records this actor's half, then installs a fresh S and zeroes r1 and r2 so the next pass
     * starts from fresh state. Recording happens before the reset, so the tallied values are this
     * pass's. Each actor handles only its own half and its own counter, so no result is counted
     * twice even though both actors ran on every index.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                               AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndInc_CAS test,
                                               int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongPairwiseTests.S();

            cnt.record(r, 1L);

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Runs actor1 over every index of the shared arrays; as an inner class it reads the runner's
     * config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndInc_CAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_CAS test) {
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
         * Each turn of the loop is one full pass: len/stride strides, each followed by a
         * checkpoint, then a consume step, then a chance to swap workerSync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so all checkpoints and the stopping test of this pass use
                // one instance.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, matching the 2 participants given to
                    // WorkerSync. After strides 1, 2 and 3 the values are 2, 4 and 6 for both
                    // actors, so they wait at matching points.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // When stopping is set, the loop ends after this pass's results are recorded;
                // otherwise the results are recorded and reset for another pass.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_GetAndInc_CAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    AtomicLongPairwiseTests_GetAndInc_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }

                // Can we just allocate a new sync object?
                if (sync.tryStartUpdate()) {
                    // The new instance copies control.stopping at this moment, which is how a stop
                    // request reaches the actors.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate is called whether or not this actor created the new instance.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on indices start through end-1, reading test, ss and rs into locals once for
         * the whole stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndInc_CAS lt = test;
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
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same pass structure as EvbelixThread_actor1, but it runs actor2, binds to
     * localAffinityMap[1] and consumes the upper half (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndInc_CAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_CAS test) {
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
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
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
                    // actorIndex 1 selects the upper half; with len 12 that is indices 6 to 11.
                    AtomicLongPairwiseTests_GetAndInc_CAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    AtomicLongPairwiseTests_GetAndInc_CAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }

                // Can we just allocate a new sync object?
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Visits the same indices as actor1's stride, so each S receives both actors' operations
         * within a pass.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndInc_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the array and test references so they can be collected once the thread is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
