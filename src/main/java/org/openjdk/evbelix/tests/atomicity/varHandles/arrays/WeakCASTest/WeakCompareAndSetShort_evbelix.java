/*
 * Drives a two-actor concurrency test on WeakCompareAndSetShort objects and tallies each outcome
 * in a Counter of ZZS_Result. sanityCheck first runs one instance on two fresh threads, then hands
 * the config an estimator that runs a given number of instances and reports allocation and time.
 * internalRun allocates strideSize times strideCount instance and result pairs shared by two
 * worker threads, each calling its own actor on every pair stride by stride and meeting at
 * WorkerSync checkpoints. After each full pass each worker judges and records its half of the
 * pairs, then either reinitialises that half and goes again or, once the captured WorkerSync
 * reports stopping, records and exits.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZS_Result;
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

public final class WeakCompareAndSetShort_evbelix extends Runner<ZZS_Result> {
    /**
     * Shared by both workers and replaced between passes; volatile so a WorkerSync installed by
     * one worker is seen by the other when it rereads this field at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetShort_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZS_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Wraps one actor1 call for the API check; the caller reads throwable() after join to surface
     * its failure.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetShort t;
        WeakCompareAndSetShort s;
        ZZS_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetShort t, WeakCompareAndSetShort s, ZZS_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2, sharing the same instance and result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetShort t;
        WeakCompareAndSetShort s;
        ZZS_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetShort t, WeakCompareAndSetShort s, ZZS_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both threads start before either is joined so the two actors can overlap. The first thread's
     * failure is rethrown before the second is joined, and arbiter1 runs only after both joins, so
     * it reads the state both actors left; the outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZZS_Result> result) throws Throwable {
        WeakCompareAndSetShort t = null; // no substate
        WeakCompareAndSetShort s = new WeakCompareAndSetShort();
        ZZS_Result r = new ZZS_Result();
        VoidThread EvbelixThread_APICheck_actor = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread EvbelixThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(t, s, r);
        EvbelixThread_APICheck_actor.start();
        EvbelixThread_APICheck_actor2.start();
        EvbelixThread_APICheck_actor.join();
        if (EvbelixThread_APICheck_actor.throwable() != null) {
            throw EvbelixThread_APICheck_actor.throwable();
        }
        EvbelixThread_APICheck_actor.purge();
        EvbelixThread_APICheck_actor2.join();
        if (EvbelixThread_APICheck_actor2.throwable() != null) {
            throw EvbelixThread_APICheck_actor2.throwable();
        }
        EvbelixThread_APICheck_actor2.purge();
        s.arbiter1(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the difference in AllocProfileSupport's
     * allocated-byte reading taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetShort[] ss;
        ZZS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread for actor2; both walk the same arrays in the same index
     * order.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetShort[] ss;
        ZZS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs a given number of fresh pairs through both actors so the config can size strides; every
     * outcome is also recorded into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZS_Result> result;

        public TestResourceEstimator(Counter<ZZS_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int stride, long[] sink) {
            long before = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetShort[] ss = new WeakCompareAndSetShort[stride];
            ZZS_Result[] rs = new ZZS_Result[stride];
            for (int i = 0; i < stride; i++) {
                WeakCompareAndSetShort s = new WeakCompareAndSetShort();
                ZZS_Result r = new ZZS_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread EvbelixThread_ResourceCheck_actor = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread EvbelixThread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor.start();
            EvbelixThread_ResourceCheck_actor2.start();
            try {
                EvbelixThread_ResourceCheck_actor.join();
                sink[0] += EvbelixThread_ResourceCheck_actor.result();
                EvbelixThread_ResourceCheck_actor.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                EvbelixThread_ResourceCheck_actor2.join();
                sink[0] += EvbelixThread_ResourceCheck_actor2.result();
                EvbelixThread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Judging waits until both joins are done so arbiter1 sees the final state of every
            // instance.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                result.record(rs[i], 1);
            }
            long after = System.nanoTime();
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            sink[0] += allocAfter - allocBefore;
            sink[1] += after - before;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; any outcomes produced while it runs land in
     * result too.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZS_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<ZZS_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        int totalIterations = strideSize * strideCount;
        WeakCompareAndSetShort[] tests = new WeakCompareAndSetShort[totalIterations];
        ZZS_Result[] results = new ZZS_Result[totalIterations];
        for (int c = 0; c < totalIterations; c++) {
            tests[c] = new WeakCompareAndSetShort();
            results[c] = new ZZS_Result();
        }
        WeakCompareAndSetShort test = null;

        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }

        ArrayList<CounterThread<ZZS_Result>> EvbelixThreads = new ArrayList<>(2);
        CounterThread<ZZS_Result> EvbelixThread_actor = new EvbelixThread_actor1(tests, results, test);
        EvbelixThreads.add(EvbelixThread_actor);
        EvbelixThread_actor = new EvbelixThread_actor2(tests, results, test);
        EvbelixThreads.add(EvbelixThread_actor);

        for (CounterThread thread : EvbelixThreads) {
            thread.start();
        }

        // With time zero or less the stop is requested at once, with no sleep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass: will stop normally
            }
        }
        control.stopping = true;

        return EvbelixThreads;
    }

    /**
     * Judges and records this worker's half for the last pass, without reinitialising. Index 0
     * covers [0, total/2) and index 1 covers [total/2, total); with total 7 that is [0,3) and
     * [3,7), so the halves never overlap and no index is skipped.
     */
    public static void evbelix_ni_consume_final(Counter<ZZS_Result> counter,
                                                 WeakCompareAndSetShort[] tests, ZZS_Result[] results,
                                                 WeakCompareAndSetShort test, int totalIterations, int index) {
        int from = index * totalIterations / 2;
        int to = (index + 1) * totalIterations / 2;
        for (int i = from; i < to; i++) {
            ZZS_Result result = results[i];
            tests[i].arbiter1(result);
            counter.record(result, 1);
        }
    }

    /**
     * Uses the same half split as the final consume, but after recording it swaps in a fresh test
     * instance and resets the reused result to false, false and 0 so the next pass starts clean.
     * Each worker touches only its own half, so both can run this at once.
     */
    public static void evbelix_consume_reinit(Counter<ZZS_Result> counter,
                                               WeakCompareAndSetShort[] tests, ZZS_Result[] results,
                                               WeakCompareAndSetShort test, int totalIterations, int index) {
        int from = index * totalIterations / 2;
        int to = (index + 1) * totalIterations / 2;
        for (int i = from; i < to; i++) {
            ZZS_Result result = results[i];
            tests[i].arbiter1(result);
            tests[i] = new WeakCompareAndSetShort();
            counter.record(result, 1);
            result.r1 = false;
            result.r2 = false;
            result.r3 = 0;
        }
    }

    /**
     * Worker for actor1: binds to affinity slot 0 and consumes the index 0 half.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZS_Result> {
        WeakCompareAndSetShort[] ss;
        ZZS_Result[] rs;
        WeakCompareAndSetShort test;

        public EvbelixThread_actor1(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, WeakCompareAndSetShort test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass rereads workerSync, runs actor1 stride by stride with a checkpoint after each,
         * then consumes its half. Checkpoint numbers rise by two per stride, for example 2, 4, 6,
         * 8 for four strides, and both workers pass the same sequence. The stopping flag is read
         * from the captured sync, which took control.stopping when it was built.
         */
        private Counter<ZZS_Result> evbelix_iteration_actor1() {
            int totalIterations = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int iter = 0, from = 0; from < totalIterations; from += strideSize) {
                    evbelix_stride_actor1(from, from + strideSize);
                    sync.awaitCheckpoint(iter += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalIterations, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, totalIterations, 0);
                }
                // advance to the next iteration if needed
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on each index in [from, to); the other worker runs actor2 on the same
         * indices, so each pair sees both actors.
         */
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetShort[] ss = this.ss;
            ZZS_Result[] rs = this.rs;
            //noinspection ForLoopReplaceableByForEach
            for (int c = from; c < to; c++) {
                WeakCompareAndSetShort t = ss[c];
                ZZS_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2, the same as the actor1 worker except that it calls actor2, binds to
     * affinity slot 1 and consumes the index 1 half.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZS_Result> {
        WeakCompareAndSetShort[] ss;
        ZZS_Result[] rs;
        WeakCompareAndSetShort test;

        public EvbelixThread_actor2(WeakCompareAndSetShort[] ss, ZZS_Result[] rs, WeakCompareAndSetShort test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZS_Result> evbelix_iteration_actor2() {
            int totalIterations = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int iter = 0, from = 0; from < totalIterations; from += strideSize) {
                    evbelix_stride_actor2(from, from + strideSize);
                    sync.awaitCheckpoint(iter += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalIterations, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, totalIterations, 1);
                }
                // advance to the next iteration if needed
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetShort[] ss = this.ss;
            ZZS_Result[] rs = this.rs;
            //noinspection ForLoopReplaceableByForEach
            for (int c = from; c < to; c++) {
                WeakCompareAndSetShort t = ss[c];
                ZZS_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
