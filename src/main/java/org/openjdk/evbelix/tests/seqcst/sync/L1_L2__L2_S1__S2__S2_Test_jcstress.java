/*
 * Runs a four-thread concurrency test over many L1_L2__L2_S1__S2__S2_Test instances and tallies
 * the IIIII_Result each one leaves in a Counter. sanityCheck first runs the four actors once,
 * together, on a single instance and calls arbiter on it. It then hands a batch estimator to the
 * config so stride counts can be adjusted from measured time and allocation. internalRun allocates
 * strideSize * strideCount instance/result slots and starts four CounterThreads that walk every
 * stride in step through a shared WorkerSync. It then sleeps for config.time and raises
 * control.stopping. After each pass every worker arbitrates and records its own quarter of the
 * slots, resetting them for another pass unless that pass's WorkerSync was built with stopping
 * set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;

/**
 * Runner over IIIII_Result; the worker classes further down are inner, not static, so they read
 * this runner's config, control and workerSync directly.
 */
public final class L1_L2__L2_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {

    
    /**
     * Each worker reads this once at the start of a pass and keeps using that object for the whole
     * pass. The one worker whose tryStartUpdate succeeds stores a fresh WorkerSync here, and
     * volatile makes that store visible to the other workers when they read the field at the top
     * of their next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    

    public L1_L2__L2_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    
    /**
     * The API check runs before the resource check, and both record into the same counter; a
     * Throwable raised by an actor in the API check propagates out of this method, so the resource
     * check is then skipped.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s, writing into the shared result r;
     * evbelix_sanityCheck_API creates one such thread per actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so this thread object no longer
         * keeps the instance and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check, except that actor3 is called with no arguments.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor3 check, calling actor4 with no arguments.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one fresh instance and result, starts all four actors before joining any so that they
     * can overlap, and joins them in the order 1 to 4. After the joins arbiter runs, and the
     * single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        // The first failure found in join order is rethrown, even if another actor failed earlier
        // in time; the threads not yet joined are left unjoined and unpurged.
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
        // arbiter runs only after all four joins, and Thread.join gives a happens-before edge, so
        // it sees every write the actors made.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * LongThread whose result is the difference between two AllocProfileSupport readings taken
     * around one actor's pass over count slots; runWith adds that result to out[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        /**
         * Calls actor1 on slots 0 to count-1, using the same indexes as the other three check
         * threads, so each slot gets one call from each actor. For example, count 3 touches slots
         * 0, 1 and 2.
         */
        private void evbelix_check_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call runs one full batch of count
     * slots and records every outcome into the sanity-check counter it was built with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        // out[0] accumulates allocated bytes, out[1] elapsed nanoseconds
        public void runWith(int count, long[] out) {
            // Time and allocation are measured around the whole batch, including building the
            // slots, the arbiter pass and recording. out[0] therefore grows by the four worker
            // results plus this span. For example, workers reporting 100, 120, 80 and 90 bytes and
            // 500 bytes between this method's own readings add 890.
            long startTime = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[count];
            IIIII_Result[] rs = new IIIII_Result[count];
            // Each slot gets its own fresh instance and result, so no state carries from one slot
            // to another.
            for (int c = 0; c < count; c++) {
                L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try, so an interrupt only skips that thread's result and
            // purge; the remaining joins still run.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            try {
                t4.join();
                out[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            // The arbiter pass over every slot finishes before any outcome is recorded.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            out[0] += (endBytes - startBytes);
            out[1] += (endTime - startTime);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; runWith is the only path by which this
     * check runs the actors and records into counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
        // One slot per stride element over all strides; for example, strideSize 10 and strideCount
        // 4 give 40 slots.
        int totalCount = config.strideSize * config.strideCount;
        L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[totalCount];
        IIIII_Result[] rs = new IIIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new L1_L2__L2_S1__S2__S2_Test();
            rs[c] = new IIIII_Result();
        }
        
        // Built with stopping false and 4 parties, and stored before any worker starts;
        // Thread.start then makes the stored value visible to each worker's first read.
        org.openjdk.evbelix.infra.runners.WorkerSync sync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        workerSync = sync;
        // Cleared before the workers start and raised after the sleep. Workers copy
        // control.stopping into each new WorkerSync, so after it is raised at least one more full
        // pass still runs before they consume their final slices and return.
        control.stopping = false;
        // The launching thread binds itself here; each worker later binds to its own entry of
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Suppress, binding is best-effort.
            }
        }
        
