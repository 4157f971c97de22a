/*
 * Runs the WeakCompareAndSetAcquireInt state class with two racing actor threads and tallies the
 * arbiter's verdict for every slot. sanityCheck first runs each actor once on one instance. It
 * then lets the config size its stride count from a timed, allocation-counted pass over an array
 * of the estimator's chosen size. internalRun fills strideSize * strideCount slots, starts the two
 * CounterThread workers, sleeps for the configured time and raises control.stopping. The workers
 * walk the slots stride by stride and meet at a shared WorkerSync after each stride. Between
 * rounds each worker judges, records and resets its own half; after the stopping round each judges
 * its half once more and returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASContendStrongTest;

import org.openjdk.evbelix.infra.results.ZZI_Result;

/**
 * Runs WeakCompareAndSetAcquireInt with two actor threads and one arbiter over an array of
 * independent instances, tallying each outcome as a ZZI_Result.
 */
public final class WeakCompareAndSetAcquireInt_evbelix extends org.openjdk.evbelix.infra.runners.Runner<ZZI_Result> {

    /**
     * The field is volatile because worker threads replace it while the other worker reads it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * The config goes to Runner, and every later read of strideSize, strideCount, spinLoopStyle,
     * localAffinity, localAffinityMap and time comes from it.
     */
    public WeakCompareAndSetAcquireInt_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks add outcomes to the same results counter. The API check runs first, so an actor
     * that throws aborts before any sizing work starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<ZZI_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 exactly once on the state and result it was given; the run only touches s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        WeakCompareAndSetAcquireInt t;
        WeakCompareAndSetAcquireInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetAcquireInt t, WeakCompareAndSetAcquireInt s, ZZI_Result r) {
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
            // References are cleared so the arrays and state can be collected after the run.
            t = null; s = null; r = null;
        }

    }
    /**
     * Same as the actor1 check thread but calls actor2 on the same s and r, so the two calls race
     * on one buffer.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        WeakCompareAndSetAcquireInt t;
        WeakCompareAndSetAcquireInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetAcquireInt t, WeakCompareAndSetAcquireInt s, ZZI_Result r) {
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
            t = null; s = null; r = null;
        }

    }

    /**
     * Exercises one full actor1, actor2, arbiter1 cycle on a single fresh instance and adds
     * exactly one outcome to results.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<ZZI_Result> results) throws Throwable {
        WeakCompareAndSetAcquireInt s = new WeakCompareAndSetAcquireInt();
        ZZI_Result r = new ZZI_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();

        // Each actor is joined and its throwable rethrown before the arbiter reads the result, so
        // a failing actor aborts the check.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // purge is reached only after a clean join, so an actor error leaves that thread's
        // references in place.
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        // The arbiter runs only after both actors have finished.
        s.arbiter1(r);
        results.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot in array order with no per-slot pause, racing the actor2 thread
     * across the whole array, and returns the bytes this thread allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        WeakCompareAndSetAcquireInt[] ss;
        ZZI_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only allocation inside the actor loop is counted for this thread.
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endAllocs - startAllocs);
        }

        private void evbelix_check_actor1(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, int size) {
            // size is the length both arrays were built with in runWith, so indexes 0 to size - 1
            // are all filled.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        WeakCompareAndSetAcquireInt[] ss;
        ZZI_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endAllocs - startAllocs);
        }

        private void evbelix_check_actor2(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Measures one unsynchronized bulk run over a given number of slots for the config's stride
     * sizing; its outcomes also go into the sanity results.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<ZZI_Result> results;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<ZZI_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int size, long[] elapsedAllocs) {
            // The start readings come before the arrays are built, so building the state and
            // result objects counts toward this run's time and bytes.
            long startTime = System.nanoTime();
            long startAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetAcquireInt[] ss = new WeakCompareAndSetAcquireInt[size];
            ZZI_Result[] rs = new ZZI_Result[size];
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetAcquireInt s = new WeakCompareAndSetAcquireInt();
                ZZI_Result r = new ZZI_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Both threads get the same arrays, so slot c's actor1 and actor2 calls race on one
            // instance, though neither thread waits for the other between slots.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();

            // On interruption this thread's allocation count is not added and purge is skipped.
            try {
                t1.join();
                elapsedAllocs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                elapsedAllocs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // The arbiter runs only after both actors are joined, then all results are recorded.
            for (int c = 0; c < size; c++) {
                // Each arbiter reads the value left in its own slot's state into that slot's
                // result.
                ss[c].arbiter1(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                // Every slot is recorded once with weight 1, so a run over n slots adds n
                // outcomes.
                results.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAllocs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Index 0 accumulates allocated bytes, including both threads' own counts. Index 1
            // accumulates elapsed nanoseconds.
            elapsedAllocs[0] += (endAllocs - startAllocs);
            // The estimator adds and never sets, so repeated calls keep summing into the caller's
            // array. Example: thread counts of 100 and 120 bytes plus an outer count of 5000 add
            // 5220 to index 0.
            elapsedAllocs[1] += (endTime - startTime);
        }
    }

    /**
     * Whatever runWith records while the config measures is added to results next to the API
     * check's single outcome.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<ZZI_Result> results) throws Throwable {
        TestResourceEstimator emptyMeasure = new TestResourceEstimator(results);
        // The stride count is adjusted using this estimator's measurements of time and allocation.
        config.adjustStrideCount(emptyMeasure);
    }

    /**
     * Returns while both workers are still running; the caller must join them to collect each
     * thread's Counter.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZI_Result>> internalRun() {
        // The size is a whole number of strides, so the stride loop ends exactly at size. With
        // strideSize 4 and strideCount 3, the size is 12 and the strides are 0-4, 4-8 and 8-12.
        int size = config.strideSize * config.strideCount;
        // One state and one result per slot. Both workers share these arrays for every round, and
        // the reinit step replaces states in place.
        WeakCompareAndSetAcquireInt[] ss = new WeakCompareAndSetAcquireInt[size];
        ZZI_Result[] rs = new ZZI_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new WeakCompareAndSetAcquireInt();
            rs[c] = new ZZI_Result();
        }

        // The first WorkerSync is built with stopping false, so the first round always goes
        // through reinit rather than the final consume.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2,
                config.spinLoopStyle);
        // The flag is cleared before the workers start and set only after the sleep; workers see
        // it through the next WorkerSync they create.
        control.stopping = false;
        if (config.localAffinity) {
            // A binding failure is ignored and the run continues unbound.
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        // List order matches worker id: index 0 is actor1 with id 0, index 1 is actor2 with id 1.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZI_Result>> threads = new java.util.ArrayList<>(2);
        // No shared test instance is passed; each slot uses its own ss[c].
        threads.add(new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASContendStrongTest.WeakCompareAndSetAcquireInt_evbelix.EvbelixThread_actor1(ss, rs, (null)));
        threads.add(new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASContendStrongTest.WeakCompareAndSetAcquireInt_evbelix.EvbelixThread_actor2(ss, rs, (null)));

        for (org.openjdk.evbelix.infra.runners.CounterThread<ZZI_Result> t : threads) {
            t.start();
        }

        // When time is zero or less there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers see this only through the next WorkerSync built after a round. A round that
        // reads a stopping WorkerSync still runs all its strides before the final consume.
        control.stopping = true;

        return threads;
    }

    /**
     * Final-round counterpart of the reinit step. It judges and records the worker's half but
     * neither replaces states nor clears results, since no later round uses them.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<ZZI_Result> results, WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, WeakCompareAndSetAcquireInt t, int size, int id) {
        // Each consumer takes its own half of the slots, so the two halves together cover every
        // slot exactly once. With size 7, id 0 takes 0..3 and id 1 takes 3..7.
        int start = (id * size / 2);
        int end = ((id + 1) * size / 2);
        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            results.record(r, 1L);
        }
    }

    /**
     * Judges and records the worker's half between rounds, then readies those slots for the next
     * round. Its bounds match the final consume for the same size and id, so each worker resets
     * exactly the slots it later judges.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<ZZI_Result> results, WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, WeakCompareAndSetAcquireInt t, int size, int id) {
        int start = (id * size / 2);
        int end = ((id + 1) * size / 2);
        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            // arbiter1 must read the old instance before it is replaced, or it would judge the
            // fresh, unused one instead.
            ss[c].arbiter1(r);
            // Each slot gets a fresh instance so the next round starts from new state.
            ss[c] = new WeakCompareAndSetAcquireInt();
            results.record(r, 1L);
            // The fields are cleared only after recording, so the tally holds this round's values
            // and the next round starts from false, false, 0.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Inner, non-static class, so it can read the runner's config, control and volatile
     * workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZI_Result> {

        WeakCompareAndSetAcquireInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetAcquireInt test;

        public EvbelixThread_actor1(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, WeakCompareAndSetAcquireInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<ZZI_Result> evbelix_iteration_actor1() {
            // Both workers compute size and stride from the same config, so they walk identical
            // stride bounds and reach identical checkpoint counts.
            int _size = config.strideSize * config.strideCount;
            int _stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<ZZI_Result> _results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Actor 1 binds to map entry 0 and actor 2 to entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round because another worker may replace it at the
                // end of the round. Both threads must wait on the same instance for that round.
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                // Counts up from 0 against the WorkerSync read just above.
                int _checkpoint = 0;

                for (int c = 0; c < _size; c += _stride) {
                    evbelix_stride_actor1(c, c + _stride);
                    // The count grows by 2 per stride, matching the two workers given to
                    // WorkerSync, so neither actor starts the next stride before both finish this
                    // one.
                    _checkpoint += 2;
                    // With strideCount 3 this waits on 2, 4 and 6 in turn.
                    _sync.awaitCheckpoint(_checkpoint);
                }

                // The stop flag is only checked after a full pass over all strides, so every
                // slot's result is recorded before the thread returns.
                if (_sync.stopping) {
                    // id 0 takes the lower half; actor2 passes id 1 for the upper half.
                    evbelix_ni_consume_final(_results, ss, rs, (test), _size, 0);
                    return _results;
                }

                // Reached only when this round's WorkerSync was not stopping; the same lower half
                // is judged, recorded and reset.
                evbelix_consume_reinit(_results, ss, rs, (test), _size, 0);

                // Only one thread publishes the next WorkerSync, and it carries the current
                // control.stopping. A stop request therefore takes effect at the next round
                // boundary. Every thread calls postUpdate, whether or not it won.
                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync((control.stopping), 2,
                            config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots start to end - 1, reading the arrays through locals taken once per
         * stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            WeakCompareAndSetAcquireInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetAcquireInt s1 = ss[c];
                ZZI_Result r1 = rs[c];
                int trap1 = r1.evbelix_trap;

                s1.actor1(r1);
            }
        }

        /**
         * Drops the arrays and test reference once the worker is done, so the slots can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }
    /**
     * Mirror of EvbelixThread_actor1 with affinity entry 1 and half id 1. Its stride bounds and
     * checkpoint sequence must match actor1's, or the two would wait on different counts.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZI_Result> {

        WeakCompareAndSetAcquireInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetAcquireInt test;

        public EvbelixThread_actor2(WeakCompareAndSetAcquireInt[] ss, ZZI_Result[] rs, WeakCompareAndSetAcquireInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<ZZI_Result> evbelix_iteration_actor2() {
            int _size = config.strideSize * config.strideCount;
            int _stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<ZZI_Result> _results = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync _sync = workerSync;
                int _checkpoint = 0;

                for (int c = 0; c < _size; c += _stride) {
                    evbelix_stride_actor2(c, c + _stride);
                    _checkpoint += 2;
                    _sync.awaitCheckpoint(_checkpoint);
                }

                if (_sync.stopping) {
                    // Upper half: with size 12 that is slots 6 to 11.
                    evbelix_ni_consume_final(_results, ss, rs, (test), _size, 1);
                    return _results;
                }

                evbelix_consume_reinit(_results, ss, rs, (test), _size, 1);

                if (_sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync((control.stopping), 2,
                            config.spinLoopStyle);
                }
                _sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on the same slot window that actor1 works on during this stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            WeakCompareAndSetAcquireInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetAcquireInt s1 = ss[c];
                ZZI_Result r1 = rs[c];
                int trap1 = r1.evbelix_trap;

                s1.actor2(r1);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }

}
