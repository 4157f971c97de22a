/*
 * Runs a two-actor concurrency test on CompareAndExchangeAcquireDouble state objects and records
 * each DDD_Result outcome in a Counter. sanityCheck first runs actor1 and actor2 once each on
 * separate threads, followed by the arbiter. It then gives the config a resource estimator that
 * times and measures allocation over runs of chosen sizes. internalRun allocates strideSize *
 * strideCount state/result pairs, starts one CounterThread per actor, sleeps for config.time
 * milliseconds, then sets control.stopping. In each round, every actor thread walks all strides,
 * meeting the other at a WorkerSync checkpoint after each stride, then arbitrates, records and
 * resets its half of the pairs until a round's WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.DDD_Result;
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

public final class CompareAndExchangeAcquireDouble_evbelix extends Runner<DDD_Result> {

    /**
     * Shared by both actor threads and replaced between rounds by whichever thread wins
     * tryStartUpdate, so each thread reads it into a local once per round.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeAcquireDouble_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<DDD_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    
    /**
     * Runs actor1 once on state s; within this class t is only assigned and cleared, and the API
     * check passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeAcquireDouble t;
        CompareAndExchangeAcquireDouble s;
        DDD_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireDouble t, CompareAndExchangeAcquireDouble s, DDD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper above but calls actor2 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeAcquireDouble t;
        CompareAndExchangeAcquireDouble s;
        DDD_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireDouble t, CompareAndExchangeAcquireDouble s, DDD_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors get the same state object and result, so they race on one field; the arbiter
     * runs only after both threads are joined, so it reads the field after both updates.
     */
    private void evbelix_sanityCheck_API(Counter<DDD_Result> result) throws Throwable {
        CompareAndExchangeAcquireDouble t0 = new CompareAndExchangeAcquireDouble();
        DDD_Result r0 = new DDD_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t0, r0);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t0, r0);
        a1.start();
        a2.start();

        a1.join();
        // An error inside actor1 is rethrown here, before a2 is even joined, so the first actor's
        // failure ends the sanity check.
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        t0.arbiter1(r0);
        // Records this single outcome with a count of one.
        result.record(r0, 1L);
    }

    
    /**
     * Runs actor1 over the first size pairs and returns the allocation delta measured around that
     * loop, which runWith adds to totals[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeAcquireDouble[] ss;
        DDD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocProfile = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocProfile;
        }

        private void evbelix_check_actor1(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeAcquireDouble[] ss;
        DDD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocProfile = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocProfile;
        }

        private void evbelix_check_actor2(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * For a given size, totals[0] accumulates allocated bytes and totals[1] elapsed nanoseconds,
     * while every outcome is still recorded into the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<DDD_Result> counter;

        public TestResourceEstimator(Counter<DDD_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] totals) {
            long startTime = System.nanoTime();
            long startAllocProfile = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeAcquireDouble[] ss = new CompareAndExchangeAcquireDouble[size];
            DDD_Result[] rs = new DDD_Result[size];
            for (int i = 0; i < size; i++) {
                CompareAndExchangeAcquireDouble t = new CompareAndExchangeAcquireDouble();
                DDD_Result r = new DDD_Result();
                rs[i] = r;
                ss[i] = t;
            }
            LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            c1.start();
            c2.start();
            // An interrupt while joining skips adding that thread's result and its purge; the
            // arbiter loop below still runs.
            try {
                c1.join();
                totals[0] += c1.result();
                c1.purge();
            } catch (InterruptedException e) {}
            try {
                c2.join();
                totals[0] += c2.result();
                c2.purge();
            } catch (InterruptedException e) {}
    
            // Arbitration waits until both actor threads are joined so each r3 reads the field
            // after both actors ran on it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
    
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long endTime = System.nanoTime();
            long endAllocProfile = AllocProfileSupport.getAllocatedBytes();
            // totals[0] receives both the per-thread deltas added above and this delta taken
            // around the whole call.
            totals[0] += (endAllocProfile - startAllocProfile);
            totals[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<DDD_Result> result) throws Throwable {
        // The config drives the estimator with sizes of its choosing; the result counter also
        // collects every outcome produced by those runs.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }
    

    @Override
    public ArrayList<CounterThread<DDD_Result>> internalRun() {
        // Total pair count is strideSize * strideCount, for example 100 * 5 = 500; each actor
        // thread later walks all of them one stride at a time.
        CompareAndExchangeAcquireDouble[] ss = new CompareAndExchangeAcquireDouble[config.strideSize * config.strideCount];
        DDD_Result[] rs = new DDD_Result[config.strideSize * config.strideCount];

        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            CompareAndExchangeAcquireDouble t = new CompareAndExchangeAcquireDouble();
            DDD_Result r = new DDD_Result();
            ss[c] = t;
            rs[c] = r;
        }

        // Starts with stopping false and two parties, one per actor thread.
        workerSync = new WorkerSync(
            false,
            2,
            config.spinLoopStyle
        );

        // Cleared before the threads start; the threads copy it into each replacement WorkerSync,
        // so a round only ends the run once a new WorkerSync has picked up the true value.
        control.stopping = false;
        
        // Binding failures are ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (final Exception e) {}
        }
        ArrayList<CounterThread<DDD_Result>> result = new ArrayList<>(2);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));

        for (final CounterThread<DDD_Result> a : result){
            a.start();
        }
        // The actors run freely for config.time milliseconds; with a time of zero or less,
        // stopping is set right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (final InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned here without being joined.
        return result;
    }
    

    /**
     * Splits pairs between threads by threadId: with size 10, thread 0 takes indexes 0..4 and
     * thread 1 takes 5..9; with size 7, 7/2 gives 0..2 and 3..6, so together they cover each index
     * once. This is the last round, so nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<DDD_Result> result, CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, CompareAndExchangeAcquireDouble test, int size, int threadId) {
        int leftBound = threadId * size / 2;
        int rightBound = (threadId + 1) * size / 2;
        for (int c = leftBound; c < rightBound; c++) {
            DDD_Result r = rs[c];
            ss[c].arbiter1(r);
            result.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<DDD_Result> result, CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, CompareAndExchangeAcquireDouble test, int size, int threadId) {
        int leftBound = threadId * size / 2;
        int rightBound = (threadId + 1) * size / 2;
        for (int c = leftBound; c < rightBound; c++) {
            DDD_Result r = rs[c];
            CompareAndExchangeAcquireDouble t = ss[c];
            t.arbiter1(r);
            // Resets the state field and, after recording, the result slots to 0.0, so the next
            // round's actors start from the same values as the first.
            t.field = 0.0;
            result.record(r, 1L);

            r.r1 = 0.0;
            r.r2 = 0.0;
        r.r3 = 0.0;
        }

    }

    public class EvbelixThread_actor1 extends CounterThread<DDD_Result> {
        CompareAndExchangeAcquireDouble[] ss;
        DDD_Result[] rs;
        CompareAndExchangeAcquireDouble test;

        public EvbelixThread_actor1(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, CompareAndExchangeAcquireDouble test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<DDD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One pass of the loop is a round: actor1 runs on every pair, one stride of strideSize
         * pairs at a time, then this thread handles the lower half of the results.
         */
        private Counter<DDD_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
      int stride;
            int stop = config.strideSize;
            Counter<DDD_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once so the whole round, including the stopping check and postUpdate, uses
                // the same WorkerSync even if the other thread replaces the field.
                WorkerSync sync = workerSync;
                int check = 0;

                for (stride = 0; stride < size; stride += stop) {
                    evbelix_stride_actor1(stride, stride + stop);
                    // check grows by 2 per stride, so with five strides the checkpoint values are
                    // 2, 4, 6, 8 and 10.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The flag comes from this round's WorkerSync rather than control, so both threads
                // decide from the same value for the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                    return result;
                }

                evbelix_consume_reinit(result, ss, rs, null, size, 0);

                // Only the thread whose tryStartUpdate succeeds replaces workerSync, carrying the
                // current control.stopping into the next round; postUpdate is then called by both
                // threads.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        2,
                        config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs from index size up to, but not including, stop; the parameter named
         * size is the stride start.
         */
        private void evbelix_stride_actor1(int size, int stop) {
            CompareAndExchangeAcquireDouble[] ss = this.ss;
            DDD_Result[] rs = this.rs;
            for (int c = size; c < stop; c++) {
                CompareAndExchangeAcquireDouble t = ss[c];
                DDD_Result r = rs[c];
        final int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
      test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<DDD_Result> {
        CompareAndExchangeAcquireDouble[] ss;
        DDD_Result[] rs;
        CompareAndExchangeAcquireDouble test;

        public EvbelixThread_actor2(CompareAndExchangeAcquireDouble[] ss, DDD_Result[] rs, CompareAndExchangeAcquireDouble test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<DDD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop but binds to localAffinityMap[1] and handles the upper half of the
         * pairs as threadId 1.
         */
        private Counter<DDD_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
      int stride;
            int stop = config.strideSize;
            Counter<DDD_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (stride = 0; stride < size; stride += stop) {
                    evbelix_stride_actor2(stride, stride + stop);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                    return result;
                }

                evbelix_consume_reinit(result, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        2,
                        config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int size, int stop) {
            CompareAndExchangeAcquireDouble[] ss = this.ss;
            DDD_Result[] rs = this.rs;
            for (int c = size; c < stop; c++) {
                CompareAndExchangeAcquireDouble t = ss[c];
                DDD_Result r = rs[c];
        final int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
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