        // Added in actor order 1 to 4, matching the slice indexes 0 to 3 that each worker passes
        // to the consume methods.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // When time is zero or negative there is no sleep and the flag goes up at once. The first
        // WorkerSync still has stopping false, so workers run one resetting pass and then at least
        // one final pass.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore.
            }
        }
        control.stopping = true;
        // Returns while the workers may still be running; each CounterThread's own internalRun
        // returns the counter holding that worker's records.
        return threads;
    }

    /**
     * Arbitrates and records slots [sliceIndex*totalCount/4, (sliceIndex+1)*totalCount/4) without
     * resetting them, since no pass follows. Multiplying before dividing makes consecutive slices
     * meet exactly, so every slot is consumed once even when totalCount is not a multiple of 4.
     * For example, 10 slots split as [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s, int totalCount, int sliceIndex) {
        int sliceStart = sliceIndex * totalCount / 4;
        int sliceEnd = (sliceIndex + 1) * totalCount / 4;
        for (int c = sliceStart; c < sliceEnd; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, so each worker resets only its own
     * slots and none overlap another worker's.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s, int totalCount, int sliceIndex) {
        int sliceStart = sliceIndex * totalCount / 4;
        int sliceEnd = (sliceIndex + 1) * totalCount / 4;
        for (int c = sliceStart; c < sliceEnd; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L2_S1__S2__S2_Test s0 = ss[c];
            // arbiter runs before x1 and x2 are cleared, so it still sees the values this pass
            // left on the instance.
            s0.arbiter(r);
    
            s0.x1 = 0;
            s0.x2 = 0;
            // Recording happens while r still holds this pass's values; the zeroing below must
            // stay after it, or zeros would be counted.
            counter.record(r, 1);
    
            // Zero the results for reuse
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1: it runs every stride of each pass, meets the other workers after each
     * stride, and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        
        /**
         * Returns only after a pass whose WorkerSync was created with stopping set; the counter
         * holds this worker's slice over all passes.
         */
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int sliceSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIIII_Result>();

            // Binds this thread to the first entry of the affinity map before any stride runs.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement stored by another worker takes effect only
                // at the next pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncMask = 0;
                // Run all strides, meeting the other workers at a checkpoint after each one.
                for (int base = 0; base < totalCount; base += sliceSize) {
                    evbelix_stride_actor1(base, base + sliceSize);

                    // The value passed rises by 4 at each stride, so each checkpoint in a pass
                    // gets a distinct, increasing value; with strideCount 3 the values are 4, 8
                    // and 12.
                    syncMask += 4;
                    sync.awaitCheckpoint(syncMask);
                }

                // At this point, all workers have exited all strides.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalCount, 0);
                    return counter;
                } else {
                    // Not stopping: record and reset this worker's quarter so the same slots can
                    // be reused in the next pass.
                    evbelix_consume_reinit(counter, ss, rs, s, totalCount, 0);
                }

                // The replacement WorkerSync takes the current control.stopping, which decides
                // whether the next pass is the last.
                if (sync.tryStartUpdate()) {
                    // We are the chosen one for updating!
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls this on the sync it used this pass, including the one that
                // stored the replacement, before rereading workerSync at the top of the loop.
                sync.postUpdate();
            }

         }

        /**
         * Calls actor1 on slots from to to-1, each with its own result; for example, from 20 and
         * to 30 covers slots 20 to 29. The fields are first copied into locals for the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the slot arrays so that, once finished, the thread no longer keeps them
         * reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor2: it binds to affinity entry 1 and consumes slice 1, and otherwise follows
     * the same pass, checkpoint and update protocol as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int sliceSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Same pass loop as actor1, so all four workers reach the same checkpoint values in
            // the same order and finish each pass together.
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncMask = 0;
                // Run all strides, meeting the other workers at a checkpoint after each one.
                for (int base = 0; base < totalCount; base += sliceSize) {
                    evbelix_stride_actor2(base, base + sliceSize);

                    syncMask += 4;
                    sync.awaitCheckpoint(syncMask);
                }

                // At this point, all workers have exited all strides.
                if (sync.stopping) {
                    // Slice 1; for 10 slots these are slots 2, 3 and 4.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalCount, 1);
                }

                if (sync.tryStartUpdate()) {
                    // We are the chosen one for updating!
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

         }

        /**
         * Calls actor2 on slots from to to-1, each with its own result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor3: it binds to affinity entry 2 and consumes slice 2; its strides call
     * actor3, which takes no result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int sliceSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncMask = 0;
                // Run all strides, meeting the other workers at a checkpoint after each one.
                for (int base = 0; base < totalCount; base += sliceSize) {
                    evbelix_stride_actor3(base, base + sliceSize);

                    syncMask += 4;
                    sync.awaitCheckpoint(syncMask);
                }

                // At this point, all workers have exited all strides.
                if (sync.stopping) {
                    // Slice 2; for 10 slots these are slots 5 and 6.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalCount, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalCount, 2);
                }

                if (sync.tryStartUpdate()) {
                    // We are the chosen one for updating!
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

         }

        /**
         * Only the instance is touched here, since actor3 takes no arguments.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor4: it binds to affinity entry 3 and consumes slice 3, the last quarter,
     * which runs up to totalCount.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int sliceSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int syncMask = 0;
                // Run all strides, meeting the other workers at a checkpoint after each one.
                for (int base = 0; base < totalCount; base += sliceSize) {
                    evbelix_stride_actor4(base, base + sliceSize);

                    syncMask += 4;
                    sync.awaitCheckpoint(syncMask);
                }

                // At this point, all workers have exited all strides.
                if (sync.stopping) {
                    // Slice 3 ends at (3+1)*totalCount/4, which equals totalCount, so the final
                    // slot is always consumed here; for 10 slots these are slots 7, 8 and 9.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalCount, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalCount, 3);
                }

                if (sync.tryStartUpdate()) {
                    // We are the chosen one for updating!
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

         }

        /**
         * Calls actor4, which takes no arguments, on each instance in the stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears the slot arrays and the instance reference once the worker has finished.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
