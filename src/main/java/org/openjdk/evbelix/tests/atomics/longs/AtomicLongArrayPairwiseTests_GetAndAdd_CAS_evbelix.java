/*
 * Runs a two-actor stress test of GetAndAdd_CAS: both actors run over shared arrays of S state
 * objects and JJ_Result objects, and each outcome is tallied in a Counter. sanityCheck runs both
 * actors once on a single fresh pair, then passes a resource estimator to config so the stride
 * count can be tuned. internalRun allocates strideSize*strideCount pairs, starts two
 * CounterThreads, sleeps for config.time and then raises control.stopping. In each round both
 * workers walk every stride in step through the shared WorkerSync. Each then records and resets
 * its own half of the results, and one of them installs a fresh WorkerSync for the next round.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_CAS;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongArrayPairwiseTests_GetAndAdd_CAS_evbelix
extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced once per round by whichever thread wins tryStartUpdate;
     * it is volatile so the other worker sees the new instance when it rereads the field at the
     * top of its loop.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndAdd_CAS_evbelix(ForkedTestConfig config) {
      super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> result) throws Throwable {
        // The API check runs before the resource check, and both record into the same counter.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    // ------------------------------- API sanity check -------------------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * These references are dropped in purge once the thread has been joined.
         */
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(GetAndAdd_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { t.actor1(s, r); }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(GetAndAdd_CAS t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { t.actor2(s, r); }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor1 and actor2 concurrently on one shared S and one shared JJ_Result, then records
     * the single outcome with weight 1. The first thread is joined and checked first, so if it
     * failed, its throwable is thrown before the second thread is joined or checked.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> result) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_CAS();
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
        result.record(r, 1);
    }

    // ------------------------------- Resource sanity check -------------------------------

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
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
            // The result is the change in getAllocatedBytes across the actor loop, which the
            // estimator adds to into[0].
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        @SuppressWarnings("unchecked")
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own GetAndAdd_CAS; what the two actors share is the
            // S and JJ_Result at each index.
            AtomicLongArrayPairwiseTests.GetAndAdd_CAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_CAS();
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
            return (a2 - a1);
        }
        @SuppressWarnings("unchecked")
        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_CAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_CAS();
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
     * runWith adds bytes to into[0] and nanoseconds to into[1] for one run of the given size, and
     * records every produced result in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JJ_Result> result;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> result) {
            this.result = result;
        }
       @SuppressWarnings("unchecked")
       @Override
        public void runWith(int size, long[] into) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // Builds one fresh S and JJ_Result per index so every slot starts from its initial
            // state before the actors run.
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            GetAndAdd_CAS t = new AtomicLongArrayPairwiseTests.GetAndAdd_CAS();
            for (int c = 0; c < size; c++) {
                S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            try {
                // If join is interrupted, that thread's byte count is not added and the thread is
                // not purged.
                a0.join();
                into[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                into[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            for (int c = 0; c < size; c++) {
                result.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // into[0] then also gets the whole-method allocation delta, which covers the arrays,
            // the objects and both threads as well as the per-thread counts already added.
            into[0] += (alloc2 - alloc1);
            into[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> result) throws Throwable {
        // Hands the estimator to config.adjustStrideCount; any results produced while estimating
        // go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    // ------------------------------- Main test cycle -------------------------------

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS test = new AtomicLongArrayPairwiseTests.GetAndAdd_CAS();
        // Total number of state/result pairs; for example, strideSize 100 and strideCount 10 give
        // 1000 pairs, walked as 10 strides.
        int len = config.strideSize * config.strideCount;
        S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two participants, and it is created not stopping, so the first round always runs and is
        // consumed with reinit.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies its stopping
        // flag from here.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failure is ignored, so the test still runs without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // oh well, do not care.
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time <= 0 the stop is raised at once, yet two full rounds still run. The first sync
        // is not stopping, so round one is reinit-consumed and a new sync copies stopping=true.
        // Round two then walks all strides and breaks into the final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned still running; they exit on their own after the stop and return
        // their counters.
        return threads;
    }

    /**
     * Used after the last round; it records results without resetting them, because no further
     * round will reuse them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls,
                                                 JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_CAS test,
                                                 int len, int a) {
        // Splits the indices in half by worker: a=0 takes [0, len/2) and a=1 takes [len/2, len).
        // For len 7, worker 0 gets 0..2 and worker 1 gets 3..6. So each index is consumed by
        // exactly one thread, even though both actors ran on all indices.
        int left = a * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Must consume the results.
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls,
                                               JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_CAS test,
                                               int len, int a) {
        int left = a * len / 2;
        int right = (a+1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Must consume the results.
            ls[c] = new AtomicLongArrayPairwiseTests.S(); // Fresh object
            cnt.record(r, 1);
            // Reinit the per-call result objects
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * This is an inner class because the worker loop reads the outer config, control and
     * workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndAdd_CAS test) {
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
            if (config.localAffinity) {
                // Actor1 binds to map entry 0 and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;

            while (true) {
                // Rereading the volatile field picks up the WorkerSync installed at the end of the
                // previous round.
                sync = workerSync;

                int check = 0;
                // check grows by 2 per stride, matching the two workers WorkerSync was built for;
                // with 10 strides it reaches 2, 4, … 20.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, (start + stride));

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping is only checked after a complete pass, so the last pass is always
                // consumed by evbelix_ni_consume_final rather than reinitialized.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread that wins tryStartUpdate builds the next WorkerSync. Its
                // stopping flag is taken from control.stopping at that moment, so a stop request
                // takes effect one round later.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate is called on the old sync object, not on the newly published one.
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            GetAndAdd_CAS lt = test;
            S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int localLen = r.evbelix_trap;
                // Throws NullPointerException if this slot holds no S, before the actor is called.
                Objects.requireNonNull(s);
                int localState = 256;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // References are dropped so the arrays and test instance can be collected after the
            // thread finishes.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1, but runs actor2, binds to affinity entry 1 and consumes the
     * upper half of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndAdd_CAS test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndAdd_CAS test) {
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
                // Entry 1 of the affinity map, distinct from actor1's entry 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;

            while (true) {
                sync = workerSync;

                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, (start + stride));

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    break;
                }
                // Index 1 selects the upper half, [len/2, len), for recording and reset.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final consume of the upper half, with no reset.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            GetAndAdd_CAS lt = test;
            S[] ls = this.ss;
            JJ_Result[] lr = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int localLen = r.evbelix_trap;
                // Throws NullPointerException if this slot holds no S, before the actor is called.
                Objects.requireNonNull(s);
                int localState = 256;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops references to the arrays and test instance once the worker is done.
            ss = null;
            rs = null;
            test = null;
        }
    }

}
