/*
 * Sanity-checks and then stress-runs a pair of concurrent actors over StringTest objects, tallying
 * each ZII_Result into a Counter. sanityCheck first runs both actors once on a single shared
 * object and rethrows any failure, then lets the configuration size its stride count through a
 * resource estimator that measures allocation and time. internalRun fills arrays of strideSize
 * times strideCount objects and results, starts one worker per actor, sleeps for the configured
 * time and raises the stop flag. The workers step through the arrays in slices, meet at WorkerSync
 * checkpoints, tally their half of the results and swap in a fresh WorkerSync each pass until one
 * is created with stopping set.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.large.volatiles;

import org.openjdk.evbelix.util.Counter;

public final class StringTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.ZII_Result> {

    /**
     * Volatile so that a WorkerSync installed by one worker at the end of a pass is seen by the
     * other worker when it reads the field at the start of its next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public StringTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor surfaces before the resource estimator and the
     * stride sizing that uses it.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter) throws Throwable {
        evbelix_sanityCheck_API(__counter);
        evbelix_sanityCheck_Resource(__counter);
    }
    /**
     * Runs actor1 once on the shared object for the API check; it never reads the result or the
     * first constructor argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        org.openjdk.evbelix.infra.results.ZII_Result r;
        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, org.openjdk.evbelix.infra.results.ZII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once, passing in the shared result for it to fill.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        org.openjdk.evbelix.infra.results.ZII_Result r;
        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, org.openjdk.evbelix.infra.results.ZII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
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
     * Both threads are started before either is joined, so the two actors can overlap on the same
     * object. Each thread's throwable is rethrown after its join, and the single result is
     * recorded only when neither thread failed.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter) throws Throwable {
        StringTest ss = new StringTest();
        org.openjdk.evbelix.infra.results.ZII_Result rs = new org.openjdk.evbelix.infra.results.ZII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, rs);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, rs);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }

        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }

        t2.purge();
        __counter.record(rs, 1);
    }
    /**
     * Runs actor1 over the first size objects and returns the bytes that AllocProfileSupport
     * reports as allocated between the start and end of that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        /**
         * The difference of the two readings covers only the loop, not thread setup.
         */
        public long internalRun() {
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }
        private void evbelix_check_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 version, but passes result c to object c, so the two arrays must hold at
     * least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }
        private void evbelix_check_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing probe handed to config.adjustStrideCount; each call runs one stride of both actors
     * and adds its costs into the caller's accumulator.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter) {
            this.__counter = __counter;
        }
        /**
         * dest[0] gains the bytes each worker reports plus the allocation delta measured around
         * the whole call, and dest[1] gains the elapsed nanoseconds. For example, workers
         * reporting 400 and 300 bytes with a 2000-byte outer delta add 2700. Values are added, not
         * stored, so repeated calls accumulate.
         */
        @Override
        public void runWith(int strideSize, long[] dest) {
            long startTime = System.nanoTime();
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[strideSize];
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = new org.openjdk.evbelix.infra.results.ZII_Result[strideSize];
            for (int c = 0; c < strideSize; c++) {
                StringTest s = new StringTest();
                org.openjdk.evbelix.infra.results.ZII_Result r = new org.openjdk.evbelix.infra.results.ZII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // Both workers share the same arrays and see all strideSize entries, so each object
            // gets both actors applied.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            t1.start();
            t2.start();
            // If the join is interrupted, that worker's allocation result and purge are skipped,
            // and the method goes on.
            try {
                t1.join();
                dest[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                dest[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Results are counted only after both joins have been attempted, so each recorded
            // result has had actor2 applied unless a join was interrupted.
            for (int c = 0; c < strideSize; c++) {
                               __counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            dest[0] += endAllocs - startAllocs;
            dest[1] += endTime - startTime;
        }
    }

    /**
     * The estimator records into the same counter as the API check, so sizing runs add to the
     * sanity tally.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(__counter));
    }

    /**
     * Returns the started worker threads after the time budget; each worker's Counter comes from
     * its own internalRun.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result>> internalRun() {

        // Total element count; each worker walks it in slices of config.strideSize, so with
        // strideSize 10 and strideCount 3 there are 30 objects in three slices.
        int strideSize = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[strideSize];
        org.openjdk.evbelix.infra.results.ZII_Result[] rs = new org.openjdk.evbelix.infra.results.ZII_Result[strideSize];

        for (int c = 0; c < strideSize; c++) {
            StringTest s = new StringTest();
            org.openjdk.evbelix.infra.results.ZII_Result r = new org.openjdk.evbelix.infra.results.ZII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is built with stopping false, so at least one full pass runs before any
        // worker can stop.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures on this thread are swallowed; the workers bind separately to their own
        // map entries.
        if (config.localAffinity) {
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (java.lang.Exception e) {}
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and stopping is raised at once; the
        // workers still finish the pass they are in.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers see this only through the next WorkerSync built after it, whose stopping flag
        // copies control.stopping at creation.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this thread's half of the results without resetting them, for the last pass.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter, StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, StringTest s, int strideSize, int threadNum) {
        // Thread 0 takes [0, n/2) and thread 1 takes [n/2, n); both bounds use the same
        // expression, so the halves meet exactly. With n = 5: thread 0 gets 0 to 1, thread 1 gets
        // 2 to 4.
        int before = (threadNum) * strideSize / 2;
        int after = (threadNum + 1) * strideSize / 2;
        for (int c = before; c < after; c++) {
            org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
            StringTest s1 = ss[c];
                               __counter.record(r, 1);
        }
    }

    /**
     * Records this thread's half and then resets objects and results for the next pass, using the
     * same split as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter, StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, StringTest s, int strideSize, int threadNum) {
        int before = (threadNum) * strideSize / 2;
        int after = (threadNum + 1) * strideSize / 2;

        for (int c = before; c < after; c++) {
            org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
            StringTest s1 = ss[c];
            // Each object's copy field is cleared so the next pass starts with it null.
            s1.copy = null;
            
                       __counter.record(r, 1);
            // Reset happens after record, so the counter sees the pass's values before they are
            // cleared.
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner, not static, because it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result> {
        StringTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        StringTest test;
        public EvbelixThread_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<org.openjdk.evbelix.infra.results.ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<org.openjdk.evbelix.infra.results.ZII_Result> evbelix_iteration_actor1() {
            // Recomputed here with the same formula as internalRun, so the worker covers exactly
            // the arrays it was given.
            int strideSize = config.strideSize * config.strideCount;
            int subStrides = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so both checkpoints and the stopping test use one sync
                // object, even if the other worker replaces the field mid-pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Slices are [0,10), [10,20), [20,30) in the 30-element example; the bound never
                // overshoots because the total is a multiple of the slice size.
                for (int striding = 0; striding < strideSize; striding += subStrides) {
                    final int subStride1 = striding;
                    final int subStride2 = striding + subStrides;
                    evbelix_stride_actor1(subStride1, subStride2);
                    // Grows by two per slice, matching the two workers, so the checkpoints in the
                    // example are 2, 4 and 6, and both workers use the same sequence.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stopping is decided per sync, so both workers that ran this pass on the same
                // sync take the same branch.
                if (sync.stopping) {
                    StringTest_evbelix.evbelix_ni_consume_final(__counter, ss, rs, null, strideSize, 0);
                    break;
                }
                // Reinit runs before the sync update so this thread's half is reset before another
                // pass can start.
                StringTest_evbelix.evbelix_consume_reinit(__counter, ss, rs, null, strideSize, 0);
                // Only the worker for which tryStartUpdate succeeds installs a new sync;
                // postUpdate is called by both.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return __counter;
        }

        private void evbelix_stride_actor1(int subStride1, int subStride2) {
            final StringTest[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            for (int c = subStride1; c < subStride2; c++) {
                ss[c].actor1();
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
     * Mirror of the actor1 worker with thread number 1 and affinity map entry 1; the two must
     * agree on slice size and checkpoint steps.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result> {
        StringTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        StringTest test;
        public EvbelixThread_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<org.openjdk.evbelix.infra.results.ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.ZII_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize * config.strideCount;
            int subStrides = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> __counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int striding = 0; striding < strideSize; striding += subStrides) {
                    final int subStride1 = striding;
                    final int subStride2 = striding + subStrides;
                    evbelix_stride_actor2(subStride1, subStride2);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    StringTest_evbelix.evbelix_ni_consume_final(__counter, ss, rs, null, strideSize, 1);
                    break;
                }
                StringTest_evbelix.evbelix_consume_reinit(__counter, ss, rs, null, strideSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return __counter;
        }

        /**
         * Walks the same slice as actor1, passing result c to object c.
         */
        private void evbelix_stride_actor2(int subStride1, int subStride2) {
            final StringTest[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            for (int c = subStride1; c < subStride2; c++) {
                StringTest s = ss[c];
                org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];

                int evbelix_trap;
                evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
