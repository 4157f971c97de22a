/*
 * Runs ByteTest's two actors against each other over a shared array of state and B_Result pairs
 * and tallies each pair's outcome in a Counter. The sanity check first runs both actors once, then
 * lets the config choose strideCount from a timed run over fresh pairs. During the timed run each
 * worker walks the whole array stride by stride and meets the other at WorkerSync checkpoints. It
 * then records its half of the results and resets its half of the states. A new WorkerSync is
 * installed each round from control.stopping, and the round whose sync has stopping set is the
 * last, recording without a reset.
 */
package org.openjdk.evbelix.tests.copy.manual.objects.plain;

/**
 * Runs ByteTest with two actor threads over arrays of state and result objects, counting the
 * outcome of each pair.
 */
public final class ByteTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.B_Result> {
    /**
     * Shared by both workers and replaced between rounds. Being volatile, each worker's
     * once-per-round read sees the latest replacement.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public ByteTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the actors once for API errors, then has the resource estimate set the stride count.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the instance shared with the actor2 thread; t is never read.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s;
        org.openjdk.evbelix.infra.results.B_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s, org.openjdk.evbelix.infra.results.B_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs on the same s as the actor2 thread, so the two calls race on one copy field.
            s.actor1();
        }

        /**
         * Drops the references so the state and result can be collected once the thread is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once and writes its outcome into the result that evbelix_sanityCheck_API
     * records.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s;
        org.openjdk.evbelix.infra.results.B_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s, org.openjdk.evbelix.infra.results.B_Result r) {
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

    /**
     * Runs both actors once on one fresh instance and result. A throwable from either thread is
     * rethrown, so an actor that fails here stops the test before the timed run.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = new org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest();
        org.openjdk.evbelix.infra.results.B_Result r = new org.openjdk.evbelix.infra.results.B_Result();
        // Both threads get the same s and r, so this single run is a real race between the actors.
        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads are started before either join, so the actors may overlap.
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        // thread2 is joined only once thread1 has finished without a throwable. Otherwise the
        // method leaves by the throw above.
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        // The single outcome from this run is recorded as well.
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over all size instances and returns the bytes that thread allocated while doing
     * so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * Whole arrays shared with the actor2 resource thread, and the loop uses only the first
         * size slots.
         */
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.B_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The counter is read before and after the loop, so the difference spans only the
            // actor1 calls.
            final long alloc0 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        /**
         * Runs actor1 over indices 0 to count-1 with no checkpoint, so this thread may run well
         * ahead of the actor2 thread.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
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
     * Counterpart to the actor1 resource thread. It runs actor2 over all size pairs and returns
     * the allocation difference around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.B_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long alloc0 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc0;
        }

        /**
         * Each actor2 call writes into rs[c], the result at its own state's index.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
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
     * Measures one run over size fresh instances for adjustStrideCount. results[0] accumulates
     * allocated bytes, and results[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * The Counter shared with the API check, so outcomes from sizing runs are recorded
         * alongside it.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] results) {
            // The window opens before the arrays are allocated, so building the pairs is part of
            // both the time and the byte totals.
            final long time0 = System.nanoTime();
            final long alloc0 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = new org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[size];
            org.openjdk.evbelix.infra.results.B_Result[] rs = new org.openjdk.evbelix.infra.results.B_Result[size];
            // Fresh pairs are made on every call, so nothing from an earlier run carries into this
            // one.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = new org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest();
                org.openjdk.evbelix.infra.results.B_Result r = new org.openjdk.evbelix.infra.results.B_Result();
                ss[c] = s;
                rs[c] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread thread01 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread thread02 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread01.start();
            thread02.start();
            // An interrupt skips this thread's byte count but still lets the timing below finish.
            try {
                thread01.join();
                results[0] += thread01.result();
                thread01.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                thread02.join();
                results[0] += thread02.result();
                thread02.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Every result of this run is recorded with weight 1, after both join attempts above.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1L);
            }
            final long time1 = System.nanoTime();
            final long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This adds the bytes allocated on this thread, including the arrays and instances, on
            // top of the actor threads' own counts.
            results[0] += (alloc1 - alloc0);
            results[1] += (time1 - time0);
        }
    }

    /**
     * sanityCheck calls this after the API check, so the actors are known to run before any sizing
     * run is timed.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt) throws Throwable {
        final org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates strideCount * strideSize state and result pairs (for example, 4 strides of 100
     * gives 400), starts both actors, and sleeps for config.time ms. It then requests a stop and
     * returns the threads.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.B_Result>> internalRun() {
        // Total pairs. Both workers compute the same product from config, so all three agree on
        // the array length.
        int locSize = config.strideCount * config.strideSize;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = new org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[locSize];
        org.openjdk.evbelix.infra.results.B_Result[] rs = new org.openjdk.evbelix.infra.results.B_Result[locSize];
        // Each index gets its own state and result, so pairs are never shared across indices.
        for (int c = 0; c < locSize; c++) {
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = new org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest();
            org.openjdk.evbelix.infra.results.B_Result r = new org.openjdk.evbelix.infra.results.B_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first sync starts with stopping false. Only a replacement built after
        // control.stopping turns true carries the stop into a round.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // This must be cleared before the threads start, because a replacement sync copies its
        // value.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the test runs unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.B_Result>> threads = new java.util.ArrayList<>(2);
        // The actor1 worker is added first, then the actor2 worker. Both receive the same arrays
        // and a null t.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        // Started one after the other, so the first may already wait at its first checkpoint until
        // the second arrives.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.B_Result> t : threads) {
            t.start();
        }
        // A time of 0 or less skips the sleep, so stopping is raised as soon as the threads are
        // started.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The threads are not joined here. They end in a later round whose sync was created after
        // this store.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the final round's results without resetting them. par 0 takes [0, len/2) and par 1
     * takes [len/2, len). For len 5, that is 0..1 and 2..4, so each result is counted exactly
     * once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t, int len, int par) {
        // Integer division makes the split: for len 400, par 0 gets indices 0 to 199 and par 1
        // gets 200 to 399.
        int off = par * len / 2;
        int cut = (par + 1) * len / 2;
        for (int c = off; c < cut; c++) {
            org.openjdk.evbelix.infra.results.B_Result r = rs[c];
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = ss[c];
            cnt.record(r,1);
        }
    }

    /**
     * Records this thread's half of the results, split the same way as the final round, and then
     * resets the state for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t, int len, int par) {
        // The same bounds as the final round. For len 6, par 0 takes indices 0 to 2 and par 1
        // takes 3 to 5.
        int off = par * len / 2;
        int cut = (par + 1) * len / 2;
        for (int c = off; c < cut; c++) {
            org.openjdk.evbelix.infra.results.B_Result r = rs[c];
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = ss[c];
            // Without this reset, the next round's actor2 could read a copy from this round and
            // report it as a fresh outcome.
            s.copy = null;
            // The result must be recorded before r1 is cleared.
            cnt.record(r,1);
            // Clears r1 so the next round's result starts from 0.
            r.r1 = 0;
        }
    }

    /**
     * Worker for actor1. Each round it runs actor1 over every instance stride by stride, then
     * consumes its half of the results.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.B_Result> {
        /**
         * Copied into locals at the start of the iteration loop, and cleared by purge once the
         * thread is done.
         */
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.B_Result[] rs;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> evbelix_iteration_actor1() {
            // len equals internalRun's locSize, since both multiply the same two config values.
            // For 4 strides of 100, each round makes 4 stride calls over 400 states.
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int len = strideCount * strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            // The fields are copied to locals once, before the round loop starts.
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.B_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t = this.t;
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so a replacement published by either thread
                // only takes effect in the next round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                // chunk restarts at 0 every round, so the checkpoint values begin again on each
                // new sync.
                int chunk = 0;
                // c steps by strideSize. Because len is strideCount * strideSize, the last stride
                // ends exactly at len.
                for (int c = 0; c < len; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Both actors pass the same checkpoint values (2, 4, 6, ...) after each
                    // stride, so the two values must stay identical between the two workers.
                    chunk += 2;
                    sync.awaitCheckpoint(chunk);
                }
                // Because stopping is fixed when the sync is created, both threads see the same
                // value and leave in the same round.
                if (sync.stopping) {
                    // Index 0 records the lower half, and the loop then exits with the counter.
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, 0);
                    break;
                }
                // Records and resets the lower half before the next round starts.
                evbelix_consume_reinit(cnt, ss, rs, t, len, 0);
                // Only the thread that wins tryStartUpdate publishes the next sync. It takes the
                // current control.stopping, so a stop request is seen one round later.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whether or not they won the
                // update.
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor1 on the instances in [off, cut).
         */
        private void evbelix_stride_actor1(int off, int cut) {
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.B_Result[] rs = this.rs;
            for (int c = off; c < cut; c++) {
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
     * Worker for actor2. It mirrors actor1's loop, uses affinity slot 1, and consumes the upper
     * half of the results.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.B_Result> {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.B_Result[] rs;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss, org.openjdk.evbelix.infra.results.B_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> evbelix_iteration_actor2() {
            // The same setup as actor1's worker, so len and the checkpoint sequence match between
            // the two threads.
            int strideCount = config.strideCount;
            int strideSize = config.strideSize;
            int len = strideCount * strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.B_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.B_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest t = this.t;
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per round, as in the actor1 worker.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int chunk = 0;
                for (int c = 0; c < len; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    chunk += 2;
                    // The same checkpoint values as actor1's worker (2, 4, 6, ...).
                    sync.awaitCheckpoint(chunk);
                }
                if (sync.stopping) {
                    // Index 1 takes the upper half, which includes the extra element when len is
                    // odd.
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, 1);
                    break;
                }
                // Records and resets the upper half before the next round starts.
                evbelix_consume_reinit(cnt, ss, rs, t, len, 1);
                if (sync.tryStartUpdate()) {
                    // The same tryStartUpdate test as in actor1's worker decides which of the two
                    // threads builds the replacement.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor2 on each instance in [off, cut), writing into the result at the same index.
         */
        private void evbelix_stride_actor2(int off, int cut) {
            org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.B_Result[] rs = this.rs;
            for (int c = off; c < cut; c++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.ByteTest s = ss[c];
                org.openjdk.evbelix.infra.results.B_Result r = rs[c];
                // The result's evbelix_trap field is read just before actor2 writes that same
                // result.
                int trap = r.evbelix_trap;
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
}
