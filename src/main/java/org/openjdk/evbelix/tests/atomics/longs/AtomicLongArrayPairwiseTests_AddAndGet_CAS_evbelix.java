/*
 * Runs two actor methods of a pairwise test against arrays of shared state objects and result
 * objects, counting how often each result appears. A sanity pass first runs both actors once on
 * one fresh state and rethrows any failure, then a resource pass lets the config probe sizes using
 * measured allocation and time. The main run starts two counter threads that each sweep the whole
 * state array stride by stride, meeting at a shared checkpoint after every stride. After a full
 * sweep each thread tallies and resets only its own half of the results. The volatile workerSync
 * is replaced between rounds, and that is how the stop flag reaches the workers.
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

public final class AtomicLongArrayPairwiseTests_AddAndGet_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Barrier for the current round. Both workers read it at the start of each round and one of
     * them replaces it between rounds; volatile so the other worker sees the replacement.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // If the API check throws, the resource check never runs.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the state and result it was given; purge drops the references after the
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongArrayPairwiseTests.AddAndGet_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both threads start before either is joined, so actor1 and actor2 can overlap on the same s
     * and r. A failure from actor1 is rethrown before actor2 is even joined. The single result is
     * recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.AddAndGet_CAS t = new AtomicLongArrayPairwiseTests.AddAndGet_CAS();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        counter.record(r, 1L);
    }

    /**
     * Returns the bytes this thread allocated while running actor1 over the first size elements,
     * read from the allocation counter before and after the loop.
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
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        /**
         * One test instance serves the whole loop; ls and lr must each hold at least size
         * elements.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_CAS t = new AtomicLongArrayPairwiseTests.AddAndGet_CAS();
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
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_CAS t = new AtomicLongArrayPairwiseTests.AddAndGet_CAS();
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
     * Probe used by the config: each runWith call adds allocated bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1]. Both are added to, not assigned.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation on this thread are taken around the whole probe, including array
            // setup and recording. The worker threads' own allocation is added separately from
            // their results.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.AddAndGet_CAS t = new AtomicLongArrayPairwiseTests.AddAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // An interrupted join skips that thread's result and purge, but every result is still
            // recorded below.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();;
                actor1Thread.purge();
            } catch (InterruptedException ex) {}
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();;
                actor2Thread.purge();
            } catch (InterruptedException ex) {}
            // Each of the size results is counted once, so probe runs feed the same counter as the
            // API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The counter is passed through, so results from every probe size land in the sanity
        // tally.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.AddAndGet_CAS test = new AtomicLongArrayPairwiseTests.AddAndGet_CAS();
        // Both actors walk all len elements; for example, a stride size of 10 and a stride count
        // of 5 give 50 state/result pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two parties, not stopping. A worker only sees a stop through a later sync built from
        // control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) { t.start(); }
        // With time of zero or less there is no sleep and stopping is set at once. Workers still
        // finish the first round, because that sync was built with false, and then one more round.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {}
        }
        // The threads are returned still running. Workers notice this only through the next
        // WorkerSync, so each finishes its current round, runs one more round under a stopping
        // sync, and then returns.
        control.stopping = true;
        return threads;
    }

    /**
     * Tallies the results in this actor's half without resetting anything. Indices run from left
     * to right minus one; for len 51, actor 0 gets 0..24 and actor 1 gets 25..50, so each index is
     * counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_CAS test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Same half split as the final consume. Each result is recorded before r1 and r2 are zeroed,
     * and its state is replaced with a fresh S so the next round starts from a new object. This
     * runs only after the last checkpoint of the round, and each worker touches only its own half.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_CAS test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S(); // re-init
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * Worker 0: runs actor1 over every element each round and owns the lower half of the results
     * when consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.AddAndGet_CAS test;
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_CAS test) {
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
         * Each loop pass is one round over the whole array; the counter survives across rounds and
         * is returned only when a stopping sync is seen.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to this worker. Unlike the main thread's
                // bind, a failure here is not caught.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // check rises by 2 per stride, so the k-th stride waits on checkpoint 2k; with 5
                // strides the last wait is on 10.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag is read from this round's sync, not from control, so both workers
                // decide from the same object.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // At most the winner of tryStartUpdate builds the next round's sync from
                // control.stopping; both workers call postUpdate whether or not they won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_CAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Reading the field dereferences r, so a null result fails here before the actor
                // runs; requireNonNull does the same for s.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
     * Worker 1: mirrors worker 0 with actor2, slot 1 of the affinity map and the upper half of the
     * results.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.AddAndGet_CAS test;
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_CAS test) {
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
         * Same round structure as worker 0, with the same stride count and checkpoint numbers, so
         * both workers wait on matching values.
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
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Actor index 1 selects the upper half, from len/2 to len minus one.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Whichever worker wins here replaces the shared sync; the loser keeps its local
                // reference until the next round starts.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same per-element checks as worker 0's stride, then actor2 runs on the same state objects
         * that actor1 touches.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_CAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
