/*
 * Drives a four-thread concurrency test over L1_S2_S2__S1__S1__S2_Test states and records
 * III_Result outcomes in Counter instances. sanityCheck first runs each of the four actor methods
 * once on one shared state. It then runs a batch through TestResourceEstimator, which is handed to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount states and results that
 * four CounterThread workers share; each worker calls its actor on every state, stride by stride,
 * and meets the others at checkpoints of the volatile workerSync. After each round, every worker
 * calls arbiter and records the results for its own quarter of the arrays, and rounds repeat until
 * a WorkerSync with its stopping flag set is seen.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * config and control are not declared in this class, so they are reached through Runner; the
 * constructor hands config to Runner before anything else uses it.
 */
public final class L1_S2_S2__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Shared round coordinator. internalRun creates the first one with stopping false and 4
     * parties. At the end of each round, the worker that wins tryStartUpdate replaces it; because
     * the field is volatile, every worker reads the newest instance when it starts its next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2_S2__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on a single state; of the four actors, only actor1 is given the shared
     * result r. evbelix_sanityCheck_API passes null for t, and internalRun uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Same shape as the actor1 check thread, but actor2 is called without a result, so r here is
     * only stored and cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Same shape again for actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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
     * Same shape again for actor4, the last of the four check threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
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
     * All four threads share one state s and one result r, so the actors interact on the same
     * objects once, as in a real round. Threads are joined in start order, and the first stored
     * throwable is rethrown at once; in that case the later threads are not joined or purged, and
     * arbiter never runs.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt) throws Throwable {
        L1_S2_S2__S1__S1__S2_Test s = new L1_S2_S2__S1__S1__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        t4.join();
                if (t4.throwable() != null) {
                    throw t4.throwable();
                }
        t4.purge();
        // arbiter runs only after all four joins have returned, so it sees what every actor left
        // behind; the single filled result is then counted once.
        s.arbiter(r);
        cnt.record(r, 1L);
    }

    /**
     * Calls actor1 on the first cnt states in order and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop. TestResourceEstimator
     * adds that difference to res[0]. ss and rs must hold at least cnt entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long time = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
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
     * Like the actor1 resource thread, but actor2 is called without a result, so rs is stored and
     * never passed to the actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long time = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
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
     * Same pattern for actor3: the loop runs over ss alone, and rs is only stored and purged.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long time = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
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
     * Same pattern for actor4, the fourth thread started by runWith.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int cnt;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }

        @Override
        public long internalRun() {
            long time = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try a batch of a given size. runWith builds cnt fresh states
     * and results, runs all four actors over them on separate threads, then arbitrates every
     * result and records it into the Counter given at construction.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Receives every arbitrated result. Inside runWith it must be reached as this.cnt, because
         * the int parameter cnt shadows it.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int cnt, long[] res) {
            long nanosStart = System.nanoTime();
            long time = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[cnt];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[cnt];
            // Each index c gets its own state and result, so the four threads share an object only
            // at equal indices. With cnt 3, ss[0..2] and rs[0..2] are filled; with cnt 0 the
            // arrays are empty and the threads do no work.
            for (int c = 0; c < cnt; c++) {
                L1_S2_S2__S1__S1__S2_Test s = new L1_S2_S2__S1__S1__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, cnt);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join sits in its own try, so an interrupted join skips only that thread's
            // result and purge, and the remaining threads are still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                /* Interruption is ignored. */
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                /* Interruption is ignored. */
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                /* Interruption is ignored. */
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                /* Interruption is ignored. */
            }
            // Arbitration starts only after every join has returned or been interrupted, and
            // recording is a separate pass that follows all the arbiter calls.
            for (int c = 0; c < cnt; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < cnt; c++) {
                this.cnt.record(rs[c], 1L);
            }
            long nanosEnd = System.nanoTime();
            long timeEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // res[0] gets both the per-thread differences and this whole-method difference, which
            // spans the array setup, the threads and the recording. Example: thread differences of
            // 100, 0, 0 and 0 plus a whole-run difference of 900 add 1000 to res[0].
            res[0] += timeEnd - time;
            res[1] += nanosEnd - nanosStart;
        }
    }

    /**
     * Hands config.adjustStrideCount an estimator bound to the same Counter, so any batches it
     * runs are also recorded into cnt.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt) throws Throwable {
        TestResourceEstimator iterEstimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(iterEstimator);
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // One state and one result per index, shared by all four workers. Example: strideSize 5
        // and strideCount 4 give 20 of each.
        final int totalStride = config.strideSize * config.strideCount;
        final L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[totalStride];
final org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalStride];
for (int i = 0; i < totalStride; i++) {
    ss[i] = new L1_S2_S2__S1__S1__S2_Test();
    rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
}
// Passed to every worker as its test field; here it is null.
final L1_S2_S2__S1__S1__S2_Test emptyState = null;

        // Installed before any worker starts, so the first round reads a ready instance whose 4
        // parties match the four workers added below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Every replacement WorkerSync copies this flag, so
        // leaving it true would end the run after the first round.
        control.stopping = false;
        // A failure to bind the calling thread's affinity is swallowed, and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // no-op
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads
            = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, emptyState));
threads.add(new EvbelixThread_actor2(ss, rs, emptyState));
threads.add(new EvbelixThread_actor3(ss, rs, emptyState));
threads.add(new EvbelixThread_actor4(ss, rs, emptyState));


        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }

        // With time 0 or below there is no sleep and stopping is raised at once. Workers still
        // leave only after a full round under a WorkerSync built after the flag was raised.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interruption is ignored.
            }
        }

        // Workers never read control.stopping directly. The flag reaches them only through the
        // next WorkerSync a worker installs, so they stop one round later.
        control.stopping = true;

        return threads;
    }

/**
 * Arbitrates and records one quarter of the indices without resetting them; workers call it only
 * for the last round, after which the arrays are not reused. idx 0 to 3 selects the quarter.
 * Example: totalStride 10 gives ranges 0..1, 2..4, 5..6 and 7..9 for idx 0, 1, 2 and 3, so integer
 * division still covers every index exactly once.
 */
