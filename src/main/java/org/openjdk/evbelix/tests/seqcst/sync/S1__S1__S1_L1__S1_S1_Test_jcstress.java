/*
 * Runs a four-thread concurrency test on instances of S1__S1__S1_L1__S1_S1_Test and tallies the
 * II_Result outcomes each instance's arbiter produces. A sanity pass runs each actor once on one
 * instance, then hands a batch estimator to the config. The main run fills shared ss and rs arrays
 * and starts four worker threads, one per actor. The workers walk those arrays stride by stride,
 * meeting at WorkerSync checkpoints. After each pass, each worker arbitrates, records and resets
 * its own quarter of the arrays, until a stopping flag reaches them through a freshly built
 * WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class S1__S1__S1_L1__S1_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {
    /**
     * Shared by all four workers for the current batch. Whichever worker wins tryStartUpdate
     * replaces it, and it is volatile so the other workers see the new instance when they read it
     * at the start of their next batch.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public S1__S1__S1_L1__S1_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        // The API check runs first, so an actor or arbiter that throws fails the sanity pass
        // before any batch sizing is tried.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Each API-check thread runs its actor method exactly once on the shared instance. Only actor3
     * takes the result object, and the t argument is always null where these threads are built.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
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
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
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
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor4();
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Builds one instance and one result, runs all four actors on it concurrently, then arbitrates
     * and records a single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
        II_Result r = new II_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in actor order, and the first stored throwable is rethrown at once,
        // so threads later in the order are then neither checked nor purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter reads the instance only after every actor thread has been joined, so it sees
        // all four actors' finished effects.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every instance of a batch on its own thread and returns how many bytes that
     * thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int totalActors;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.totalActors = totalActors;
        }
        @Override
        public long internalRun() {
            // Allocation is sampled before and after on the same thread, so the returned
            // difference covers only this thread's loop.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, totalActors);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            // Unlike the main workers, this loop covers all totalActors instances in one sweep
            // with no checkpoints between strides.
            for (int c = 0; c < totalActors; c++) {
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
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int totalActors;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.totalActors = totalActors;
        }
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, totalActors);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            for (int c = 0; c < totalActors; c++) {
                ss[c].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same pattern again; actor3 is the one actor that takes the result object at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int totalActors;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.totalActors = totalActors;
        }
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, totalActors);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            for (int c = 0; c < totalActors; c++) {
                // ss and rs are index-aligned, so instance c always writes into result c.
                ss[c].actor3(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same pattern, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int totalActors;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.totalActors = totalActors;
        }
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, totalActors);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int totalActors) {
            for (int c = 0; c < totalActors; c++) {
                ss[c].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one batch of a given size end to end, adds the figures into the caller's
     * accumulator, and records every outcome into the counter it was built with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int batchSize, long[] acc) {
            long t1 = System.nanoTime();
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The batch arrays are allocated after a1 is taken, so their allocation is part of the
            // caller-thread figure added at the end.
            S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[batchSize];
            II_Result[] rs = new II_Result[batchSize];
            for (int i = 0; i < batchSize; i++) {
                S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // The batch size is passed as totalActors, so each thread sweeps every instance in the
            // batch.
            org.openjdk.evbelix.infra.runners.LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            org.openjdk.evbelix.infra.runners.LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            org.openjdk.evbelix.infra.runners.LongThread t3_ = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            org.openjdk.evbelix.infra.runners.LongThread t4_ = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            t1_.start();
            t2_.start();
            t3_.start();
            t4_.start();
            // Each join has its own try, so an interrupt while waiting for one thread skips only
            // that thread's byte count and purge; the remaining threads are still joined.
            try {
                t1_.join();
                acc[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2_.join();
                acc[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3_.join();
                acc[0] += t3_.result();
                t3_.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4_.join();
                acc[0] += t4_.result();
                t4_.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after all four joins, so every actor has finished on every
            // instance.
            for (int i = 0; i < batchSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Outcomes are recorded in a separate pass after all arbiters have run, one count per
            // instance.
            for (int i = 0; i < batchSize; i++) {
                counter.record(rs[i], 1);
            }
            long t2 = System.nanoTime();
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // acc[0] ends up as the four threads' own bytes plus the caller's: if the threads
            // report 100, 200, 0 and 50 and the caller allocated 1000, acc[0] grows by 1350.
            // acc[1] spans setup, threads, arbitration and recording.
            acc[0] += a2 - a1;
            acc[1] += (t2 - t1);
        }
    }

    /**
     * Hands a fresh estimator to the config; any outcomes it produces land in the same counter the
     * sanity check was given.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter)
            throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }
    @Override
    public java.util.ArrayList<CounterThread<II_Result>> internalRun() {
        // Total instances for the run: with strideSize 5 and strideCount 4 this is 20, split into
        // 4 strides of 5.
        int stride_count = config.strideSize * config.strideCount;
        S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[stride_count];
        II_Result[] rs = new II_Result[stride_count];
        for (int c = 0; c < stride_count; c++) {
            ss[c] = new S1__S1__S1_L1__S1_S1_Test();
            rs[c] = new II_Result();
        }
        // The first WorkerSync is built with stopping false, so the first batch always takes the
        // reinit path, and at least one more batch runs before any worker sees stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding is only tried for the calling thread, and any exception is ignored, so the run
        // continues unbound if it fails.
        if (config.localAffinity) {
        try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
        }
        }
        java.util.ArrayList<CounterThread<II_Result>> threads = new java.util.ArrayList<>(4);

        // All four workers share the same ss and rs arrays; the t argument is null for each.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }
        // With time at zero or below there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
            }
        }
        // Workers do not read this flag directly; it reaches them through the next WorkerSync,
        // whose constructor is passed control.stopping.
        control.stopping = true;
        // The threads are returned still running; each ends on its own after a batch whose
        // WorkerSync reports stopping.
        return threads;
    }

    /**
     * Final consume for the last batch: arbitrates and records this worker's quarter of the arrays
     * without resetting anything.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t, int stride_count, int id) {
        // Quarter bounds use integer division so the four ranges tile the array: with stride_count
        // 10, ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int start = id * stride_count / 4;
        int end = (id + 1) * stride_count / 4;
        for (int c = start; c < end; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Consume between batches: arbitrates and records this worker's quarter, then zeroes the
     * instance and result fields so the next batch starts from the same state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t, int stride_count, int id) {
        int start = id * stride_count / 4;
        int end = (id + 1) * stride_count / 4;
        for (int c = start; c < end; c++) {
            II_Result r = rs[c];
            S1__S1__S1_L1__S1_S1_Test s = ss[c];
            s.arbiter(r);
            // The reset comes after arbiter, so the arbiter still reads this batch's x1.
            s.x1 = 0;
            // record runs before r1 and r2 are cleared, so it is given this batch's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * A main worker for actor1. It is an inner class so it can read the runner's config, control
     * and workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;
        public EvbelixThread_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops over batches. Each batch runs actor1 across every stride, then either finishes
         * with a final consume or resets its quarter and joins the handover to a new WorkerSync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; the other workers use
                // entries 1 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per batch, so every checkpoint and the stopping
                // test in this batch use the same WorkerSync even if another worker replaces the
                // field.
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync_ = workerSync;
                int checkpoint = 0;
                // Strides are walked in order. With stride_size 5 and stride_count 20, the targets
                // passed are 4, 8, 12 and 16, rising by 4 per stride to match the 4 workers given
                // to the WorkerSync.
                for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                    evbelix_stride_actor1(strideStart, strideStart + stride_size);
                    checkpoint += 4;
                    workerSync_.awaitCheckpoint(checkpoint);
                }
                // stopping is read from this batch's WorkerSync, not from control, so all workers
                // sharing it take the same branch.
                boolean isStopping = workerSync_.stopping;
                if (isStopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 0);
                    break;
                } else {
                    // Worker 0 consumes only quarter 0, so the four workers together cover every
                    // index exactly once per batch.
                    evbelix_consume_reinit(counter, ss, rs, null, stride_count, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, copying the current control.stopping into it.
                    boolean nextBatch_ = workerSync_.tryStartUpdate();
                    if (nextBatch_) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate, winner or not, before reading the field again
                    // at the top of the loop.
                    workerSync_.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on instances start up to end minus one. The array fields are copied into
         * locals for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * A main worker for actor2, following the same batch and checkpoint protocol as the actor1
     * worker.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;
        public EvbelixThread_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<II_Result> evbelix_iteration_actor2() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity map entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Same once-per-batch snapshot of the shared WorkerSync as in the other workers.
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync_ = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                    evbelix_stride_actor2(strideStart, strideStart + stride_size);
                    checkpoint += 4;
                    workerSync_.awaitCheckpoint(checkpoint);
                }
                boolean isStopping = workerSync_.stopping;
                if (isStopping) {
                    // Id 1 selects the second quarter of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 1);
                    break;
                } else {
                    // Between batches this worker resets only its own quarter, leaving the other
                    // quarters to their workers.
                    evbelix_consume_reinit(counter, ss, rs, null, stride_count, 1);
                    boolean nextBatch_ = workerSync_.tryStartUpdate();
                    if (nextBatch_) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync_.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor2 over one stride of shared instances.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * A main worker for actor3, the actor that receives each instance's result object.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;
        public EvbelixThread_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<II_Result> evbelix_iteration_actor3() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity map entry 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync_ = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                    evbelix_stride_actor3(strideStart, strideStart + stride_size);
                    checkpoint += 4;
                    workerSync_.awaitCheckpoint(checkpoint);
                }
                boolean isStopping = workerSync_.stopping;
                if (isStopping) {
                    // Id 2 selects the third quarter of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 2);
                    break;
                } else {
                    // Result fields in this quarter are zeroed here before actor3 writes to them
                    // again in the next batch.
                    evbelix_consume_reinit(counter, ss, rs, null, stride_count, 2);
                    boolean nextBatch_ = workerSync_.tryStartUpdate();
                    if (nextBatch_) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync_.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Fetches the instance and its result at the same index before calling actor3.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[c];
                II_Result r = rs[c];
                // touch the result object before the actor runs
                int evbelix_trap_ = r.evbelix_trap;
                s.actor3(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * A main worker for actor4, with the same batch loop as the others.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test t;
        public EvbelixThread_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<II_Result> evbelix_iteration_actor4() {
            int stride_count = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity map entry 3, the last of the four.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync_ = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                    evbelix_stride_actor4(strideStart, strideStart + stride_size);
                    checkpoint += 4;
                    workerSync_.awaitCheckpoint(checkpoint);
                }
                boolean isStopping = workerSync_.stopping;
                if (isStopping) {
                    // Id 3 selects the last quarter, which ends exactly at stride_count.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride_count, 3);
                    boolean nextBatch_ = workerSync_.tryStartUpdate();
                    if (nextBatch_) {
                        // Any of the four workers, this one included, may be the one that builds
                        // the next WorkerSync.
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync_.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor4 over one stride of shared instances.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
