/*
 * Drives a two-thread concurrency test over StringTest: one thread calls actor1 on each instance,
 * the other calls actor2 with a ZIL_Result, and the outcomes are tallied in a Counter. sanityCheck
 * first runs a single instance once on two threads, then hands a resource estimator to the config
 * so batches can be measured for allocated bytes and elapsed time. internalRun allocates
 * strideSize*strideCount test/result pairs, starts both workers, sleeps for the configured time
 * and then raises control.stopping. The workers walk the arrays stride by stride, meeting at
 * checkpoints on a shared WorkerSync. After each pass each worker tallies and resets its half of
 * the results, until a sync marked stopping ends the loop.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class StringTest_evbelix extends Runner<ZIL_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate. Each worker copies it into
     * a local once per pass, so a whole pass uses one sync object even if the field changes
     * meanwhile.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must pass, by not throwing, before the resource check runs.
     */
    @Override
    public void sanityCheck(Counter<ZIL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check. The t and r fields are only held
     * so that purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Builds one instance and one result, runs both actors concurrently on it, and records that
     * single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        ZIL_Result r = new ZIL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();

        // Each thread is joined before its throwable is read, so an exception from either actor is
        // rethrown here and the result is then never recorded.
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
        counter.record(r, 1);
    }

    /**
     * Times actor1 over a whole batch. internalRun returns the bytes allocated on this thread
     * during the loop: the second reading minus the first.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.size);
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            return (allocBefore - allocAfter);
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 variant, but each actor2 call writes into the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            return (allocBefore - allocAfter);
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one batch of the given size for stride sizing: res[0] accumulates bytes and res[1]
     * accumulates nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZIL_Result> counter;

        public TestResourceEstimator(Counter<ZIL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Sets up size fresh pairs, runs both actors across all of them on two threads, and
         * records every result.
         */
        @Override
        public void runWith(int size, long[] res) {
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZIL_Result[] rs = new ZIL_Result[size];
            for (int c = 0; c < size; c++) {
                StringTest s = new StringTest();
                ZIL_Result r = new ZIL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();

            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged; measuring carries on.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // pass
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // pass
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the whole-run allocation on top of both per-thread counts already added
            // above.
            res[0] += (endMem - startMem);
            res[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counter) throws Throwable {
        // The config drives the estimator with whatever batch sizes it chooses; this method only
        // supplies it.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers without joining them, once the test time has passed and stopping
     * has been signalled.
     */
    @Override
    @SuppressWarnings({"unchecked", "unused", "null"})
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // With strideSize 4 and strideCount 3 this gives 12 slots, which the workers visit as
        // strides [0,4), [4,8) and [8,12).
        int strideCount = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[strideCount];
        ZIL_Result[] rs = new ZIL_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            StringTest s = new StringTest();
            ZIL_Result r = new ZIL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first sync is never stopping, so at least one full pass always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, because every later WorkerSync copies this flag when it
        // is built.
        control.stopping = false;

        // Binding failures are swallowed, so the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // try to bind, in non-strict mode leave if cannot bind
            }
        }

        ArrayList<CounterThread<ZIL_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZIL_Result> c : threads) {
            c.start();
        }

        // A time of zero or less skips the sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers do not read this directly. The next WorkerSync they build carries it, and the
        // pass that uses that sync ends the loop.
        control.stopping = true;

        return threads;
    }

    /**
     * Records, with count 1, each result in worker c's half of the array. With size 12, c=0 covers
     * indexes 0 to 5 and c=1 covers 6 to 11.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> counter, StringTest[] ss, ZIL_Result[] rs, StringTest s, int size, int c) {
        int scap = (c) * size / 2;
        int ecap = (c + 1) * size / 2;
        for (int i = scap; i < ecap; i++) {
            ZIL_Result r = rs[i];
            StringTest s0 = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Like the final consume, but it also clears each test's copy field and resets r1, r2 and r3.
     * This way the next pass starts each pair from the same state.
     */
    public static void evbelix_consume_reinit(Counter<ZIL_Result> counter, StringTest[] ss, ZIL_Result[] rs, StringTest s, int size, int c) {
        int scap = (c) * size / 2;
        int ecap = (c + 1) * size / 2;
        for (int i = scap; i < ecap; i++) {
            ZIL_Result r = rs[i];
            StringTest s0 = ss[i];
                     s0.copy = null;
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = null;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner. It runs
     * actor1 over every slot, pass after pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest s;

        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops passes until the sync for a pass is stopping, and returns the counts for the
         * indexes in half 0.
         */
        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            int strideCount = config.strideSize * config.strideCount;
            int tc = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once here, so every checkpoint, the stopping check and postUpdate in this
                // pass go to the same sync.
                WorkerSync sync = workerSync;
                int usedCheckpoints = 0;
                for (int c0 = 0; c0 < strideCount; c0 += tc) {
                    int c1 = c0 + tc;
                    evbelix_stride_actor1(c0, c1);
                    // The value passed grows by two per stride, the same two given as the worker
                    // count when each WorkerSync is built.
                    usedCheckpoints += 2;
                    sync.awaitCheckpoint(usedCheckpoints);
                }
                // The stopping flag is checked only after the full array has been walked, so the
                // final pass is always complete before counting.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, strideCount, 0);
                }
                // Where tryStartUpdate returns true, this worker publishes the next sync with the
                // current stop request. postUpdate is then called on the old sync whatever the
                // outcome.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int c0, int c1) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            StringTest s0;
            for (int c = c0; c < c1; c += 1) {
                s0 = ss[c];
                s0.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
            }

            /**
             * Mirror of actor1 that calls actor2 with the matching result. It consumes half 1 of
             * the arrays and binds to affinity slot 1.
             */
            public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest s;

        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and checkpoint protocol as actor1, so both workers advance through strides and
         * replace the sync in step.
         */
        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int strideCount = config.strideSize * config.strideCount;
            int tc = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int usedCheckpoints = 0;
                for (int c0 = 0; c0 < strideCount; c0 += tc) {
                    int c1 = c0 + tc;
                    evbelix_stride_actor2(c0, c1);
                    usedCheckpoints += 2;
                    sync.awaitCheckpoint(usedCheckpoints);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, strideCount, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Walks indexes c0 up to, but not including, c1, pairing each test with the result at the
         * same index.
         */
        private void evbelix_stride_actor2(int c0, int c1) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            ZIL_Result r0;
            StringTest s0;
            for (int c = c0; c < c1; c += 1) {
                s0 = ss[c];
                r0 = rs[c];
                        int trp_r0 = r0.evbelix_trap;
                    s0.actor2(r0);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
            }

            }
