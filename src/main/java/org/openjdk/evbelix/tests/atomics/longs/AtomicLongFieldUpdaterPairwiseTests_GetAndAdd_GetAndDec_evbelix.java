/*
 * Runs two actors of the GetAndAdd_GetAndDec test concurrently over arrays of fresh S states and
 * JJ_Result slots, and tallies each distinct result in a Counter. sanityCheck first runs each
 * actor once on a shared state and rethrows any failure, then times and measures allocation for a
 * trial batch through a TestResourceEstimator handed to the config. internalRun allocates len =
 * strideSize * strideCount state/result pairs, starts one worker thread per actor, sleeps for the
 * configured time and then raises control.stopping. The workers meet at WorkerSync checkpoints
 * after each stride, and each worker counts and resets only its own half of the arrays between
 * rounds.
 */
package org.openjdk.evbelix.tests.atomics.longs;

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndDec_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndDec_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Wraps a single actor1 call on a shared test, state and result, so that the API check can
     * join the thread and inspect its throwable.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one S, one result and one test instance and shares them between both actor threads,
     * so the actors race on the same state exactly once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec();
        org.openjdk.evbelix.infra.runners.VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        // actor1 is joined and its throwable rethrown before actor2 is joined; if actor1 failed,
        // actor2 is left unjoined and unpurged.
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
        // The single combined result is recorded with weight 1, once both actors have finished
        // writing into r.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every element of the shared arrays without checkpoints, and returns the
     * bytes allocated by this thread during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int length) {
            // Each resource thread creates its own test instance, unlike internalRun, where both
            // workers share one.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec();
            for (int c = 0; c < length; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int length) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec();
            for (int c = 0; c < length; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures a trial batch of a given size for the stride-count adjustment and records every
     * result it produces into the counter passed to the sanity check.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) {
            this.cnt = cnt;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = java.lang.System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec();
            // Each index gets its own S and result, so every pair of actor calls works on
            // independent state.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            // Both threads receive the same arrays and size, and each walks every index, so actor1
            // and actor2 race on each S as they do in the real run.
            org.openjdk.evbelix.infra.runners.LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // If a join is interrupted, that thread's allocation figure is not added and its purge
            // is skipped, but the run goes on.
            try {
              actor1Thread.join();
              cnts[0] += actor1Thread.result();
              actor1Thread.purge();
            } catch (java.lang.InterruptedException e) {}
            try {
              actor2Thread.join();
              cnts[0] += actor2Thread.result();
              actor2Thread.purge();
            } catch (java.lang.InterruptedException e) {}
            // Results are recorded only after both joins, once neither actor is still writing into
            // lr.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long time2 = java.lang.System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // allocation goes to the first axis, elapsed time to the second.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws java.lang.Throwable {
        // Wraps cnt in an estimator and gives it to the config's stride adjustment; every runWith
        // call it makes records its results into this same counter.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Shared by both workers and replaced between rounds; it is volatile so that a worker that did
     * not create the new instance still sees it at the start of its next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec();
        // Total element count. For example, strideSize 100 and strideCount 4 give 400 pairs,
        // processed in strides starting at 0, 100, 200 and 300.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // The first synchronizer is created with stopping false and 2 participants, one for each
        // actor thread.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, so a stop flag left over from an earlier run cannot end
        // this one after its first round.
        control.stopping = false;
        // Binding failures are swallowed, so a missing affinity facility leaves the run unbound
        // rather than failing it.
        if (config.localAffinity) {
          try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
          } catch (java.lang.Exception e) {}
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> thread : threads) {
            thread.start();
        }
        // A non-positive time skips the sleep, so stopping is raised immediately and the workers
        // finish after their current round.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Used only on the last round: it records the results of one half of the arrays without
     * resetting anything, since no further round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test, int len, int index) {
        // Splits the arrays into two halves by index. With len 10, index 0 covers 0 to 4 and index
        // 1 covers 5 to 9; with an odd len such as 7, the halves are 0 to 2 and 3 to 6.
        int left = (index * len / 2);
        int right = ((index + 1) * len / 2);
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Between rounds, each worker records and resets only its own half, so the two workers never
     * touch the same element here.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test, int len, int index) {
        int left = (index * len / 2);
        int right = ((index + 1) * len / 2);
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A fresh S replaces the used state, so the next round starts from a newly constructed
            // value and not from what the actors left behind.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            // Zeroes both result fields after recording, so values from this round cannot be
            // counted again in the next one.
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * An inner (non-static) class, so it can read config, control and the shared workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test) {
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
         * Repeats rounds over all strides until a round's synchronizer reports stopping, and
         * accumulates this worker's half of the results in a local counter that it returns.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            // actor1 binds to slot 0 of the affinity map and actor2 to slot 1.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The synchronizer is read once per round, so a replacement installed by the other
                // worker only takes effect from the next round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                // The checkpoint value grows by 2 after each stride, matching the two
                // participants. With four strides, the workers wait at 2, 4, 6 and 8, so neither
                // worker starts a stride until both have finished the previous one.
                for (int origin = 0; origin < len; origin += stride) {
                    evbelix_stride_actor1(origin, origin + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stopping value was fixed when this synchronizer was created. A stop raised
                // during a round therefore takes effect only after one more full round, run under
                // the synchronizer created after it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                // This runs only after the last checkpoint of the round, when the other worker has
                // also finished its actor calls, so resetting this worker's half cannot disturb a
                // running actor.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate installs the next synchronizer, which
                // picks up the current value of control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers on the old synchronizer, whether or not they performed
                // the update, before the next round reads workerSync.
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on the indices from origin up to, but not including, bound. The fields are
         * copied into locals first, so the loop reads them only once.
         */
        private void evbelix_stride_actor1(int origin, int bound) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec lt = this.test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = origin; c < bound; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                // Touch result and state before running the actor
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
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
     * Mirror of the actor1 worker: same round structure, but it calls actor2, binds to affinity
     * slot 1 and owns the second half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Must keep the same stride count and checkpoint step as the actor1 loop; otherwise the
         * two workers would wait for checkpoint values the other never reaches.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Like actor1, it reads the volatile synchronizer once at the start of each round
                // and uses that instance for every checkpoint of the round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int origin = 0; origin < len; origin += stride) {
                    evbelix_stride_actor2(origin, origin + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Index 1 selects the upper half, from len/2 up to len, for the final count and
                // for the resets between rounds.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor2 on the same index range as the matching actor1 stride, so both actors work
         * on the same S and result within one checkpoint interval.
         */
        private void evbelix_stride_actor2(int origin, int bound) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndDec lt = this.test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = origin; c < bound; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                // Touch result and state before running the actor
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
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
