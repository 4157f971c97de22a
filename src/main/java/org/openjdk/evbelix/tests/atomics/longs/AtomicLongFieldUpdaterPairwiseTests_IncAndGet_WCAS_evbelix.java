/*
 * Runs a two-thread stress test of IncAndGet_WCAS. Its actor1 and actor2 run against shared S
 * objects and write into shared JJ_Result records, and those records are tallied in a Counter.
 * sanityCheck first runs one actor pair on a single S. It then lets the config size batches
 * through TestResourceEstimator, which measures allocation and time. internalRun allocates the
 * arrays, starts two CounterThreads, sleeps for config.time and then raises control.stopping. Each
 * worker walks the arrays stride by stride, meeting the other at WorkerSync checkpoints, and after
 * each full pass it tallies and resets its own half of the records.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.IncAndGet_WCAS;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongFieldUpdaterPairwiseTests_IncAndGet_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Read by each worker at the top of every pass and replaced by the worker that wins
     * tryStartUpdate; volatile so the other worker sees the new instance on its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_IncAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a throwing actor fails fast before any
        // batch sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        IncAndGet_WCAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(IncAndGet_WCAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Drops references once the thread is joined, so the test objects can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        IncAndGet_WCAS t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(IncAndGet_WCAS t, S s, JJ_Result r) {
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
     * Runs one actor1 and one actor2 concurrently on the same S and JJ_Result, and rethrows the
     * first failure seen from either thread.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        IncAndGet_WCAS t = new IncAndGet_WCAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // A Throwable caught inside the worker is rethrown here on the caller, so the sanity check
        // fails with the actor's own exception.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // Recorded only after both joins, so r holds the writes of both actors.
        counter.record(r, 1);
    }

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
            // The allocation delta is taken on this thread around the loop alone, so thread
            // start-up is not counted.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own IncAndGet_WCAS but shares the S and JJ_Result
            // arrays with the other thread, as the real run does.
            IncAndGet_WCAS t = new IncAndGet_WCAS();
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            IncAndGet_WCAS t = new IncAndGet_WCAS();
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

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Adds bytes allocated to cnts[0] and elapsed nanoseconds to cnts[1]. cnts[0] gets
            // both actor deltas plus this thread's own delta: actors reporting 100 and 200 with
            // 1000 here raise it by 1300.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            IncAndGet_WCAS t = new IncAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                S s = new S();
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
                // Each thread's allocation is added only if its join returns normally; an
                // interrupt skips both that result and its purge.
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { /* bail out */ }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { /* bail out */ }
            // Every result is tallied after both threads finish, so resource sizing also produces
            // counted outcomes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The config drives the estimator's runWith with the sizes it tries and uses the measured
        // counts to set strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        IncAndGet_WCAS test = new IncAndGet_WCAS();
        // One S and JJ_Result per slot, for example strideSize 100 and strideCount 4 give 400
        // slots.
        int len = config.strideSize * config.strideCount;
        final S[] ls = new S[len];
        final JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync always has stopping false, so every run makes at least one full
        // pass that ends in reinit before a stop can be seen.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start so that this run does not inherit a stop flag from an
        // earlier run.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // If binding fails, the exception is ignored and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* No support? */
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With config.time of zero or less the stop flag is raised at once, yet the workers still
        // finish the passes described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // continue...
            }
        }
        // Workers never read this flag directly; it reaches them through the next WorkerSync built
        // after a pass.
        control.stopping = true;
        return threads;
    }


    /**
     * Tallies half of the results without resetting them. Worker a takes indices a*len/2 up to
     * (a+1)*len/2: for len 7, worker 0 takes 0..2 and worker 1 takes 3..6, so every index is
     * covered exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, IncAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final tally, but also puts a new S in each slot and zeroes
     * r1 and r2, so the next pass starts from fresh state. The two halves never overlap, so the
     * workers can do this at the same time.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, IncAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        IncAndGet_WCAS test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, IncAndGet_WCAS test) {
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
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            // actor1 binds to the first entry of the affinity map and actor2 to the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Kept in a local so the whole pass, including the stop check, uses one WorkerSync
                // even if the field is replaced meanwhile.
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint target grows by two per stride, matching the two parties
                    // given to WorkerSync, so the workers stay in step stride by stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // This stopping value is the one copied from control.stopping when this WorkerSync
                // was built, not the live flag.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, taking the current control.stopping; each worker then calls
                    // postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Covers the half-open range from start to end, one stride of the shared arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            IncAndGet_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; // attempt to hide dependency via bogus assignment
                long trap_s = s.v; // attempt to hide dependency via bogus assignment


                // Both workers touch the same index c in the same stride, which is what pairs the
                // two actors on one S.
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

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        IncAndGet_WCAS test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, IncAndGet_WCAS test) {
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
                // Same loop as actor1, but with the second affinity entry and the upper half of
                // the results.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half for the final tally.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    // Resets only the upper half of the slots; actor1 resets the lower half.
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
         * Mirrors actor1's stride loop, but calls actor2 on each element.
         */
        private void evbelix_stride_actor2(int start, int end) {
            IncAndGet_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; // attempt to hide dependency via bogus assignment
                long trap_s = s.v; // attempt to hide dependency via bogus assignment


                lt.actor2(s, r);
            }
        }
        /**
         * Called after this thread finishes, so the large shared arrays are no longer held through
         * this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
}
