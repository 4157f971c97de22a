/*
 * Runs the two actors of AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc at the same time against
 * shared S objects and tallies each JJ_Result outcome in a Counter. sanityCheck first runs each
 * actor once on a single shared object pair. It then hands a resource estimator to the config,
 * which measures allocated bytes and elapsed nanoseconds. internalRun allocates
 * strideSize*strideCount state/result pairs, starts two CounterThreads, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks every stride, meeting the other
 * at WorkerSync checkpoints, then records its half of the results; a fresh WorkerSync per round
 * carries the stop flag into the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Both workers read this once at the start of each round, and whichever wins tryStartUpdate
     * replaces it; volatile makes that replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_DecAndGet_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * One-shot thread that runs actor1 once on the objects it is given; purge clears the
     * references after the join so they can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    /**
     * Counterpart of the actor1 API-check thread, calling actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one t, s and r, so the single recorded outcome reflects one real race.
     * sct1 is joined and checked before sct2, so if sct1 failed its throwable is rethrown without
     * joining or purging sct2.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc();

        VoidThread sct1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread sct2 = new EvbelixThread_APICheck_actor2(t, s, r);

        sct1.start();
        sct2.start();

        sct1.join();
        if (sct1.throwable() != null)
            throw sct1.throwable();
        sct1.purge();

        sct2.join();
        if (sct2.throwable() != null)
            throw sct2.throwable();
        sct2.purge();

        // The one outcome goes into cnt with a count of 1.
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over the whole array and returns the difference in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        /**
         * Builds its own DecAndGet_GetAndInc, so the two resource threads do not share a test
         * instance, though they do share ls[c] and lr[c] at each index.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int count) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc();
            for (int c = 0; c < count; c++) {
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
     * Same as the actor1 resource thread but calls actor2; both threads walk indices 0..count-1 in
     * the same order.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int count) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc();
            for (int c = 0; c < count; c++) {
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
     * Estimator whose runs add to costs: costs[0] takes bytes and costs[1] takes nanoseconds, and
     * every outcome is also recorded into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            long beforeTime = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            // The instance is created and discarded inside the measured window, so its allocation
            // is part of the overall byte delta.
            new AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc();

            for (int s = 0; s < size; s++) {
                AtomicLongArrayPairwiseTests.S ss = new AtomicLongArrayPairwiseTests.S();
                JJ_Result rr = new JJ_Result();
                lr[s] = rr;
                ls[s] = ss;
            }

            LongThread sct1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread sct2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            sct1.start();
            sct2.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the method still goes on to the next thread.
            try {
                sct1.join();
                costs[0] += sct1.result();
                sct1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                sct2.join();
                costs[0] += sct2.result();
                sct2.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Every pair's outcome is recorded once, so an estimator run also feeds the counter
            // passed to sanityCheck.
            for (int s = 0; s < size; s++) {
                counter.record(lr[s], 1L);
            }

            long afterTime = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // costs[0] gets the per-thread deltas already added above plus this overall delta,
            // which covers the array and object setup and the thread runs.
            costs[0] += (afterAlloc - beforeAlloc);
            costs[1] += (afterTime - beforeTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The config drives the estimator through runWith; how sizes are picked and how stride
        // counts change are decided inside adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc();

        // For example, strideSize 8 and strideCount 4 give 32 pairs; actor1 later consumes indices
        // 0..15 and actor2 consumes 16..31.
        int size = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
        JJ_Result[] lr = new JJ_Result[size];

        for (int c = 0; c < size; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync is built with stopping false for 2 workers, so round one always ends in
        // the reinit branch.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, because the next WorkerSync copies this flag when it is
        // created.
        control.stopping = false;

        // Binding is best-effort; any exception from tryBind is ignored and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // fall-through
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, t));
        threads.add(new EvbelixThread_actor2(ls, lr, t));

        for (CounterThread<JJ_Result> th : threads) {
            th.start();
        }

        // With time 0 or less, stopping becomes true at once, yet workers still run two rounds:
        // round one reinits and creates a sync carrying true, and round two then ends.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        control.stopping = true;

        // The threads are still running when returned; the caller collects their counters.
        return threads;
    }

// -------------------------- evbelix_consume functions ------------------------

    public static void
    evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                              AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                              AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t,
                              int size, int a) {
        // Integer division splits the array without gaps or overlap. With size 5, worker 0 gets
        // [0,2) and worker 1 gets [2,5).
        int start = a * size / 2;
        int end = (a + 1) * size / 2;
        for (int c = start; c < end; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // The final round only records outcomes; state and results are left as they are.
            cnt.record(r, 1L);
        }
    }

    public static void
    evbelix_consume_reinit(Counter<JJ_Result> cnt,
                            AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                            AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t,
                            int size, int a) {
        int start = a * size / 2;
        int end = (a + 1) * size / 2;
        for (int c = start; c < end; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // The state is replaced with a fresh S so the next round starts from new objects. The
            // result is recorded before r1 and r2 are zeroed, so the count sees the actors'
            // values.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * Worker bound to affinity slot 0 that runs actor1 over every stride and consumes the first
     * half of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs,
                                     AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc test) {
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
         * Repeats rounds over the full array until it sees a sync built with stopping set, then
         * returns its accumulated counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so this worker keeps using the same barrier
                // even after the other worker swaps in the next one.
                WorkerSync sync = workerSync;

                int cp = 0;
                // cp rises by 2 per stride, so with strideCount 4 both workers wait on checkpoints
                // 2, 4, 6 and 8 in the same sequence.
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    cp += 2;
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next sync,
                    // and it captures control.stopping at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                }
                // Called on the old sync after this worker's half has been consumed; the stopping
                // branch returns before reaching it.
                sync.postUpdate();
            }
        }

        private void
        evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = this.test;
            AtomicLongArrayPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                {
                    // touch both objects up front so a missing one fails before the actor runs
                    int __evbelix_trap_r = r.evbelix_trap;
                    // A null state makes requireNonNull throw NullPointerException before actor1
                    // runs.
                    Objects.requireNonNull(s);
                    int __evbelix_trap_s = 256;
                    t.actor1(s, r);
                }
            }
        }

        @Override
        public void purge() {
            // Drops the shared arrays and test once the thread is finished with them.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirror of the actor1 worker for actor2: it binds to affinity slot 1 and consumes the second
     * half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs,
                                     AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc test) {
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
         * Follows the same round, checkpoint and sync-replacement sequence as actor1, so both
         * workers stay in step.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round, as in actor1, so both workers wait on the same barrier
                // object.
                WorkerSync sync = workerSync;

                int cp = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    cp += 2;
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    // Passing 1 selects indices size/2 up to size.
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 1);
                    // Either worker may win this race, so the next sync can come from either
                    // thread.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        private void
        evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.DecAndGet_GetAndInc t = this.test;
            AtomicLongArrayPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                {
                    // touch both objects up front so a missing one fails before the actor runs
                    int __evbelix_trap_r = r.evbelix_trap;
                    // A null state makes requireNonNull throw NullPointerException before actor2
                    // runs.
                    Objects.requireNonNull(s);
                    int __evbelix_trap_s = 256;
                    t.actor2(s, r);
                }
            }
        }

        @Override
        public void purge() {
            // Clears references after the run, as actor1's purge does.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
