/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other actor2 of a
 * GetAndAdd_GetAndDec instance on shared state objects, and tallies each JJ_Result outcome in a
 * Counter. sanityCheck comes first: it runs both actors once on a single object, then lets the
 * config tune the stride count from measured time and allocation. internalRun then allocates
 * strideSize * strideCount state and result pairs and starts the two worker threads. The workers
 * walk the arrays stride by stride, meet at WorkerSync checkpoints, and each consumes and resets
 * its half of the results. A fresh WorkerSync is installed for every round until the stopping flag
 * set by internalRun reaches them.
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
 * Runner specialised for JJ_Result outcomes; its worker threads are inner classes so they can read
 * config, control and workerSync from this instance.
 */
public final class AtomicLongPairwiseTests_GetAndAdd_GetAndDec_evbelix extends Runner<JJ_Result> {

    /**
     * Holds the barrier for the current round and is replaced once per round by a worker; it is
     * volatile because both workers read it and only one of them writes the replacement.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndAdd_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws stops the run before
     * any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared objects for the API check; purge drops the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndAdd_GetAndDec t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndAdd_GetAndDec t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both threads work on the same t, s and r, so the single recorded result reflects one real
     * concurrent execution of the two actors.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongPairwiseTests.GetAndAdd_GetAndDec();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // a0 is joined and checked first, so if it threw, a1 is never joined here and its error is
        // not reported.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        // Records exactly one outcome, with count 1, for the single pair of actor calls.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index and returns the bytes allocated on its own thread during that
     * loop.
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
            // The allocation is read just before and just after the loop, so the difference covers
            // only the actor calls and the test object created inside the loop method.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongPairwiseTests.GetAndAdd_GetAndDec();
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
            AtomicLongPairwiseTests.GetAndAdd_GetAndDec t = new AtomicLongPairwiseTests.GetAndAdd_GetAndDec();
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
     * Passed to config.adjustStrideCount, which calls runWith with trial sizes to learn the cost
     * of one batch.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] accumulates allocated bytes and cnts[1] elapsed nanoseconds for a batch of size
         * pairs; both are added to, never overwritten.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Every index gets its own fresh state and result, so the two actor threads meet on
            // matching indices just as in the real run.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongPairwiseTests.GetAndAdd_GetAndDec();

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

            // An interrupted join skips adding that thread's allocation count and skips its purge,
            // and the estimate continues.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both threads have finished, so every outcome is
            // complete.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation seen on the calling thread, from array setup through recording,
            // on top of what each actor thread reported.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec test = new AtomicLongPairwiseTests.GetAndAdd_GetAndDec();

        // With strideSize 3 and strideCount 4, len is 12, giving 12 state and result pairs shared
        // by both workers.
        int len = config.strideSize * config.strideCount;

        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first barrier is created with stopping false for 2 parties; later barriers copy
        // control.stopping at the moment they are made.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // This is cleared before the threads start, so the first round never sees a stale true
        // from an earlier run.
        control.stopping = false;
        // A failed global bind is ignored; the workers still bind to their own CPUs later if
        // localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // When config.time is 0 or less, stopping is set right after the threads start, and the
        // workers stop after the round that picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Setting this does not stop the current round; the next WorkerSync built from it carries
        // the flag, and the round using that barrier ends with the final consume.
        control.stopping = true;
        // The threads may still be running when the list is returned.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                               AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,
                               AtomicLongPairwiseTests.GetAndAdd_GetAndDec test, int len,
                               int a) {
        // Splits the indices between the two workers: with len 12, worker 0 takes 0 to 5 and
        // worker 1 takes 6 to 11; with len 7, they get 0 to 2 and 3 to 6, so no index is missed or
        // shared.
        int left  = a       * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // Final round only, so the state and result objects are recorded but not reset.
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                               AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,
                               AtomicLongPairwiseTests.GetAndAdd_GetAndDec test, int len, int a) {
        int left = a       * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // Each index gets a new state object so the next round starts from a fresh one.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // The result fields are zeroed after recording so values from this round cannot leak
            // into the next outcome.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every index each round and returns its Counter once a round
     * ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndDec test) {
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
            // Binds to the first entry of the affinity map; actor2 uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {

                // Read once per round so that every checkpoint, the stopping test and postUpdate
                // use the same barrier even after the other worker installs a new one.
                WorkerSync sync = workerSync;

                int check = 0;
                // check grows by 2 per stride, so both workers pass the same values; with len 12
                // and stride 3, the checkpoints are 2, 4, 6 and 8.
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping?
                if (sync.stopping) {
                    // Worker 0 records only the first half; worker 1 records the second half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                // Consume
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Update sync state
                if (sync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate builds the next barrier, so exactly
                    // one replacement is made per round.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, after the consume and any replacement, so each has reset
                // its half before the next round.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to indices start up to end, reading the fields into locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndDec lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            int trap_r;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                trap_r = r.evbelix_trap;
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
     * Mirror of EvbelixThread_actor1 for actor2, using affinity slot 1 and consume half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndDec test) {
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
            while (true) {

                WorkerSync sync = workerSync;

                // Must follow the same check sequence as actor1, or the two workers would wait at
                // different checkpoints.
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping?
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                // Consume
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Update sync state
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins tryStartUpdate builds the next barrier; the other one
                    // keeps the barrier it read.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndDec lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            int trap_r;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the array and test references once the counter has been returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
