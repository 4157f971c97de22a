/*
 * Runs the actor1 and actor2 methods of a GetAndAdd_GetAndInc test at the same time against arrays
 * of shared state objects, and tallies each JJ_Result outcome in counters. sanityCheck first runs
 * the actors once to surface exceptions, then passes a resource estimator to the config for sizing
 * the stride count. internalRun fills arrays of strideSize * strideCount entries, starts one
 * CounterThread per actor, sleeps for the configured time and then sets control.stopping. Each
 * worker walks the whole array stride by stride, meeting the other at WorkerSync checkpoints. It
 * then records and reinitializes its half of the entries, and one of the two installs a fresh
 * WorkerSync for the next pass.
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

public final class AtomicLongPairwiseTests_GetAndAdd_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Barrier for the current pass. It is volatile so that a replacement installed by one worker
     * in the update step is seen by the other worker when it next reads the field at the top of
     * its loop.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndAdd_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by either actor is
     * rethrown before any stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; purge drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndAdd_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndAdd_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both actors run once, at the same time, on one shared state object and one shared result.
     * The joins happen in order, so a throwable from thread1 is rethrown before thread2 is looked
     * at. The single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongPairwiseTests.GetAndAdd_GetAndInc();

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
     * Runs actor1 over every entry and returns the difference of
     * AllocProfileSupport.getAllocatedBytes() read before and after that loop.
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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * Each thread builds its own test instance and visits indices 0 to size-1 in order, so
         * both threads act on every entry.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongPairwiseTests.GetAndAdd_GetAndInc();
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
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongPairwiseTests.GetAndAdd_GetAndInc();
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
     * Called by the config with trial sizes. Each call adds allocated bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1], adding to the values already there.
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

            // A separate state object and result is built for each index, so that each index holds
            // one independent trial of the two actors.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongPairwiseTests.GetAndAdd_GetAndInc();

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

            // If the join is interrupted, the exception is swallowed and that thread's result and
            // purge are skipped, so its allocation delta is not added.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }

            // Every outcome is recorded once, so each call adds size entries to the shared
            // counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both the per-thread deltas and this outer delta; for example, threads
            // reporting 100 and 50 bytes and an outer measure of 400 add 550.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator's recorded outcomes go into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc test = new AtomicLongPairwiseTests.GetAndAdd_GetAndInc();
        // For example, strideSize 4 and strideCount 3 give 12 entries, which both actors touch.
        int len = config.strideSize * config.strideCount;

        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Created with stopping false and two parties before the workers start, so the first read
        // of workerSync by each worker finds it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Each new WorkerSync built in the update step copies control.stopping, so setting it true
        // later makes a later pass the last one.
        control.stopping = false;
        // A failure to bind is ignored and the run goes on without affinity.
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

        // With a time of zero or less there is no sleep. Workers still finish the current pass,
        // because stopping is read from the sync only after the stride loop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        // The threads are handed back while they are still running; each one's tallies come back
        // from its own internalRun.
        return threads;
    }

    /**
     * Splits the array into halves by actorIndex: with len 12, actor 0 takes 0 to 5 and actor 1
     * takes 6 to 11. With len 7, they take 0 to 2 (7/2 = 3) and 3 to 6. It records the outcomes
     * without resetting, and it is used on the final pass.
     */
    public static void evbelix_ni_consume_final(final Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndAdd_GetAndInc test, final int len, final int actorIndex) {
        int left = (len * actorIndex) / 2;
        int right = (len * (actorIndex + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same halves as the final consume, but after recording it replaces the state object
     * and zeroes r1 and r2, so the next pass starts on fresh entries. It runs only after the last
     * checkpoint of the pass.
     */
    public static void evbelix_consume_reinit(final Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndAdd_GetAndInc test, final int len, final int actorIndex) {
        int left = (len * actorIndex) / 2;
        int right = (len * (actorIndex + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndInc test) {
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
         * Repeats full passes over the array until the pass's sync reports stopping, and returns
         * this thread's own counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter  =  new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // A snapshot is taken for the whole pass, because the other worker may replace
                // workerSync during the update step.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value rises by 2 per stride; with strideCount 3 the
                    // checkpoints are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping was fixed when this sync was built, so a stop takes effect only at a
                // pass boundary.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate installs the next sync, while both call
                // postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in [start, end), reading the fields into locals once per
         * stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndInc lt = test;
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

    /**
     * Mirrors the actor1 worker, but calls actor2, binds to localAffinityMap[1] and consumes the
     * upper half (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_GetAndInc test) {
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
         * Same pass structure as the actor1 loop, so the two workers reach the same checkpoint
         * values in the same order.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter  =  new Counter<>();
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
         * Runs actor2 on each index in [start, end), over the same entries that actor1 visits.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndAdd_GetAndInc lt = test;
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