public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt, L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test emptyState, int totalStride, int idx) {
    int lo = totalStride * idx / 4;
    int hi = totalStride * (idx + 1) / 4;
    for (int c = lo; c < hi; c++) {
        org.openjdk.evbelix.infra.results.III_Result r = rs[c];
        ss[c] .arbiter(r);
        cnt.record(r, 1L);
    }
}

/**
 * Consumes the same quarter as evbelix_ni_consume_final. In addition, it zeroes the state fields
 * x1 and x2 after arbitration and zeroes r1, r2 and r3 after recording, so the next round's actors
 * start from zeroed state and result.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt, L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test emptyState, int totalStride, int idx) {
    int lo = totalStride * idx / 4;
    int hi = totalStride * (idx + 1) / 4;
    for (int c = lo; c < hi; c++) {
        org.openjdk.evbelix.infra.results.III_Result r = rs[c];
        L1_S2_S2__S1__S1__S2_Test s = ss[c];
        s.arbiter(r);
            // The reset comes after arbiter, so arbiter sees the values the actors left in this
            // round.
            s.x1 = 0;
    s.x2 = 0;
    
        cnt.record(r, 1L);
            // Zeroed only after cnt.record has taken r, so the count reflects this round's values.
            r.r1 = 0;
    r.r2 = 0;
    r.r3 = 0;
    
    }
}


    /**
     * Non-static inner class, so it can read the enclosing runner's config, control and volatile
     * workerSync. It calls actor1 with rs[c] on every index and consumes quarter 0 of the arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        /**
         * States for all stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test[] ss;

        /**
         * Results for all stride iterations.
         */
        org.openjdk.evbelix.infra.results.III_Result[] rs;

        /**
         * The empty state for new stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

            /**
             * Each pass of the do loop is one round: run every stride, meeting the other workers
             * at each checkpoint, then consume quarter 0 and either stop or reset that quarter for
             * reuse. The returned Counter holds only this thread's quarter of the results.
             */
            private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
        int totalStride = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

        if (config.localAffinity) {
            // Binds this worker to entry 0 of localAffinityMap; the other workers use entries 1, 2
            // and 3.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }

        do {
            // Read once per round, so the checkpoints and the stopping test all use one instance
            // even if another worker installs a replacement meanwhile.
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
            int checkpoint = 0;

// Runs strideCount strides of strideSize indices each. Example: strideSize 5 and strideCount 3 run
// ranges 0..4, 5..9 and 10..14 and pass checkpoints 4, 8 and 12; the step of 4 equals the party
// count given to WorkerSync.
for (int c = 0; c < totalStride; c += stride) {
    evbelix_stride_actor1(c, c + stride);
    checkpoint += 4;
    s.awaitCheckpoint(checkpoint);
}


            // The stopping flag was fixed when this round's WorkerSync was built, so all four
            // workers see the same value and take the same branch.
            if (s.stopping) {
                evbelix_ni_consume_final(cnt, ss, rs, null, totalStride, 0);
                break;
            }

            // Only this worker's quarter is consumed and reset here; each of the other three
            // quarters is handled by its own worker.
            evbelix_consume_reinit(cnt, ss, rs, null, totalStride, 0);

            // The thread that wins the update installs a fresh workerSync carrying the current stopping status.
            if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Issue the post-update handoff.
            s.postUpdate();
        } while (true);

        return cnt;
    }

        /**
         * Calls actor1 on every index in [src, dst) and passes that index's result; at the same
         * indices, the other workers call their own actors on the same states.
         */
        private void evbelix_stride_actor1(int src, int dst) {
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = src; c < dst; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
org.openjdk.evbelix.infra.results.III_Result r = rs[c];

                // Touch the result before running the actor.
                int evbelix_trap = r.evbelix_trap;
s.actor1(r);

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
     * Same round structure as EvbelixThread_actor1, but it calls actor2 without a result, binds to
     * affinity entry 1 and consumes quarter 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        /**
         * States for all stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test[] ss;

        /**
         * Results for all stride iterations.
         */
        org.openjdk.evbelix.infra.results.III_Result[] rs;

        /**
         * The empty state for new stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

            private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
        int totalStride = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }

        do {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
            int checkpoint = 0;

for (int c = 0; c < totalStride; c += stride) {
    evbelix_stride_actor2(c, c + stride);
    checkpoint += 4;
    s.awaitCheckpoint(checkpoint);
}


            // Quarter 1 runs from totalStride/4 up to, but not including, totalStride*2/4.
            if (s.stopping) {
                evbelix_ni_consume_final(cnt, ss, rs, null, totalStride, 1);
                break;
            }

            evbelix_consume_reinit(cnt, ss, rs, null, totalStride, 1);

            // The thread that wins the update installs a fresh workerSync carrying the current stopping status.
            if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Issue the post-update handoff.
            s.postUpdate();
        } while (true);

        return cnt;
    }

        /**
         * Only the states are read here; rs is copied to a local but never indexed in this loop.
         */
        private void evbelix_stride_actor2(int src, int dst) {
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = src; c < dst; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];

                s.actor2();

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
     * Same round structure again for actor3, with affinity entry 2 and quarter 2 of the arrays.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        /**
         * States for all stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test[] ss;

        /**
         * Results for all stride iterations.
         */
        org.openjdk.evbelix.infra.results.III_Result[] rs;

        /**
         * The empty state for new stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

            private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
        int totalStride = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }

        do {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
            int checkpoint = 0;

for (int c = 0; c < totalStride; c += stride) {
    evbelix_stride_actor3(c, c + stride);
    checkpoint += 4;
    s.awaitCheckpoint(checkpoint);
}


            // Quarter 2 runs from totalStride*2/4 up to, but not including, totalStride*3/4.
            if (s.stopping) {
                evbelix_ni_consume_final(cnt, ss, rs, null, totalStride, 2);
                break;
            }

            evbelix_consume_reinit(cnt, ss, rs, null, totalStride, 2);

            // The thread that wins the update installs a fresh workerSync carrying the current stopping status.
            if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Issue the post-update handoff.
            s.postUpdate();
        } while (true);

        return cnt;
    }

        private void evbelix_stride_actor3(int src, int dst) {
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = src; c < dst; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];

                s.actor3();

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
     * Same round structure again for actor4, with affinity entry 3 and the last quarter of the
     * arrays.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        /**
         * States for all stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test[] ss;

        /**
         * Results for all stride iterations.
         */
        org.openjdk.evbelix.infra.results.III_Result[] rs;

        /**
         * The empty state for new stride iterations.
         */
        L1_S2_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

            private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
        int totalStride = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
        }

        do {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
            int checkpoint = 0;

for (int c = 0; c < totalStride; c += stride) {
    evbelix_stride_actor4(c, c + stride);
    checkpoint += 4;
    s.awaitCheckpoint(checkpoint);
}


            // Quarter 3 runs from totalStride*3/4 up to totalStride itself, so any remainder from
            // the integer division falls into this worker's share.
            if (s.stopping) {
                evbelix_ni_consume_final(cnt, ss, rs, null, totalStride, 3);
                break;
            }

            evbelix_consume_reinit(cnt, ss, rs, null, totalStride, 3);

            // The thread that wins the update installs a fresh workerSync carrying the current stopping status.
            if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Issue the post-update handoff.
            s.postUpdate();
        } while (true);

        return cnt;
    }

        /**
         * Like the other result-free strides, this calls actor4 on each state in [src, dst)
         * without touching rs.
         */
        private void evbelix_stride_actor4(int src, int dst) {
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = src; c < dst; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];

                s.actor4();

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
