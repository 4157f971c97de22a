/*
 * Runs the test in the harness. sanityCheck first runs every actor once on fresh threads and
 * applies the arbiter, then lets the config adjust the stride count through an estimator that
 * times a batch and sums allocation. internalRun allocates strideSize * strideCount test/result
 * pairs, starts three workers, sleeps for config.time and then raises control.stopping. Each
 * worker runs its actor over all pairs stride by stride, waiting at a shared WorkerSync checkpoint
 * after each stride, then arbitrates and records its third of the pairs. It resets that third
 * unless the round is the stopping one. Between rounds, the worker that wins tryStartUpdate swaps
 * in a new WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class S1_L2_L3__S2__S3_L1_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIIIII_Result> {
    /**
     * Read by every worker at the start of each round and replaced by one of them between rounds,
     * so it is volatile to make the replacement visible to the other two.
     */
    volatile WorkerSync workerSync;
    public S1_L2_L3__S2__S3_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, and any throwable from an actor propagates out of it, so the
     * resource check is then skipped.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once on the shared instance s with result r; purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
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
     * Same as the actor1 wrapper but calls actor2, which takes no result, so r is only held and
     * purged.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
        t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor3, which fills r.r3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s;
        org.openjdk.evbelix.infra.results.IIIIII_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
        t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All three actors run concurrently on one instance and one result. The threads are joined in
     * order, and the first non-null throwable is rethrown before the later threads are joined.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> result) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test();
        org.openjdk.evbelix.infra.results.IIIIII_Result r = new org.openjdk.evbelix.infra.results.IIIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread ta = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tb = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tc = new EvbelixThread_APICheck_actor3(null, s, r);
        // Every thread is started before any join so the actors can overlap as they do in the real
        // run.
        ta.start(); tb.start(); tc.start();
        ta.join();
        if (ta.throwable() != null) { throw ta.throwable(); }
        ta.purge();
        tb.join();
        if (tb.throwable() != null) { throw tb.throwable(); }
        tb.purge();
        tc.join();
        if (tc.throwable() != null) { throw tc.throwable(); }
        tc.purge();
        // The arbiter runs only after all three joins, so it sees every actor write; exactly one
        // outcome is recorded.
        s.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        /**
         * size must not exceed the length of ss or rs, or the loop indexes past the arrays.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Same loop for actor2; rs is held but its elements are never passed, since actor2 takes no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same loop for actor3, which writes r3 into each result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * runWith builds size fresh pairs and runs the three actors over them concurrently, then
     * arbitrates and records every pair into c. It adds allocated bytes to counters[0] and elapsed
     * nanoseconds to counters[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> c;
        public TestResourceEstimator(Counter<IIIIII_Result> c) {
            this.c = c;
        }
        @Override
        public void runWith(int size, long[] counters) {
            // Both start values are taken before the arrays are built, so building the pairs
            // counts toward time and allocation.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[size];
            IIIIII_Result[] rs = new IIIIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test();
                IIIIII_Result r = new IIIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread ta = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread tb = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread tc = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            ta.start(); tb.start(); tc.start();
            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped; the next join still runs.
            try {
                ta.join();
                counters[0] += ta.result();
                ta.purge();
            } catch (InterruptedException e) {
                // swallow silently
            }
            try {
                tb.join();
                counters[0] += tb.result();
                tb.purge();
            } catch (InterruptedException e) {
                // swallow silently
            }
            try {
                tc.join();
                counters[0] += tc.result();
                tc.purge();
            } catch (InterruptedException e) {
                // swallow silently
            }
            // Arbitration waits until all three joins have returned, so each arbiter reads the
            // actors' final writes.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                // this.c is the counter field; a plain c here would name the int loop variable
                // that shadows it.
                this.c.record(rs[c], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // counters[0] ends up holding the three per-thread deltas plus this whole-run delta
            // taken on the calling thread.
            counters[0] += stopAlloc - startAlloc;
            counters[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> result) throws Throwable {
        // adjustStrideCount drives runWith with sizes of its own choosing, and every outcome it
        // produces lands in the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * With strideSize 100 and strideCount 3, capacity is 300 pairs, and the workers later
     * arbitrate slices 0..99, 100..199 and 200..299.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        int capacity = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[capacity];
        IIIIII_Result[] rs = new IIIIII_Result[capacity];
        for (int c = 0; c < capacity; c++) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test();
            IIIIII_Result r = new IIIIII_Result();
            rs[c] = r;
            ss[c] = s;
        }
        // Built before any worker starts, so the first read of workerSync is never null. The 3
        // matches the three workers and the checkpoint step of 3, and it starts not stopping, so
        // workers run at least two rounds.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);;
        // Cleared before the workers start so that the WorkerSync built after round one sees a
        // fresh value.
        control.stopping = false;
        // Binds only the calling thread, and a bind failure just leaves it unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow silently
            }
        }
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time at zero or below there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // The threads are returned while they may still be running; they stop only at the end of a
        // round whose WorkerSync was built with stopping true.
        control.stopping = true;
        return threads;
    }

    /**
     * Target t owns the indices [t * capacity / 3, (t + 1) * capacity / 3). For capacity 10 that
     * gives 0..2, 3..5 and 6..9, so the three slices cover every pair once. 3 * capacity must fit
     * in an int. No reset follows, since no round comes after.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context, int capacity, int target) {
        int from = (target * capacity) / 3;
        int to = ((target + 1) * capacity) / 3;
                for (int i = from; i < to; i++) {
                    org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
                    ss[i].arbiter(r);
                    counter.record(r, 1);
                }
            }

    /**
     * Uses the same slice split as the final pass, but also returns each instance and result to
     * all zeros so that the next round starts like a fresh pair.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context, int capacity, int target) {
        int from = (target * capacity) / 3;
        int to = ((target + 1) * capacity) / 3;
                for (int i = from; i < to; i++) {
                    org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
                    org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = ss[i];
                    s.arbiter(r);
                    // Without this reset, a later round would start from the last values, so r1
                    // would read 2 and r2 would read 3 even before actor2 and actor3 ran.
                    s.x1 = 0;
                    s.x2 = 0;
                    s.x3 = 0;
                    // record is handed r before its fields are cleared below.
                    counter.record(r, 1);
                    r.r1 = 0;
                    r.r2 = 0;
                    r.r3 = 0;
                    r.r4 = 0;
                    r.r5 = 0;
                    r.r6 = 0;
                }
            }

    /**
     * Inner, not static, class, so it reaches config, control and the shared workerSync field of
     * the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.context = context;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every stride, then consumes slice 0. The loop exits after
         * the first round whose WorkerSync says stopping, so the returned counter holds every
         * outcome of that slice.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor1() {
            int capacity = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to this worker; actor2 and actor3 use slots 1
                // and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Held in a local so that the whole round uses one WorkerSync, even after another
                // worker installs the next one.
                WorkerSync sync = workerSync; // local copy
                int checkpoint = 0;
                for (int c = 0; c < capacity; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint grows by 3 per stride, one arrival per worker; with
                    // strideCount 4 the awaited values are 3, 6, 9 and 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping comes from this round's WorkerSync, fixed when it was built, not from
                // control.stopping directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, context, capacity, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, context, capacity, 0);
                }
                // tryStartUpdate picks which worker builds the next WorkerSync from the current
                // control.stopping; every worker still calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Covers the indices from c up to but not including stride; for c = 200 and stride = 300
         * that is pairs 200..299.
         */
        private void evbelix_stride_actor1(int c, int stride) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the arrays and context once the thread is done.
         */
        @Override
        public void purge() {
        ss = null;
            rs = null;
            context = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor2, consumes slice 1 and binds
     * to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.context = context;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The checkpoint and WorkerSync steps must match the other two workers exactly, or the
         * awaited values would not line up.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int capacity = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync; // local copy
                int checkpoint = 0;
                for (int c = 0; c < capacity; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, context, capacity, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, context, capacity, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only ss is indexed, since actor2 writes x2 and fills no result.
         */
        private void evbelix_stride_actor2(int c, int stride) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
        ss = null;
            rs = null;
            context = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor3, consumes slice 2 and binds
     * to affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss;
        IIIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test context) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.context = context;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Slice 2 takes the remainder of the split, so for capacity 10 it handles the four pairs
         * 6..9.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int capacity = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync; // local copy
                int checkpoint = 0;
                for (int c = 0; c < capacity; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, context, capacity, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, context, capacity, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on each pair in the stride, which writes x3 and then stores x1 into r.r3.
         */
        private void evbelix_stride_actor3(int c, int stride) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L2_L3__S2__S3_L1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
        ss = null;
            rs = null;
            context = null;
        }
    }

}
