/*
 * Runs the two actors of ReleaseFenceInt against arrays of fresh test instances and counts the
 * II_Result outcomes they produce. sanityCheck first runs one instance on two threads, rethrowing
 * any failure, and then lets the config tune the stride count using TestResourceEstimator.
 * internalRun builds strideSize * strideCount instances and starts one CounterThread per actor. It
 * sleeps for config.time and then sets control.stopping. Each worker walks the whole array stride
 * by stride and meets the other at WorkerSync checkpoints. After each pass a worker records and
 * resets its own half of the results, and one of the two installs a fresh WorkerSync that carries
 * the stop flag.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class ReleaseFenceInt_evbelix extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {

    public ReleaseFenceInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sanityCheck(Counter<II_Result> cnt) throws Throwable {
        // The API check runs before the resource estimate, so a throwing actor ends sanityCheck
        // before any stride tuning happens.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API passes null here, so only s and r are used.
         */
        ReleaseFenceInt t;
        ReleaseFenceInt s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(ReleaseFenceInt t, ReleaseFenceInt s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result; only actor2 writes into the shared II_Result.
            s.actor1(); }

        @Override
        public void purge() {
            // Dropping references after the join lets the test objects be collected.
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ReleaseFenceInt t;
        ReleaseFenceInt s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(ReleaseFenceInt t, ReleaseFenceInt s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r); }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<II_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test = new org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt();
        II_Result result = new II_Result();

        VoidThread r1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread r2 = new EvbelixThread_APICheck_actor2(null, test, result);

        // Both threads start before either is joined so that the two actors can overlap.
        r1.start();
        r2.start();
        r1.join();
        // A throwable from r1 propagates before r2 is joined or purged.
        if (r1 instanceof VoidThread && r1.throwable() != null) {
            throw r1.throwable();
        }
        if (r1 instanceof VoidThread)
            r1.purge();
        r2.join();
        if (r2 instanceof VoidThread && r2.throwable() != null) {
            throw r2.throwable();
        }
        if (r2 instanceof VoidThread)
            r2.purge();
        // The single outcome is recorded with a count of 1.
        cnt.record(result, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ReleaseFenceInt[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ReleaseFenceInt[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // The thread's result is the difference in getAllocatedBytes around the loop, and
            // runWith adds it to totals[0].
            long res = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - res;
        }

        /**
         * This runs actor1 on each of the first size instances; rs is not read because actor1
         * produces no result.
         */
        private void evbelix_check_actor1(ReleaseFenceInt[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ReleaseFenceInt[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ReleaseFenceInt[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long res = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - res;
        }

        private void evbelix_check_actor2(ReleaseFenceInt[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    /**
     * Gives adjustStrideCount a trial run at a given size and accumulates into totals: index 0
     * gets allocated bytes and index 1 gets elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] totals) {
            long startTimeStamp = System.nanoTime();
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            // One fresh instance and one result per slot; with size 50 both arrays hold 50
            // entries.
            org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss = new org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[size];
            II_Result[] rs = new II_Result[size];

            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test = new org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt();
                II_Result result = new II_Result();
                rs[i] = result;
                ss[i] = test;
            }

            // Both threads share the same arrays, so the actors meet on ss[i] at matching indices.
            LongThread r1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread r2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            r1.start();
            r2.start();
            try {
                if (r1 instanceof LongThread) {
                    r1.join();
                    // Each thread's own allocation delta is added here, and the whole-run delta is
                    // added again after the loop.
                    totals[0] += r1.result();
                    r1.purge();
                } else {
                    r1.join();
                }
            } catch (InterruptedException ex) {
            }
            // If the wait on r1 is interrupted, its allocation is not added, but r2 is still
            // joined.
            try {
                if (r2 instanceof LongThread) {
                    r2.join();
                    totals[0] += r2.result();
                    r2.purge();
                } else {
                    r2.join();
                }
            } catch (InterruptedException ex) {
            }

            // Results are recorded only after both threads have joined, so each rs[i] holds its
            // final values.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTimeStamp = System.nanoTime();
            long endAllocation = AllocProfileSupport.getAllocatedBytes();
            // This delta spans instance creation, both threads and recording, and it adds to the
            // per-thread deltas already in totals[0].
            totals[0] += endAllocation - startAllocation;
            totals[1] += endTimeStamp - startTimeStamp;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> cnt) throws Throwable {
        // The estimator records into cnt, so the outcomes of the trial runs are counted as well.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * This is volatile because a worker replaces it between passes and both workers read it at the
     * start of each pass.
     */
    volatile WorkerSync workerSync;

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Create the state.
        int arraySize = config.strideSize * config.strideCount;
        // With strideSize 100 and strideCount 4, this creates 400 instances and 400 results.
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss = new org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[arraySize];
        II_Result[] rs = new II_Result[arraySize];

        for (int i = 0; i < arraySize; i++) {
            ss[i] = new org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt();
            rs[i] = new II_Result();
        }

        // The first sync is built with false and two parties, so the first pass always ends in a
        // reinit rather than a stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
            }
        }

        // Create the threads.
        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(2);
        // Both workers get the same arrays and a null test slot.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<II_Result> t : list) {
            t.start();
        }

        // With time 0 there is no sleep and stopping is set at once, but workers still see it only
        // through a later WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers learn of this only when a new WorkerSync is built from control.stopping after a
        // pass.
        control.stopping = true;
        return list;
    }

    /**
     * Records the final outcomes of one half of the array without resetting them. The index 0 or 1
     * picks the half: with arraySize 400, index 0 covers 0 to 199 and index 1 covers 200 to 399.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> cnt, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss, II_Result[] rs, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test, int arraySize, int totalCPUs) {
        int portion1 = (totalCPUs * arraySize) / 2;
        int portion2 = ((totalCPUs + 1) * arraySize) / 2;
        for (int i = portion1; i < portion2; i++) {
            II_Result  r   = rs[i];
            org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt  s = ss[i];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each outcome in this worker's half and then zeroes the instance fields and the
     * result so the next pass starts clean. The recording happens before r1 and r2 are cleared;
     * reversing the order would count zeros.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> cnt, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss, II_Result[] rs, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test, int arraySize, int totalCPUs) {
        int portion1 = (totalCPUs * arraySize) / 2;
        int portion2 = ((totalCPUs + 1) * arraySize) / 2;
        for (int i = portion1; i < portion2; i++) {
            II_Result  r  = rs[i];
            org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt s = ss[i];
            s.y = 0;
            s.field = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * This is an inner class so that it can read config, control and workerSync from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss, II_Result[] rs, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {

            return evbelix_iteration_actor1();
        }
        private Counter<II_Result> evbelix_iteration_actor1() {
            // This must match the size used in internalRun, or the loop would index past the
            // arrays.
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> current = new Counter<>();

            if (config.localAffinity) {
                // actor1 takes slot 0 of the affinity map and actor2 takes slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement made during the pass is picked
                // up only at the next pass.
                WorkerSync s = workerSync;
                int count = 0;
                // count grows by 2 per stride and gives the checkpoint number; with strideCount 4
                // the checkpoints are 2, 4, 6 and 8.
                for (int i = 0; i < arraySize; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    count += 2;
                    s.awaitCheckpoint(count);
                }

                // The stop is checked only after a full pass, so every instance ran both actors
                // before the final consume.
                if (s.stopping) {
                    evbelix_ni_consume_final(current, ss, rs, null, arraySize, 0);
                    break;
                }

                evbelix_consume_reinit(current, ss, rs, null, arraySize, 0);
                // Only the worker that wins tryStartUpdate installs the next sync, which carries
                // the current control.stopping; both workers then call postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return current;
        }

        /**
         * s and e are the start index and the exclusive end index of one stride.
         */
        private void evbelix_stride_actor1(int s, int e) {
            org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[]  ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[] ss, II_Result[] rs, org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {

            return evbelix_iteration_actor2();
        }
        private Counter<II_Result> evbelix_iteration_actor2() {
            // Same bounds as actor1, so both workers walk identical strides.
            int arraySize = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> current = new Counter<>();

            if (config.localAffinity) {
                // actor2 takes slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int count = 0;
                // The checkpoint numbering matches actor1, so the two workers meet at the same
                // stride boundaries.
                for (int i = 0; i < arraySize; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    count += 2;
                    s.awaitCheckpoint(count);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(current, ss, rs, null, arraySize, 1);
                    break;
                }

                // Index 1 selects the upper half, so each worker resets only the entries it
                // records.
                evbelix_consume_reinit(current, ss, rs, null, arraySize, 1);
                // Whichever worker wins tryStartUpdate replaces the sync; the other keeps using s
                // until postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return current;
        }

        private void evbelix_stride_actor2(int s, int e) {
            org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt[]  ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2.ReleaseFenceInt  s1 =  ss[i];
                II_Result r  = rs[i];
                int   evbelix_trap = r.evbelix_trap;
                // actor2 writes its observations into rs[i], and the consume step later records
                // them.
                s1.actor2(r);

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
