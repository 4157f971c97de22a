/*
 * Runs a two-thread test in which one thread calls actor1 and the other calls actor2 of a WCAS_Set
 * on shared pairs of S state objects and JJ_Result records, then counts how often each result
 * occurs. sanityCheck first runs a single pair once, then hands config an estimator that measures
 * allocation and time for a given number of pairs. internalRun allocates strideSize * strideCount
 * pairs, starts both workers, sleeps config.time milliseconds and sets control.stopping. The
 * workers walk the arrays stride by stride and meet at checkpoints of a shared WorkerSync. After
 * each full pass each worker records and resets its own half of the pairs, and the one that wins
 * tryStartUpdate installs a fresh WorkerSync carrying the current stopping flag.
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

public final class AtomicLongFieldUpdaterPairwiseTests_WCAS_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate; workers reread it at the
     * top of each pass, and volatile makes the new instance visible across threads.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_WCAS_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    
    @Override
    public void sanityCheck(Counter<JJ_Result> result) throws Throwable {
        // The API check runs before the resource check, so a throwable from either actor stops
        // sanityCheck before any stride adjustment happens.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
 
    /**
     * Runs actor1 exactly once on the single shared test, state and result objects passed in.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
 
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            // Clearing the fields means the thread object no longer keeps the test objects
            // reachable after it has been joined.
            t = null; s = null; r = null;
        }
    }
 
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
 
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            t = null; s = null; r = null;
        }
    }
 
    /**
     * Builds one S, one JJ_Result and one WCAS_Set that both actors share, starts both threads
     * before joining either so their calls can overlap, and records the single result with count
     * 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.WCAS_Set();
 
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
 
        a0.start();
        a1.start();
        a0.join();
        // a0's failure is rethrown before a1 is joined, so in that case a1 may still be running
        // when this method exits.
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        result.record(r, 1);
    }
 
    /**
     * Runs actor1 over every one of the size pairs and returns the difference between two
     * getAllocatedBytes readings taken around that loop.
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
            return a2 - a1;
        }
 
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own WCAS_Set, unlike the API check, where both
            // actors share one instance.
            AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.WCAS_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
 
        @Override
        public void purge() {
            ss = null; rs = null;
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
            return a2 - a1;
        }
 
        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.WCAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.WCAS_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
 
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
 
    /**
     * runWith builds size pairs, runs both actors over all of them, records each result in
     * counter, then adds allocated bytes to accumulator[0] and elapsed nanoseconds to
     * accumulator[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
 
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
 
        @Override
        public void runWith(int size, long[] accumulator) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
 
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            // The instance is not kept, but its allocation falls between the alloc1 and alloc2
            // readings.
            new AtomicLongFieldUpdaterPairwiseTests.WCAS_Set();
 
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
            // An interrupt while joining skips that thread's result and purge, and the measurement
            // carries on with the other thread.
            try {
                a0.join();
                accumulator[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {} 
            try {
                a1.join();
                accumulator[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {} 
 
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
 
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // accumulator[0] now holds both actors' own deltas plus this whole-call delta, which
            // also covers the arrays and objects built above.
            accumulator[0] += (alloc2 - alloc1);
            accumulator[1] += (time2 - time1);
        }
    }
 
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // config receives the estimator and calls its runWith with a size of its choosing; the
        // results recorded there land in the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }
 

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test = new AtomicLongFieldUpdaterPairwiseTests.WCAS_Set();

        // For example, strideSize 100 and strideCount 5 give 500 pairs, which both workers share.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two parties take part in each checkpoint. This first sync is built with false in the
        // slot that later syncs fill from control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so that a sync built after their first pass does not
        // inherit a stale true.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ok, no affinity available
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
            threads.add(new EvbelixThread_actor1(ls, lr, test));
            threads.add(new EvbelixThread_actor2(ls, lr, test));
        
        for (CounterThread<JJ_Result> t : threads) t.start();
        // With a time of zero or less there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned still running; they end on their own once a pass finishes under
        // a sync whose stopping flag is set.
        return threads;
    }

    // -----------------------------------------------------------------

    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test, int len, final int a) {
        // Splits the pairs into halves by worker index. For len 5, a = 0 covers indices 0 to 1
        // (left 0, right 2), and a = 1 covers indices 2 to 4 (left 2, right 5), so the ranges
        // never overlap and together cover every index.
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1);

        }
    }

    /**
     * Uses the same half split as the final consume, but also readies each pair for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test, int len, final int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A new S replaces the old one, so the next pass starts from freshly built state
            // rather than from what the actors left behind.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);

            // Cleared only after recording, so each counted result comes from exactly one pass.
            r.r1 = 0; r.r2 = 0;
        }
    }

    // ----------------- Worker threads -----------------

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        /**
         * These arrays are the same ones handed to actor2's thread; the two workers touch the same
         * indices in each stride.
         */
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test) {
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
         * Loops over whole passes. Each pass is made up of every stride of the arrays, and every
         * stride ends at a checkpoint shared with the other worker.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 binds to localAffinityMap[0]; actor2's thread uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Held in a local so that the whole pass, including the stopping check, uses one
                // sync even if workerSync is replaced meanwhile.
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // The target grows by 2 per stride, matching the two parties: with strideCount
                    // 3 the checkpoints are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // On the last pass the results are recorded without reset, and the counter is
                    // returned as this thread's result.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    // This worker consumes index 0, the first half of the pairs, so the two
                    // workers never record the same entry.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                    // Only one worker builds the next sync, and it snapshots control.stopping at
                    // that moment; both workers then call postUpdate on the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on each pair in [start, end), reading the fields into locals once per
         * stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.WCAS_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops the references to the arrays and the test object once the thread is done with
            // them.
            ss = null; rs = null; test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        /**
         * Shares the same arrays and test instance as actor1's thread.
         */
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.WCAS_Set test) {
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
         * Mirrors actor1's loop, with the same checkpoint targets, so both workers reach each
         * checkpoint after the same stride.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 1 binds to localAffinityMap[1].
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the second half, from len / 2 up to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                    if (sync.tryStartUpdate()) {
                        // Only the winner of tryStartUpdate builds the replacement here too, so
                        // the two workers never install two competing syncs in one pass.
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 on the same indices that actor1's thread covers in its own stride, so each
         * pair gets both calls within a stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.WCAS_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

}
