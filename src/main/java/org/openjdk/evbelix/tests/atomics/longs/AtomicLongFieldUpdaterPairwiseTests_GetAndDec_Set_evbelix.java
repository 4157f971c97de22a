/*
 * Runs the actor1 and actor2 methods of AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set at the
 * same time on two threads, over many S/JJ_Result pairs, and counts each distinct JJ_Result
 * outcome in a Counter. sanityCheck first runs one pair once, then uses TestResourceEstimator so
 * the config can size the stride count from measured allocation and time. internalRun builds
 * strideSize*strideCount pairs and starts two CounterThreads that sweep them stride by stride,
 * coordinating through the shared volatile workerSync. It then sleeps for config.time milliseconds
 * and sets control.stopping. After each full sweep, each worker records and resets its own half of
 * the pairs, and one worker installs a fresh WorkerSync; a sweep whose sync is stopping ends with
 * each worker recording its half and returning its counter.
 */
package org.openjdk.evbelix.tests.atomics.longs;

@SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    // Shared by both workers and replaced once per round by whichever worker wins tryStartUpdate;
    // each worker rereads it at the top of its loop, so the stopping flag set into a new instance
    // only takes effect on the round after it is created.
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_Set_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The API run comes first and rethrows any actor failure, so a broken actor stops the
        // check before the stride sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // Runs actor1 once on the single S and JJ_Result shared with the actor2 thread; purge drops
    // the references once the thread has been joined.
    static private class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    // One concurrent run on fresh objects: actor1 is joined before actor2, and a throwable from
    // actor1 is rethrown before actor2 is joined. The single result is recorded with count 1 only
    // when neither actor threw.
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set();
        org.openjdk.evbelix.infra.runners.VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        counter.record(r, 1);
    }

    // Returns how many bytes AllocProfileSupport reports as allocated across its loop, read before
    // and after the loop; it builds its own GetAndDec_Set, separate from the actor2 thread's
    // instance.
    static private class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        /**
         * Applies actor1 to the first size entries in index order, so both arrays must hold at
         * least size elements; the actor2 thread walks the same entries at the same time.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        /**
         * size is a primitive and is left as is; only the array references are released.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    // Mirror of the actor1 resource thread that calls actor2 on the same shared arrays.
    static private class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    // runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1], so repeated
    // calls accumulate totals for the caller to compare across sizes.
    static private class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // The time and allocation readings bracket the whole run, including array setup,
            // thread start, joins and recording.
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set();
            // Every slot gets its own fresh S and JJ_Result; both threads index the same arrays,
            // so slot c is where actor1 and actor2 meet.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; execution carries on to the other thread.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {}
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {}
            // Recording happens only after both joins, so each call adds exactly size records to
            // the counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] thus gets both threads' own counts plus the difference read on this thread
            // around the whole call.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check, so its outcomes are
        // counted too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set();
        // Example: strideSize 10 and strideCount 4 give 40 pairs, which the workers sweep as 4
        // strides of 10.
        int len = (config.strideSize * config.strideCount);
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // The first sync is built with stopping false for 2 workers, so at least one full sweep is
        // followed by a reinit and another sweep, even when config.time is 0.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, so any WorkerSync that the workers create before the
        // sleep ends carries false.
        control.stopping = false;
        // Binding is optional; any exception from tryBind is ignored and the run goes ahead
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Index order matters: actor1 handles half 0 of the pairs and actor2 handles half 1.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // With config.time at 0 or below there is no sleep, and stopping is set as soon as both
        // threads have been started; an interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The threads are still running when returned; the workers only see this flag when they
        // next build a WorkerSync.
        control.stopping = true;
        return threads;
    }

    // Records results from the index-th half without resetting them. Example: len 40 gives [0,20)
    // for index 0 and [20,40) for index 1; with len 5 the halves are [0,2) and [2,5), so every
    // slot is covered exactly once.
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test, int len, int index) {
        int left = (len * index) / 2;
        int right = (len * (index + 1)) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    // Uses the same half split as the final pass, so the two workers never touch the same slot.
    // Each result is recorded, then its slot gets a fresh S and its r1 and r2 are reset to 0, so
    // the next sweep starts from new state while the JJ_Result objects are reused.
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test, int len, int index) {
        int left = (len * index) / 2;
        int right = (len * (index + 1)) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    // An inner class, not static, because it reads config, control and the runner's workerSync.
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Repeats full sweeps until a round's sync reports stopping, then returns the outcomes
         * this worker tallied for its half.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; the actor2 worker uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the checkpoints and the stopping test below use the same
                // object even if the other worker replaces workerSync meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2, the worker count given to WorkerSync, after each stride;
                    // with 4 strides it passes 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // A stopping round ends after its sweep with a final record of half 0 and no
                // reinit.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);

                    return counter;
                }
                // Reinit runs before the sync update, so this worker's half is fresh before the
                // next round begins.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate creates the next sync, carrying the
                // current control.stopping; both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on indices [start, end); len is a whole number of strides, so end never
         * passes the array length.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }
        /**
         * Drops the references to the arrays and the test instance after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    // Same loop as the actor1 worker, but it calls actor2, binds to localAffinityMap entry 1 and
    // records and resets half 1.
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // The checkpoint values match the actor1 worker's, because both add 2 per
                    // stride over the same len.
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, for example [20,40) when len is 40.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);

                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Either worker may create the next sync; the other only calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor2 on the same slots [start, end) that the actor1 worker covers in the same
         * stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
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
