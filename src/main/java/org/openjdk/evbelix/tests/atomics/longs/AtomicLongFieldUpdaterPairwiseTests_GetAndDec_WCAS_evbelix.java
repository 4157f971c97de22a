/*
 * Drives the GetAndDec_WCAS test's actor1 and actor2 against shared S states on two threads, and
 * tallies the JJ_Result outcomes into Counter objects. sanityCheck first runs both actors once on
 * a single state, rethrowing any failure. It then hands a TestResourceEstimator to the config so
 * stride sizes can be set from measured allocation and time. internalRun allocates strideSize *
 * strideCount state/result pairs, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks every stride, waiting at a
 * WorkerSync checkpoint after each one, then records and resets its half of the results before the
 * next round.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Barrier for the current round. It is volatile because whichever worker wins tryStartUpdate
     * swaps in a new instance, and the other worker must see it when it rereads the field at the
     * top of its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws surfaces as an exception before any
        // stride sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the state and result it shares with EvbelixThread_APICheck_actor2; purge
     * drops those references after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t, S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t, S s, JJ_Result r) {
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
     * Both threads share one S and one JJ_Result, so the single recorded result comes from the two
     * actors racing on the same state. Each thread is joined and its throwable rethrown before
     * purge, so a failure in actor1 ends the method before thread2's outcome is checked.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to every state in order and returns the bytes allocated meanwhile, taken as
     * the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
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
            // runWith adds this figure to cnts[0]; for example, readings of 1000 and 1400 give
            // 400.
            return (after - before);
        }

        // Sequentially run the actor over all states
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole sweep, and size must not exceed either array's
            // length or the loop throws.
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS();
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
     * Same as the actor1 resource thread but applies actor2, over the same arrays at the same
     * time.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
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
            return (after - before);
        }

        // Sequentially run the actor over all states
        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS();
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
     * Measures one trial of a given size for config.adjustStrideCount. cnts[0] accumulates
     * allocated bytes and cnts[1] elapsed nanoseconds, and every result is recorded into the
     * shared counter.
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

            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();

            // An interrupt skips this thread's result and purge, but the other thread is still
            // joined and the results are still recorded.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Results are recorded only after both joins, so when no interrupt occurs each entry
            // holds both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This delta spans setup, both threads and recording, and it adds to the per-thread
            // figures already summed into cnts[0].
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS();

        // Both workers recompute this same product from config, so the arrays and their stride
        // loops stay in step; strideSize 100 and strideCount 10 give 1000 pairs.
        final int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // create sync object
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start. It is set true only after the sleep, and each
        // replacement WorkerSync is built from its current value.
        control.stopping = false;

        // Binding is best effort; any exception is swallowed and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing to do;
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With config.time zero or below, control.stopping is set without any wait.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        control.stopping = true;

        // The threads are returned without being joined.
        return threads;
    }

    /**
     * Records every result in this thread's half without resetting it; it serves the last round.
     * Thread 0 takes indexes from 0 below len/2 and thread 1 the rest. With len 7 that is 0..2 and
     * 3..6, because both integer divisions give 3, so every index is covered once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test, int len, int threadIndex) {
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
         }
    }

    /**
     * Uses the same split as the final pass. After recording, it replaces each S and zeroes r1 and
     * r2, so the next round starts from fresh state and cleared results.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test, int len, int threadIndex) {
        int left = threadIndex * len / 2;
        int right = (threadIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S(); // replace with fresh object to pick down on stale state
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
         }
    }

    /**
     * Worker for actor1. It is an inner class so it can read the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test) {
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
         * Loops over rounds until one ends under a stopping sync, then returns the counter of
         * every result this thread recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 0 of localAffinityMap; the actor2 worker uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stop check use the same sync
                // even if the other worker installs a new one meanwhile.
                WorkerSync sync = workerSync; // pick up current sync
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by two per stride, matching the count of two passed to
                    // WorkerSync; the third stride waits on 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next sync, carrying the
                // current control.stopping. Both workers call postUpdate either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indexes from start up to end - 1, after copying the fields into locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Trap
                final int trap_r = r.evbelix_trap;
                final long trap_s = s.v;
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
     * Mirror of EvbelixThread_actor1 that runs actor2, binds to localAffinityMap[1] and consumes
     * the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS test) {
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
                WorkerSync sync = workerSync; // pick up current sync
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, so the two workers never record the same
                    // slot.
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
         * Runs actor2 on indexes from start up to end - 1, on the same slots actor1 is working
         * through.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Trap
                final int trap_r = r.evbelix_trap;
                final long trap_s = s.v;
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
