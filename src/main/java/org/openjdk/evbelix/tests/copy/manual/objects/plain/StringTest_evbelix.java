/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other calls actor2(r) on
 * shared StringTest instances, and counts the L_Result outcomes in a Counter. sanityCheck first
 * runs the pair of actors once on a single instance. It then hands a TestResourceEstimator to
 * config.adjustStrideCount, which measures allocation and elapsed time for batches of a given
 * size. internalRun allocates strideSize*strideCount test/result pairs and starts two
 * CounterThreads that sweep the arrays stride by stride, waiting for each other at checkpoints on
 * a shared WorkerSync. It sleeps for config.time milliseconds and then sets control.stopping,
 * which the next WorkerSync copies so that both threads end after a final round.
 */
package org.openjdk.evbelix.tests.copy.manual.objects.plain;

public final class StringTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.L_Result> {

    /**
     * Shared round object for the two worker threads. Whichever thread wins tryStartUpdate
     * replaces it at the end of each round, and both threads read it at the start of the next. The
     * field is volatile so that the replacement is visible to the other thread.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public StringTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter) throws java.lang.Throwable {
        // The single-shot API check runs before the resource check. Both record into the same
        // counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. The object to run is in s; r is kept only so that purge
     * can release it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s;
        org.openjdk.evbelix.infra.results.L_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t, org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s, org.openjdk.evbelix.infra.results.L_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result object, so in this test only actor2 writes into r.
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
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s;
        org.openjdk.evbelix.infra.results.L_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t, org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s, org.openjdk.evbelix.infra.results.L_Result r) {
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
     * Runs both actors once, concurrently, on one fresh StringTest. Each thread is joined in turn,
     * and any throwable it captured is rethrown to the caller. The shared result is recorded with
     * count 1 only after both joins succeed.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s = new org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest();
        org.openjdk.evbelix.infra.results.L_Result r = new org.openjdk.evbelix.infra.results.L_Result();

        org.openjdk.evbelix.infra.runners.VoidThread evbelixThread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread evbelixThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        evbelixThread_APICheck_actor1.start();
        evbelixThread_APICheck_actor2.start();

        evbelixThread_APICheck_actor1.join();
        if (evbelixThread_APICheck_actor1.throwable() != null) {
            throw evbelixThread_APICheck_actor1.throwable();
        }
        evbelixThread_APICheck_actor1.purge();
        evbelixThread_APICheck_actor2.join();
        if (evbelixThread_APICheck_actor2.throwable() != null) {
            throw evbelixThread_APICheck_actor2.throwable();
        }
        evbelixThread_APICheck_actor2.purge();
        // Recording happens only after both joins, so r holds whatever actor2 wrote and no thread
        // is still writing to it.
        counter.record(r, 1);
    }


    /**
     * Runs actor1 over a batch of size instances and returns the bytes allocated during the loop.
     * The value is taken as the difference between two getAllocatedBytes readings; for example,
     * readings of 1000 and 5000 give 4000.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss;
        org.openjdk.evbelix.infra.results.L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, int size) {
            // Only ss is used here, because actor1 writes no result; rs is carried along only to
            // be released in purge.
            for (int index = 0; index < size; index++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t = ss[index];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Like the actor1 resource thread, but calls actor2 with the result at the same index, so the
     * pair ss[i] and rs[i] is always used together.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss;
        org.openjdk.evbelix.infra.results.L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t = ss[index];
                org.openjdk.evbelix.infra.results.L_Result r = rs[index];
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one batch of a given size for config.adjustStrideCount, and records every produced
     * result into the counter it was built with.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter) {
            this.counter = counter;
        }

        /**
         * used is an in/out accumulator: used[0] grows by allocated bytes and used[1] by elapsed
         * nanoseconds. Values are added rather than set, so repeated calls sum.
         */
        public void runWith(int size, long[] used) {
            long started = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Building the arrays falls inside the outer measurement window, so their allocation
            // also counts toward used[0] through the difference taken at the end.
            org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss = new org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[size];
            org.openjdk.evbelix.infra.results.L_Result[] rs = new org.openjdk.evbelix.infra.results.L_Result[size];
            for (int index = 0; index < size; index++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s = new org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest();
                org.openjdk.evbelix.infra.results.L_Result r = new org.openjdk.evbelix.infra.results.L_Result();
                ss[index] = s;
                rs[index] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread evbelixThread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread evbelixThread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            evbelixThread_ResourceCheck_actor1.start();
            evbelixThread_ResourceCheck_actor2.start();

            // If a join is interrupted, that thread's allocation is not added to used[0] and its
            // purge is skipped. Execution still moves on to the other thread.
            try {
                evbelixThread_ResourceCheck_actor1.join();
                used[0] += evbelixThread_ResourceCheck_actor1.result();
                evbelixThread_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                evbelixThread_ResourceCheck_actor2.join();
                used[0] += evbelixThread_ResourceCheck_actor2.result();
                evbelixThread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Each batch result is recorded once, so estimator runs also contribute outcomes to
            // the sanity-check counter.
            for (int index = 0; index < size; index++) {
                counter.record(rs[index], 1);
            }

            long stopped = System.nanoTime();
            long stoppedAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The calling thread's own allocation difference is added on top of the per-actor
            // figures added above. used[1] covers everything from before the arrays were built to
            // after recording.
            used[0] += (stoppedAlloc - startAlloc);
            used[1] += (stopped - started);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter) throws java.lang.Throwable {
        // The estimator is bound to the sanity-check counter, so any batches it runs are tallied
        // alongside the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));

    }

    /**
     * Sets up one run and returns the two worker threads while they are still running, after the
     * run time has elapsed and stopping has been requested.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result>> internalRun() {

        // This must match the total that each worker computes, since both index the same arrays up
        // to this bound. For example, strideSize 100 and strideCount 10 give 1000 pairs.
        int total = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss = new org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[total];
        org.openjdk.evbelix.infra.results.L_Result[] rs = new org.openjdk.evbelix.infra.results.L_Result[total];
        for (int index = 0; index < total; index++) {
            ss[index] = new org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest();
            rs[index] = new org.openjdk.evbelix.infra.results.L_Result();
        }

        // The first WorkerSync is created with stopping=false for two workers, before any thread
        // starts, so the first round never takes the final branch.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, because each replacement WorkerSync copies
        // control.stopping when it is built.
        control.stopping = false;

        // Affinity binding of the calling thread is best effort; any exception from tryBind is
        // swallowed.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result>>(2);
        // _StringTest is passed as null; the workers only forward it to the consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result> t : threads) {
            t.start();
        }

        // When time is 0 or less, there is no sleep and stopping is set at once. Even then, at
        // least two rounds run: round one uses the stopping=false sync, and the sync built after
        // it copies stopping=true.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Records, without resetting, the half of the results owned by worker enclosingIndex. The
     * bounds are enclosingIndex*size/2 up to (enclosingIndex+1)*size/2. For size 1000, worker 0
     * takes [0,500) and worker 1 takes [500,1000). For size 7, the ranges are [0,3) and [3,7), so
     * every index is recorded exactly once.
     */
    public static void evbelix_ni_consume_final(
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter,
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss,
        org.openjdk.evbelix.infra.results.L_Result[] rs,
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest,
        int size,
        int enclosingIndex) {
        int pieceSize = (enclosingIndex + 1) * size / 2;
        for (int index = enclosingIndex * size / 2; index < pieceSize; index++) {
            org.openjdk.evbelix.infra.results.L_Result r = rs[index];
            org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s = ss[index];

            counter.record(r, 1);
        }
    }

    /**
     * Between rounds, records this worker's half of the results, using the same split as the final
     * consume, and clears the state for the next round. The halves do not overlap, so the two
     * workers never reset the same entry.
     */
    public static void evbelix_consume_reinit(
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter,
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss,
        org.openjdk.evbelix.infra.results.L_Result[] rs,
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest,
        int size,
        int enclosingIndex) {

        int pieceSize = (enclosingIndex + 1) * size / 2;
        for (int index = enclosingIndex * size / 2; index < pieceSize; index++) {
            org.openjdk.evbelix.infra.results.L_Result r = rs[index];
            org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest s = ss[index];

            // Clears copy so that the next round's actors start from a null field, as a fresh
            // StringTest does.
            s.copy = null;

            counter.record(r, 1);
            // r1 is cleared only after recording; clearing it first would record null instead of
            // the value actor2 produced.
            r.r1 = null;
        }
    }

    /**
     * Worker that runs actor1 over every stride of every round. As an inner class it reads the
     * outer config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result> {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss;
        org.openjdk.evbelix.infra.results.L_Result[] rs;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this._StringTest = _StringTest;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> evbelix_iteration_actor1() {
            // Uses the same formula as internalRun, so the sweep covers the whole shared array.
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            // Worker 0 binds to entry 0 of the affinity map and worker 1 to entry 1, so the map
            // needs at least two entries when localAffinity is set.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same WorkerSync even after the other thread installs a new one.
                sync = workerSync;
                int s = 0;
                int curIndex = 0;
                while (curIndex < total) {
                    evbelix_stride_actor1(curIndex, curIndex + strideSize);
                    curIndex += strideSize;
                    s += 2;

                    // After each stride, both workers meet here. The argument grows by 2 per
                    // stride, so with strideCount 10 the values are 2, 4, …, 20.
                    sync.awaitCheckpoint(s);

                }

                // stopping was fixed when this sync was built, so both workers take the same
                // branch for the same round.
                if (sync.stopping) {
                    // Worker 0 records the first half of the results; worker 1 records the second
                    // half.
                    evbelix_ni_consume_final(counter, ss, rs, _StringTest, total, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, _StringTest, total, 0);
                    // The winner of tryStartUpdate installs the next round's sync, copying the
                    // current control.stopping. Both workers call postUpdate whether they won or
                    // not.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor1 on the half-open index range [key, end), which is one stride.
         */
        private void evbelix_stride_actor1(int key, int end) {
            org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.L_Result[] rs = this.rs;

            for (int index = key; index < end; index++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t = ss[index];
                t.actor1();

            }
        }

        /**
         * Drops this thread's references to the shared arrays and to _StringTest.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            _StringTest = null;
        }

    }
    /**
     * Worker that mirrors the actor1 worker, but passes each index's result to actor2 and uses
     * affinity entry 1 and result half 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.L_Result> {
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss;
        org.openjdk.evbelix.infra.results.L_Result[] rs;
        org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss, org.openjdk.evbelix.infra.results.L_Result[] rs, org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest _StringTest) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this._StringTest = _StringTest;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.L_Result>();
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                int s = 0;
                int curIndex = 0;
                while (curIndex < total) {
                    evbelix_stride_actor2(curIndex, curIndex + strideSize);
                    curIndex += strideSize;
                    s += 2;

                    sync.awaitCheckpoint(s);

                }

                if (sync.stopping) {
                    // Index 1 selects the upper half of the results, complementing worker 0's
                    // lower half.
                    evbelix_ni_consume_final(counter, ss, rs, _StringTest, total, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, _StringTest, total, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor2 on [key, end), pairing each StringTest with the result at the same index.
         */
        private void evbelix_stride_actor2(int key, int end) {
            org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.L_Result[] rs = this.rs;

            for (int index = key; index < end; index++) {
                org.openjdk.evbelix.tests.copy.manual.objects.plain.StringTest t = ss[index];
                org.openjdk.evbelix.infra.results.L_Result r = rs[index];
                int v = r.evbelix_trap;
                t.actor2(r);

            }
        }

        /**
         * Drops this thread's references to the shared arrays and to _StringTest.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            _StringTest = null;
        }

    }
}
