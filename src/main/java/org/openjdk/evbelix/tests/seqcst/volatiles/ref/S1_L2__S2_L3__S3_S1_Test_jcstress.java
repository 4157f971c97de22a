/*
 * Runs a three-actor concurrency test over S1_L2__S2_L3__S3_S1_Test instances and tallies their
 * LLLLL_Result outcomes. sanityCheck first runs each actor once on a single instance so that
 * exceptions surface. It then passes a TestResourceEstimator to config.adjustStrideCount.
 * internalRun allocates strideSize × strideCount instance/result pairs, starts three CounterThread
 * workers, sleeps for config.time milliseconds and then raises control.stopping. Each worker calls
 * its actor on every pair, stride by stride, meeting the other workers at WorkerSync checkpoints,
 * and afterwards arbitrates and records its own third of the pairs. The volatile workerSync field
 * is replaced between rounds, and the new object carries the stop flag into the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLLLL_Result;

public final class S1_L2__S2_L3__S3_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLLLL_Result> {

    /**
     * Shared by all three workers, which each read it once per round. Between rounds one worker
     * replaces it with a WorkerSync built from control.stopping, and that is the only way the stop
     * request reaches the worker loops.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_L2__S2_L3__S3_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt) throws java.lang.Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared instance and result. The actor2 and actor3 check threads
     * below follow the same pattern.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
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
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // actor3 takes no result argument, so r is held here only to be cleared by purge.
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
     * All three threads run at the same time against one fresh instance and one result. The joins
     * go in actor order, and the first non-null throwable is rethrown at once, which leaves any
     * later threads unjoined. Only when all three have finished does the arbiter fill in the rest
     * of the result, which is then recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        // The arbiter has to see the writes of every actor, so it runs only after all three joins
        // have completed.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first len pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop. The actor2 and actor3
     * variants below work the same way.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, len);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            for (int i = 0; i < len; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, len);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            for (int i = 0; i < len; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int len;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.len = len;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, len);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, int len) {
            for (int i = 0; i < len; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount. For a given stride it runs one full pass of the test,
     * measures the allocation and time of that pass, and records every outcome into the counter
     * that was given to sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int stride, long[] arr) {
            long time1 = System.nanoTime();
            long mem1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[stride];
            LLLLL_Result[] rs = new LLLLL_Result[stride];
            for (int i = 0; i < stride; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join is swallowed. That thread's bytes are not added, it is not
            // purged, and the method moves on to the next join.
            try {
                t1.join();
                arr[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                t2.join();
                arr[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                t3.join();
                arr[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            // The arbiter runs only after every join, and then each result is recorded once. Both
            // loops fall inside the timed span, so arr[1] includes them.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                cnt.record(rs[i], 1);
            }
            long time2 = System.nanoTime();
            long mem2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            arr[0] += mem2 - mem1;
            arr[1] += time2 - time1;
        }
    }

    /**
     * The resource check consists only of the stride adjustment; its outcomes reach cnt through
     * TestResourceEstimator.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt) throws java.lang.Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test_jcstress.TestResourceEstimator(cnt));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 pairs, which each worker walks as
        // the strides [0,4), [4,8) and [8,12).
        int totalLen = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] this_ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[totalLen];
        LLLLL_Result[] this_rs = new LLLLL_Result[totalLen];
        for (int c = 0; c < totalLen; c++) {
            this_ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test();
            this_rs[c] = new LLLLL_Result();
        }
        // Must be created before any worker starts, because each worker reads workerSync at the
        // top of its first round. Its stop flag starts as false, and the count of 3 matches the
        // three workers.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind affinity is ignored, and the run simply continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>>(3);
        list.add(new EvbelixThread_actor1(this_ss, this_rs, null));
        list.add(new EvbelixThread_actor2(this_ss, this_rs, null));
        list.add(new EvbelixThread_actor3(this_ss, this_rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread evbelixThread : list) {
            evbelixThread.start();
        }
        // The first WorkerSync was built with stopping set to false, so even when config.time is
        // zero or less and there is no sleep, every worker still finishes one reinit round before
        // any round can end the loop.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        // Workers see this flag only once a later WorkerSync has been built from control.stopping.
        // They keep running until a round that started with such a sync comes to an end.
        control.stopping = true;
        return list;
    }


    /**
     * Final pass for worker tid: it arbitrates and records its third of the pairs without
     * resetting them. The bounds tid*totalLen/3 and (tid+1)*totalLen/3 make the three chunks meet
     * exactly. With totalLen 10 they are [0,3), [3,6) and [6,10), so every index is consumed
     * exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s, int totalLen, int tid) {
        int chunkStart = tid * totalLen / 3;
        int chunkStop = (tid + 1) * totalLen / 3;
        for (int c = chunkStart; c < chunkStop; c++) {
            S1_L2__S2_L3__S3_S1_Test s1 = ss[c];
            LLLLL_Result r = rs[c];
            s1.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same chunking as the final pass. After each arbiter call and record, it resets the
     * instance fields x1..x3 and the result fields r1..r5 to null, so the next round starts from
     * that state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s, int totalLen, int tid) {
        int chunkStart = tid * totalLen / 3;
        int chunkStop = (tid + 1) * totalLen / 3;
        for (int c = chunkStart; c < chunkStop; c++) {
            LLLLL_Result r = rs[c];
            S1_L2__S2_L3__S3_S1_Test s1 = ss[c];
            // The arbiter must read x1..x3 before they are cleared, and the record call comes
            // before r1..r5 are cleared.
            s1.arbiter(r);
            s1.x1 = null;
            s1.x2 = null;
            s1.x3 = null;
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Declared as an inner, non-static class so that it can read the enclosing runner's config,
     * control and workerSync. Its internalRun returns this worker's own Counter, which holds the
     * outcomes of its third of the pairs.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s ) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all totalLen pairs, not just this worker's chunk, calling actor1 on
         * every index and waiting at a checkpoint after each stride. When the round ends, the
         * worker returns if the round's sync says stopping. Otherwise it arbitrates and resets
         * chunk 0 and takes part in replacing workerSync.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalLen = config.strideSize * config.strideCount;
            int stripeLen = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<LLLLL_Result>();
            if (config.localAffinity) {
                // Pins this worker to slot 0 of the affinity map; the actor2 and actor3 workers
                // use slots 1 and 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so that every checkpoint in the round, the stop test and
                // the update steps all use the same object, even after another worker has
                // published a new one.
                org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                // Iteration inner loop
                int localProgress = 0;
                for (int stride = 0; stride < totalLen; stride += stripeLen) {
                    evbelix_stride_actor1(stride, stride + stripeLen);
                    // Every worker adds 3 per stride, so after stride k each one passes the same
                    // value 3·(k+1) to awaitCheckpoint. With three strides the values are 3, 6 and
                    // 9.
                    localProgress += 3;
                    lastSync.awaitCheckpoint(localProgress);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalLen, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalLen, 0);
                // Only a worker that gets true from tryStartUpdate builds the next sync. Every
                // worker then calls postUpdate on the old sync before it starts the next round.
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }


        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2__S2_L3__S3_S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int val = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s ) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop, but uses affinity slot 1 and consumes chunk 1.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalLen = config.strideSize * config.strideCount;
            int stripeLen = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<LLLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                // Iteration inner loop
                int localProgress = 0;
                for (int stride = 0; stride < totalLen; stride += stripeLen) {
                    evbelix_stride_actor2(stride, stride + stripeLen);
                    localProgress += 3;
                    lastSync.awaitCheckpoint(localProgress);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalLen, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalLen, 1);
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }


        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2__S2_L3__S3_S1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int val = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test s ) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Mirrors actor1's loop, but uses affinity slot 2 and consumes chunk 2.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalLen = config.strideSize * config.strideCount;
            int stripeLen = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> cnt = new org.openjdk.evbelix.util.Counter<LLLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync lastSync = workerSync;
                // Iteration inner loop
                int localProgress = 0;
                for (int stride = 0; stride < totalLen; stride += stripeLen) {
                    evbelix_stride_actor3(stride, stride + stripeLen);
                    localProgress += 3;
                    lastSync.awaitCheckpoint(localProgress);
                }
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalLen, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalLen, 2);
                if (lastSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }


        /**
         * actor3 takes no result argument, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_L3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2__S2_L3__S3_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
