/*
 * Runs a two-actor stress test where actor1 and actor2 of GetAndSet_GetAndSet operate on shared S
 * instances, tallying each JJ_Result outcome in a Counter. sanityCheck first runs both actors once
 * on a single S so any exception surfaces, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount pairs of S and JJ_Result,
 * starts one CounterThread per actor, sleeps for config.time milliseconds, then sets
 * control.stopping. Each worker walks the arrays stride by stride, meeting its peer at WorkerSync
 * checkpoints, and after every full pass records and resets its own half of the results; the
 * workerSync field is swapped between passes by whichever worker wins tryStartUpdate.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndSet_GetAndSet_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced between passes; volatile so a replacement written by one
     * worker is seen by the other when it reads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndSet_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The one-shot API check runs before resource sizing, so an exception thrown by either
        // actor propagates out of sanityCheck before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot wrapper running actor1 once against the S and JJ_Result it was given; purge
     * clears the references once the caller has joined it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t,
                                              AtomicLongFieldUpdaterPairwiseTests.S s,
                                              JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t,
                                              AtomicLongFieldUpdaterPairwiseTests.S s,
                                              JJ_Result r) {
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
     * Both threads start before either is joined so the actors can overlap on the one S; thread1's
     * failure is rethrown before thread2 is even joined, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();thread2.start();
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes AllocProfileSupport reports
     * as allocated by this thread during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                                   JJ_Result[] rs,
                                                   int size) {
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
            // Bytes allocated by the loop alone, excluding setup done by the estimator before the
            // thread started.
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh GetAndSet_GetAndSet per run; the S and JJ_Result arrays are the state both
            // threads share, since they receive the same ls and lr.
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet();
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
     * Mirror of the actor1 resource thread that calls actor2 on the same indices, so both actors
     * meet on each element.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                                   JJ_Result[] rs,
                                                   int size) {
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

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet();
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
     * Measures one batch of size element pairs: builds fresh S and JJ_Result arrays, runs both
     * resource threads on them, records every outcome, and accumulates allocated bytes in cnts[0]
     * and elapsed nanoseconds in cnts[1].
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

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet();
            // Every index gets its own S and JJ_Result, so each element is touched by exactly one
            // actor1 and one actor2 call.
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // If the join is interrupted, this thread's allocation is not added and purge is
            // skipped, but the method still goes on to record all results.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Outcomes from this sizing batch go into the same counter the API check used, one
            // count per element.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives the overall delta on top of both per-thread deltas added earlier,
            // so the total includes array setup and recording as well as the actor loops.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator is bound to this counter, so every batch it runs while adjustStrideCount
        // sizes the strides adds its outcomes to the sanity-check counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet();
        // Total elements per pass; for example strideSize 256 and strideCount 40 give 10240 pairs,
        // which the workers later consume as halves 0–5119 and 5120–10239.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first sync has stopping false and two parties, so each worker completes at least one
        // pass ending in reinit before a stopping sync can exist, even when config.time is zero.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored; the test proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // not supported
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) t.start();

        // With config.time zero or negative there is no sleep and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        control.stopping = true;

        // Threads are returned while they may still be running; their Counters become available
        // once they finish.
        return threads;
    }

    /**
     * Records outcomes of this actor's half without resetting anything, used on the last pass.
     * Halves come from integer division: len 7 gives indices 0–2 for actorIndex 0 (0*7/2 to
     * 1*7/2=3) and 3–6 for actorIndex 1 (3 to 14/2=7), so together they cover every index once
     * even for odd len.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                              AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                                              JJ_Result[] lr,
                                              AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test,
                                              int len,
                                              int actorIndex) {
        for (int c = actorIndex * len / 2, count = (actorIndex + 1) * len / 2; c < count; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half and prepares it for the next pass: each S is replaced with a fresh
     * instance and r1, r2 are zeroed only after recording, since zeroing first would record zeros
     * instead of the observed values.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                            AtomicLongFieldUpdaterPairwiseTests.S[] ls,
                                            JJ_Result[] lr,
                                            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test,
                                            int len,
                                            int actorIndex) {
        for (int c = actorIndex * len / 2, count = (actorIndex + 1) * len / 2; c < count; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner (non-static) class so it can read the enclosing runner's config, control and
     * workerSync; runs actor1 over all elements on every pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test;
        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                     JJ_Result[] rs,
                                     AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test) {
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
            // One counter accumulates this worker's recorded outcomes across all passes and is
            // returned when the loop ends.
            Counter<JJ_Result> counter = new Counter<>();

            // actor1 binds to the first entry of localAffinityMap; actor2 uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per pass so every checkpoint of a pass uses the same
                // sync, even if the peer replaces workerSync.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value grows by two, the number of workers, per stride; with
                    // strideCount 3 the values passed are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping belongs to this pass's sync and was fixed when that sync was built, so
                // a pass is final only if control.stopping was already true at construction.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    // Index 0 makes this worker consume the lower half of the arrays; the other
                    // worker takes the upper half, so no element is recorded twice.
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }

                // Only the worker that wins tryStartUpdate builds the next sync, capturing
                // control.stopping at that moment; both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Processes elements start to end-1 with fields copied into locals; index c selects the
         * same S and JJ_Result that actor2 uses at c, which is how the two actors contend.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; // always goes first
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops references to the arrays and test instance.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Counterpart of EvbelixThread_actor1 running actor2 on the same arrays and test instance.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test;
        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                     JJ_Result[] rs,
                                     AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet test) {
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

            // actor2 binds to the second entry of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per pass for the same reason as in actor1: a mid-pass replacement must
                // not split one pass across two syncs.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, from len/2 up to len, complementing actor1's
                    // lower half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }

                // Whichever worker wins tryStartUpdate builds the replacement sync; the order of
                // winners between the two workers does not matter.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Same element order as actor1's stride loop, calling actor2 on each S and JJ_Result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap; // always goes first
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops references to the arrays and test instance.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
