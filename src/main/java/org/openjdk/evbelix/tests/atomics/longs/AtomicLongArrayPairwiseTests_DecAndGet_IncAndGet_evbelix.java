/*
 * Drives a two-thread stress test in which actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet run against shared S states and write into
 * JJ_Result objects that are tallied in a Counter. sanityCheck first runs each actor once on a
 * single pair, rethrowing any failure, then hands a TestResourceEstimator to
 * config.adjustStrideCount so it can time trial runs and measure their allocation. internalRun
 * builds strideSize * strideCount state/result pairs, starts the two worker threads, sleeps for
 * config.time milliseconds and raises control.stopping. The workers walk every pair stride by
 * stride, meeting at WorkerSync checkpoints, and after each full pass each one records and resets
 * its own half of the results.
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_IncAndGet_evbelix extends Runner<JJ_Result> {

    public AtomicLongArrayPairwiseTests_DecAndGet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the state and result shared with the actor2 thread in
     * evbelix_sanityCheck_API; purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Counterpart of the actor1 check thread that calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both actors run at the same time on one fresh state, so the single result holds the combined
     * outcome of one racing pair.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        a0.join();
        // A failure inside actor1 surfaces here as the thrown throwable, so sanityCheck fails
        // before anything is recorded.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        // The single result goes into the counter with a count of 1, the same weight each pair
        // gets in a real run.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes allocated meanwhile, taken as
     * the difference of two AllocProfileSupport readings around the loop.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh test instance is used, while states and results come from arrays shared with
            // the actor2 thread, so both actors touch the same index c.
            AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount probe a run of a given size; runWith adds its measurements
     * into the caller's cnts array rather than replacing them.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // cnts[0] gains each actor thread's own allocation plus the allocation measured around
            // this whole call, and cnts[1] gains the elapsed nanoseconds.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S ls[] = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result lr[] = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test = new AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // An interrupted join skips that thread's result and purge and moves on to the next
            // step.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }

            // Results are recorded only after both threads are joined, so each one holds the
            // outcome of both actors.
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
        // The estimator keeps the counter, so the results of every trial run are recorded
        // alongside the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // --------------------------------------------- WORKLOAD CODE -----------------------------------------------

    volatile WorkerSync workerSync;

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly; THIS_TID 0
     * picks its affinity slot and the lower half of the pairs to consume.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test) {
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
            final int THIS_TID = 0;
            // len is the total pair count, e.g. strideSize 10 and strideCount 3 give 30 pairs
            // walked in three strides.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();

            // Each worker binds to its own entry of localAffinityMap when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[THIS_TID]);
            }

            while (true) {
                // workerSync is re-read at the start of each pass because one thread may have
                // replaced it at the end of the previous pass; the field is volatile, so the
                // replacement is seen by the other thread.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride, matching the 2 parties given to WorkerSync;
                    // with three strides the checkpoints are 2, 4 and 6, and both threads pass the
                    // same values in the same order.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // On the stopping pass the half is recorded but not reset, and the counter is
                // handed back as this thread's result.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                // Between passes each worker records and resets only its own half, so the two
                // workers never reset the same index.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, taking control.stopping as it reads at that moment, so a stop raised
                // by internalRun shows up on a later pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both threads call postUpdate after the possible replacement, whichever thread
                // won tryStartUpdate.
                sync.postUpdate();
            }

            // unreachable
        }

        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet lt = test;
            final AtomicLongArrayPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Reading evbelix_trap dereferences r, so a null result, like a null state through
                // requireNonNull, throws NullPointerException before actor1 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 0x100;
                lt.actor1(s, r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 that calls actor2, uses affinity slot 1 and consumes the
     * upper half of the pairs.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test) {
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
            final int THIS_TID = 1;
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[THIS_TID]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // Same checkpoint values as the actor1 thread, so neither thread starts a
                    // stride before the other has finished the previous one.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, [len/2, len), complementing the actor1
                    // thread's lower half.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // unreachable
        }

        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet lt = test;
            final AtomicLongArrayPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Same null checks as the actor1 stride, done before actor2 is called.
                Objects.requireNonNull(s);
                int trap_s = 0x100;
                lt.actor2(s, r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        // ----------------------------------- INIT STATE -----------------------------------
        AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test = new AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet();

        // Every index c holds its own state and result, and both workers get the same arrays, so
        // actor1 and actor2 meet on each pair.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S ls[] = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result lr[] = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built with false, so the first pass of each worker ends in a
        // reinit rather than a final consume.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind the calling thread is ignored, and the workers still bind themselves.
        if(config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }


        // ----------------------------------- WORKER THREADS -----------------------------------
        ArrayList<CounterThread<JJ_Result>> worker = new ArrayList<CounterThread<JJ_Result>>(2);
        worker.add(new EvbelixThread_actor1(ls, lr, test));
        worker.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : worker) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        // Raising control.stopping only feeds the next WorkerSync a worker creates; the returned
        // workers may still be running and finish on their own.
        control.stopping = true;
        return worker;
    }

    /**
     * Records, without resetting, the results in worker a's half, [a*len/2, (a+1)*len/2). For len
     * 7, worker 0 takes indices 0 to 2 and worker 1 takes 3 to 6, so the two halves cover every
     * index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records worker a's half over the same bounds as evbelix_ni_consume_final, then gives each
     * index a fresh S and zeroes r1 and r2 so the next pass starts from new state while the
     * JJ_Result objects are reused.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_IncAndGet test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // The result is recorded before it is cleared, so the counter sees the values the
            // actors just wrote.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
}
