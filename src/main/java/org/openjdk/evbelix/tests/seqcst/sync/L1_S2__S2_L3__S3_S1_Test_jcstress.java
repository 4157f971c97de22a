/*
 * Drives a three-actor concurrency test over L1_S2__S2_L3__S3_S1_Test objects and tallies the
 * IIIII_Result each object ends with. sanityCheck first runs every actor once on one shared
 * object. It then times a batch through TestResourceEstimator so the config can adjust its stride
 * count. internalRun allocates strideSize*strideCount objects and starts three CounterThreads;
 * each calls one actor across every object, stride by stride, meeting at WorkerSync checkpoints
 * after each stride. After a full pass each thread arbitrates and records its third of the slots,
 * resets them, and loops until the pass's sync object reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * Runner parameterized on IIIII_Result, the five-int result type whose r1..r5 fields are zeroed
 * between passes by evbelix_consume_reinit.
 */
public final class L1_S2__S2_L3__S3_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
    public L1_S2__S2_L3__S3_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Single-shot thread for the API check: s is the shared test object and r the shared result. t
     * is always passed null by evbelix_sanityCheck_API and is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            // Dropping the references after the thread is joined lets the test object and result
            // be collected independently of the thread object.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S2_L3__S3_S1_Test t;
        L1_S2__S2_L3__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S2_L3__S3_S1_Test t, L1_S2__S2_L3__S3_S1_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // actor3 takes no result argument, unlike actor1 and actor2, so r is held here only to
            // be cleared by purge.
            s.actor3();
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * All three actors share one object n1 and one result r1, so the arbiter and the single
     * counter record see every write of this one run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        L1_S2__S2_L3__S3_S1_Test n1 = new L1_S2__S2_L3__S3_S1_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r1 = new org.openjdk.evbelix.infra.results.IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread n2 = new EvbelixThread_APICheck_actor1(null, n1, r1);
        org.openjdk.evbelix.infra.runners.VoidThread n3 = new EvbelixThread_APICheck_actor2(null, n1, r1);
        org.openjdk.evbelix.infra.runners.VoidThread n4 = new EvbelixThread_APICheck_actor3(null, n1, r1);
        n2.start();
        n3.start();
        n4.start();
        // Joins in start order and rethrows the first failure found; once one throws, the later
        // threads' throwables are not examined and they are not purged.
        n2.join();
        if (n2.throwable() != null) {
            throw n2.throwable();
        }
        n2.purge();
        n3.join();
        if (n3.throwable() != null) {
            throw n3.throwable();
        }
        n3.purge();
        n4.join();
        if (n4.throwable() != null) {
            throw n4.throwable();
        }
        n4.purge();
        // The arbiter runs only after all three joins, so it reads the state every actor left
        // behind.
        n1.arbiter(r1);
        counter.record(r1, 1);
    }
    /**
     * Runs actor1 over the first l slots and returns the bytes this thread allocated while doing
     * so, as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int l;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }
        @Override
        public long internalRun() {
            // The reading is taken just before the loop, so setup outside it is not counted; e.g.
            // readings 1000 and 1400 make internalRun return 400.
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, l);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }
        private void evbelix_check_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            // Both arrays must hold at least l entries; c runs over 0..l-1, and slot c's object is
            // always paired with slot c's result.
            for (int c = 0; c < l; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int l;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }
        @Override
        public long internalRun() {
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, l);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }
        private void evbelix_check_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            for (int c = 0; c < l; c++) {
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
     * Same measuring loop, but calls actor3, which takes no result, so rs is not read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int l;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }
        @Override
        public long internalRun() {
            long base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, l);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - base;
        }
        private void evbelix_check_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int l) {
            for (int c = 0; c < l; c++) {
                ss[c].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Used by config.adjustStrideCount to try a batch of l slots: runWith adds allocated bytes
     * into r[0] and elapsed nanoseconds into r[1]. It uses += so repeated calls with the same
     * array accumulate.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int l, long[] r) {
            long stopTimestamp;
            // Timing and allocation both start before the arrays are built, so setup cost is
            // included in the measurement.
            long startTimestamp = System.nanoTime();
            long startTLAB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_S2__S2_L3__S3_S1_Test[] ss = new L1_S2__S2_L3__S3_S1_Test[l];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[l];
            // Each slot gets a fresh test object and result, so no slot shares state with another
            // and every outcome is independent.
            for (int c = 0; c < l; c++) {
                L1_S2__S2_L3__S3_S1_Test s = new L1_S2__S2_L3__S3_S1_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result r2 = new org.openjdk.evbelix.infra.results.IIIII_Result();
                rs[c] = r2;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread n2 = new EvbelixThread_ResourceCheck_actor1(ss, rs, l);
            org.openjdk.evbelix.infra.runners.LongThread n3 = new EvbelixThread_ResourceCheck_actor2(ss, rs, l);
            org.openjdk.evbelix.infra.runners.LongThread n4 = new EvbelixThread_ResourceCheck_actor3(ss, rs, l);
            n2.start();
            n3.start();
            n4.start();
            // An interrupt during join is swallowed; that thread's allocation is then not added to
            // r[0] and it is not purged, but the method carries on.
            try {
                n2.join();
                r[0] += n2.result();
                n2.purge();
            } catch (InterruptedException e) {
            }
            try {
                n3.join();
                r[0] += n3.result();
                n3.purge();
            } catch (InterruptedException e) {
            }
            try {
                n4.join();
                r[0] += n4.result();
                n4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all joins have returned. Every outcome is then recorded into
            // the shared counter, so the resource check also contributes results.
            for (int c = 0; c < l; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < l; c++) {
                counter.record(rs[c], 1);
            }
            stopTimestamp = System.nanoTime();
            long stopTLAB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // r[0] holds the workers' own allocations plus this thread's, which covers the arrays,
            // objects, arbiter calls and counter updates. r[1] holds the wall time of the whole
            // batch.
            r[0] += stopTLAB - startTLAB;
            r[1] += stopTimestamp - startTimestamp;
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Barrier for the current pass. It is volatile because every worker reads it at the top of
     * each pass, and whichever worker wins tryStartUpdate replaces it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 slots, each with its own object
        // and result; every worker walks all 400.
        int iterSize = config.strideSize * config.strideCount;
        L1_S2__S2_L3__S3_S1_Test[] ss = new L1_S2__S2_L3__S3_S1_Test[iterSize];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[iterSize];
        for (int c = 0; c < iterSize; c++) {
            L1_S2__S2_L3__S3_S1_Test s = new L1_S2__S2_L3__S3_S1_Test();
            org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Built for three parties, one per actor thread; the first pass never starts in the
        // stopping state.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        // Reset so that the WorkerSync objects built at the end of each pass carry a false
        // stopping flag until the sleep below ends.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> threads = new java.util.ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> e : threads) {
            e.start();
        }
        // The main thread only sleeps for config.time ms and then raises stopping; with a time of
        // 0 or less it raises it at once. Workers see the flag only through the next WorkerSync
        // built at the end of a pass. The threads are returned still running for the caller to
        // join.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Final-pass consumer: arbitrates and records this thread's slice without resetting it. With
     * iterSize 10, index 0, 1 and 2 get [0,3), [3,6) and [6,10), so the three slices together
     * cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> c, L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_S2__S2_L3__S3_S1_Test t, int iterSize, int index) {
        int startIndex = (iterSize * index) / 3;
        int endIndex   = (iterSize * (index + 1)) / 3;
        for (int c0 = startIndex; c0 < endIndex; c0++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c0];
            ss[c0].arbiter(r);
            c.record(r, 1);
        }
    }
    /**
     * Same slicing as the final consumer, but it also zeroes the object's x1..x3 and the result's
     * r1..r5 so the next pass starts every slot from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> c, L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_S2__S2_L3__S3_S1_Test t, int iterSize, int index) {
        int startIndex = (iterSize * index) / 3;
        int endIndex   = (iterSize * (index + 1)) / 3;
        for (int c0 = startIndex; c0 < endIndex; c0++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c0];
            L1_S2__S2_L3__S3_S1_Test s = ss[c0];
            s.arbiter(r);
            // The state is reset only after the arbiter has read it; resetting first would hand
            // the arbiter zeros.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            c.record(r, 1);
            // The result is zeroed only after record, so the counter is handed the values the
            // arbiter left.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * Worker for actor1, bound to affinity slot 0 and owning slice 0 when consuming. It is an
     * inner class so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test t;
        public EvbelixThread_actor1(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_S2__S2_L3__S3_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
            int iterSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int checkAvailable, checkPassed;
            org.openjdk.evbelix.infra.runners.WorkerSync localWorkerSync;
            for (;;) {
                // Snapshot taken once per pass, so all strides of the pass use the same sync even
                // if another thread replaces workerSync meanwhile.
                localWorkerSync = workerSync;
                checkAvailable = 3;
                checkPassed = 0;
                for (int i = 0; i < iterSize; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The checkpoint target grows by 3 per stride, e.g. 3, 6 and 9 over three
                    // strides, matching the three parties the sync was built with.
                    checkPassed += checkAvailable;
                    localWorkerSync.awaitCheckpoint(checkPassed);
                }
                // The stop decision is read from this pass's own sync, so the three threads decide
                // the same way for a pass.
                if (localWorkerSync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, iterSize, 0);
                    break;
                }
                evbelix_consume_reinit(c, ss, rs, null, iterSize, 0);
                // Only the thread that wins tryStartUpdate builds the next sync, carrying the
                // current control.stopping into it; every thread then calls postUpdate.
                if (localWorkerSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                localWorkerSync.postUpdate();
            }
            return c;
        }
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S2_L3__S3_S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                int val = r.evbelix_trap;
                s.actor1(r);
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
     * Same pass loop as EvbelixThread_actor1, using affinity slot 1, actor2 and consume slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test t;
        public EvbelixThread_actor2(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_S2__S2_L3__S3_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
            int iterSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int checkAvailable, checkPassed;
            org.openjdk.evbelix.infra.runners.WorkerSync localWorkerSync;
            for (;;) {
                localWorkerSync = workerSync;
                checkAvailable = 3;
                checkPassed = 0;
                for (int i = 0; i < iterSize; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkPassed += checkAvailable;
                    localWorkerSync.awaitCheckpoint(checkPassed);
                }
                if (localWorkerSync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, iterSize, 1);
                    break;
                }
                evbelix_consume_reinit(c, ss, rs, null, iterSize, 1);
                if (localWorkerSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                localWorkerSync.postUpdate();
            }
            return c;
        }
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S2_L3__S3_S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                int val = r.evbelix_trap;
                s.actor2(r);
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
     * Same pass loop as EvbelixThread_actor1, using affinity slot 2, actor3 and consume slice 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
        L1_S2__S2_L3__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        L1_S2__S2_L3__S3_S1_Test t;
        public EvbelixThread_actor3(L1_S2__S2_L3__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, L1_S2__S2_L3__S3_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
            int iterSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int checkAvailable, checkPassed;
            org.openjdk.evbelix.infra.runners.WorkerSync localWorkerSync;
            for (;;) {
                localWorkerSync = workerSync;
                checkAvailable = 3;
                checkPassed = 0;
                for (int i = 0; i < iterSize; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checkPassed += checkAvailable;
                    localWorkerSync.awaitCheckpoint(checkPassed);
                }
                if (localWorkerSync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, iterSize, 2);
                    break;
                }
                evbelix_consume_reinit(c, ss, rs, null, iterSize, 2);
                if (localWorkerSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                localWorkerSync.postUpdate();
            }
            return c;
        }
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S2_L3__S3_S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // actor3 takes no result, so rs is not read in this stride loop.
                ss[c].actor3();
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
