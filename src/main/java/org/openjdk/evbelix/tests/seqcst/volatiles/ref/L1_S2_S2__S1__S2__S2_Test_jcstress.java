/*
 * Runs four actor methods of L1_S2_S2__S1__S2__S2_Test against many instances at once and counts
 * the LLL_Result each instance ends with once its arbiter has run. sanityCheck first runs each
 * actor a single time on one instance, then hands a trial batch to config.adjustStrideCount.
 * internalRun allocates strideSize * strideCount instance/result pairs, starts four CounterThread
 * workers that all walk the same arrays stride by stride, sleeps for config.time, and then raises
 * control.stopping. Workers share the volatile workerSync. In each round they meet at checkpoints,
 * judge and reset a quarter of the instances, and one of them installs a fresh WorkerSync that
 * carries the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2_S2__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLL_Result> {

    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate. It is volatile so that the replacement written by one worker is seen by the
     * others when they read the field at the top of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2_S2__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs first, so an exception thrown by an actor or the arbiter on a single
     * instance surfaces before any batch is allocated for the resource estimate.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLL_Result> result) throws java.lang.Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * The t field is always given null in this file; only s and r are used. purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test t; L1_S2_S2__S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S2__S2_Test t, L1_S2_S2__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            // Only actor1 receives the result object; the other three actors are called with no
            // arguments.
            s.actor1(r);
        }
        /**
         * Called after join in evbelix_sanityCheck_API, so the test and result are no longer
         * reachable through this thread object.
         */
        @Override
        public void purge() { t = null; s = null; r = null; }
    }


    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test t; L1_S2_S2__S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S2__S2_Test t, L1_S2_S2__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() { t = null; s = null; r = null; }
    }


    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test t; L1_S2_S2__S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S2__S2_Test t, L1_S2_S2__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() { t = null; s = null; r = null; }
    }


    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test t; L1_S2_S2__S1__S2__S2_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S2__S2_Test t, L1_S2_S2__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4();
        }
        @Override
        public void purge() { t = null; s = null; r = null; }
    }


    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLL_Result> result) throws Throwable {
        // A single fresh instance and result are shared by all four threads, so each actor runs
        // exactly once against the same state.
        L1_S2_S2__S1__S2__S2_Test test = new L1_S2_S2__S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads are started before any is joined, so the actors can overlap; their
        // order is left to the scheduler.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // The joins run in actor order and rethrow the first stored throwable found. A failure in
        // t1 therefore stops the method before t2 through t4 are checked or purged.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();

        // arbiter runs only after all four joins have returned without a throwable, so it sees
        // every actor's writes. The single outcome is recorded once into the caller's counter.
        test.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Times nothing and returns only the bytes allocated on its own thread while actor1 runs
     * across all size instances. tStart is read before the loop and subtracted after it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        /**
         * Walks indices 0 to size-1 in order. Each instance gets its own result slot r[c], so
         * there is no sharing between indices.
         */
        private void evbelix_check_actor1(L1_S2_S2__S1__S2__S2_Test[] tests, LLL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1(r[c]);
            }
        }
        /**
         * size is kept because it is a primitive; only the two array references are dropped.
         */
        @Override
        public void purge() { ss = null; rs = null; }
    }


    /**
     * Same allocation measurement as the actor1 variant, but actor2 takes no result, so rs is
     * carried and never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor2(L1_S2_S2__S1__S2__S2_Test[] tests, LLL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }


    /**
     * Mirrors the actor2 variant for actor3: allocation is measured around one pass over all
     * instances, and rs is unused.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor3(L1_S2_S2__S1__S2__S2_Test[] tests, LLL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }


    /**
     * Mirrors the actor2 variant for actor4: allocation is measured around one pass over all
     * instances, and rs is unused.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss; LLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long tStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor4(L1_S2_S2__S1__S2__S2_Test[] tests, LLL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }


    /**
     * Trial runner handed to config.adjustStrideCount. Each runWith call runs one complete batch
     * of the given size and records its outcomes into the same counter that sanityCheck received.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * results is accumulated into, never reset. Slot 0 collects bytes and slot 1 collects
         * nanoseconds, so repeated calls with the same array add up.
         */
        public void runWith(int size, long[] results) {
            // Both start marks are taken before the arrays are allocated, so array and object
            // creation count toward the elapsed time and the allocated bytes.
            long tStart = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();

            L1_S2_S2__S1__S2__S2_Test[] tests = new L1_S2_S2__S1__S2__S2_Test[size];
            LLL_Result[] results_ = new LLL_Result[size];

            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S2__S2_Test t = new L1_S2_S2__S1__S2__S2_Test();
                results_[c] = new LLL_Result();
                tests[c] = t;
            }

            // The four threads share the same tests and results_ arrays. Each walks every index,
            // so every instance sees all four actors.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results_, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results_, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results_, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results_, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each worker's own allocation delta is added to results[0] as it is joined;
            // results[0] also gets the whole-batch delta further down.
            try {
                t1.join(); results[0] += t1.result(); t1.purge();
            } catch (InterruptedException e) { /* should not happen */ }
            try {
                t2.join(); results[0] += t2.result(); t2.purge();
            } catch (InterruptedException e) { /* should not happen */ }
            try {
                t3.join(); results[0] += t3.result(); t3.purge();
            } catch (InterruptedException e) { /* should not happen */ }
            try {
                t4.join(); results[0] += t4.result(); t4.purge();
            } catch (InterruptedException e) { /* should not happen */ }

            // Arbitration waits until every thread has been joined, so each result holds the final
            // values of all four actors.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results_[c]);
            }
            // Every instance contributes exactly one count, so a batch of size n adds n records to
            // the counter.
            for (int c = 0; c < size; c++) {
                counter.record(results_[c], 1);
            }

            long tEnd = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();

            // The whole-run delta measured on this thread, covering allocation, arbitration and
            // recording, is added on top of the per-thread sums gathered above.
            results[0] += memEnd - memStart;
            results[1] += tEnd - tStart;
        }
    }

    /**
     * What the stride count becomes depends on adjustStrideCount, which receives an estimator
     * bound to this counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLL_Result> result) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Returns the four started workers without joining them. Each worker's Counter is produced by
     * its own internalRun once it sees a stopping sync.
     */
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> internalRun() {

        // With strideSize 256 and strideCount 40, for example, size is 10240. Every worker reuses
        // these same 10240 pairs in each round.
        int size = config.strideSize * config.strideCount;
        L1_S2_S2__S1__S2__S2_Test[] tests = new L1_S2_S2__S1__S2__S2_Test[size];
        LLL_Result[] results = new LLL_Result[size];
        for (int i = 0; i < size; i++) {
            tests[i] = new L1_S2_S2__S1__S2__S2_Test();
            results[i] = new LLL_Result();
        }

        // The first sync starts with stopping false and a party count of 4, one per worker. That
        // count matches the step of 4 the workers add to their checkpoint target.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Each replacement WorkerSync copies control.stopping
        // when it is created, so this flag decides whether later rounds stop.
        control.stopping = false;

        // Binding failures are ignored, and the run continues on whatever processors the system
        // picks.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // bad luck
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> threads = new java.util.ArrayList<>(4);

        // s is passed as null; the workers read only ss and rs.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // With config.time at 0 or below there is no sleep, so stopping is raised immediately
        // after the threads start and the workers finish at the end of a round. An interrupted
        // sleep also ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers never read this flag directly. It reaches them only through the next WorkerSync
        // created by tryStartUpdate, so at least one more round runs after it is set.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass for worker id: judges and records its slice without clearing fields, because no
     * further round follows. sample is not used.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLL_Result> counter, L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test sample, int size, int id) {
        // Splits [0, size) into four contiguous slices by integer division. For size 10 the slices
        // are [0,2), [2,5), [5,7) and [7,10), which cover every index exactly once. The products
        // id*size and (id+1)*size are computed in int.
        int sIdx   = (id * size) / 4;
        int sLimit = (id + 1) * size / 4;
        for (int i = sIdx; i < sLimit; i++) {
            LLL_Result r = rs[i];
            L1_S2_S2__S1__S2__S2_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final. Each instance in the slice is judged and recorded,
     * and then its fields are set to null so the next round starts from null references.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLL_Result> counter, L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test sample, int size, int id) {
        int sIdx   = (id * size) / 4;
        int sLimit = (id + 1) * size / 4;
        for (int i = sIdx; i < sLimit; i++) {
            LLL_Result r = rs[i];
            L1_S2_S2__S1__S2__S2_Test t = ss[i];
            t.arbiter(r);
            // x1 and x2 are cleared only after arbiter has read them, so the verdict reflects this
            // round's actor writes.
            t.x1 = null;
            t.x2 = null;
            counter.record(r, 1);
            // The result fields are nulled after record has been called with r. Reordering these
            // steps would hand record a result with its values already cleared.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Runs actor1 on every instance in each round, and is the only worker that passes result
     * objects to its actor. As worker id 0 it consumes the first quarter of the arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;

        }
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until it picks up a sync whose stopping flag is set. The returned counter
         * holds only slice 0's outcomes from every round.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            // Each worker binds to its own entry of localAffinityMap, and this one uses index 0.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement installed during this round
                // takes effect only at the next loop start.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // size is strideCount whole strides, so the last stride ends exactly at size. With
                // strideCount 3 the checkpoint targets are 4, 8 and 12.
                for (int schedRelease = 0; schedRelease < size; schedRelease += stride) {
                    int schedTease  = schedRelease + stride;
                    evbelix_stride_actor1(schedRelease, schedTease);
                    // The target grows by 4 per stride, one step for each of the four workers per
                    // stride.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop check follows the last checkpoint of the round, so the slice is
                // consumed only after all strides have been issued.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Slice 0 is not necessarily the set of instances this thread just ran; all four
                // workers touch every index, and the id only divides up the arbitration work.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true installs the next sync.
                // Passing control.stopping is how the stop request reaches the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, including the one that installed the replacement, on the
                // sync it used this round.
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int sIdx, int sLimit) {
            // The fields are copied into locals once per stride rather than read on every
            // iteration.
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = sIdx; i < sLimit; i++) {
                L1_S2_S2__S1__S2__S2_Test t = ss[i];
                LLL_Result r = rs[i];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                // The value read into evbelix_trap is never used afterward.
                t.actor1(r);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Runs actor2 on every instance without using results; as worker id 1 it consumes the second
     * quarter of the arrays and binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;

        }
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int schedRelease = 0; schedRelease < size; schedRelease += stride) {
                    int schedTease  = schedRelease + stride;
                    evbelix_stride_actor2(schedRelease, schedTease);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // Any of the four workers may win this race, so which thread installs the next
                // sync can change from round to round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Walks [sIdx, sLimit). The rs local is loaded but never read, because actor2 takes no
         * result.
         */
        private void evbelix_stride_actor2(int sIdx, int sLimit) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = sIdx; i < sLimit; i++) {
                L1_S2_S2__S1__S2__S2_Test t = ss[i];
                t.actor2();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Runs actor3 on every instance; as worker id 2 it consumes the third quarter of the arrays
     * and binds to localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;

        }
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1: strides with checkpoints, then a stop check, then slice
         * consumption and a possible sync replacement.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int schedRelease = 0; schedRelease < size; schedRelease += stride) {
                    int schedTease  = schedRelease + stride;
                    evbelix_stride_actor3(schedRelease, schedTease);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Walks [sIdx, sLimit) calling actor3. rs is copied into a local but never used.
         */
        private void evbelix_stride_actor3(int sIdx, int sLimit) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = sIdx; i < sLimit; i++) {
                L1_S2_S2__S1__S2__S2_Test t = ss[i];
                t.actor3();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Runs actor4 on every instance; as worker id 3 it consumes the last quarter of the arrays,
     * which ends at size, and binds to localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.s = s;

        }
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * The loop ends only by returning once a stopping sync is observed; there is no other
         * exit.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int schedRelease = 0; schedRelease < size; schedRelease += stride) {
                    int schedTease  = schedRelease + stride;
                    evbelix_stride_actor4(schedRelease, schedTease);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                // The new sync again counts 4 workers, so every worker must keep taking part in
                // each round for the checkpoint targets to line up.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Walks [sIdx, sLimit) calling actor4. rs is copied into a local but never used.
         */
        private void evbelix_stride_actor4(int sIdx, int sLimit) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = sIdx; i < sLimit; i++) {
                L1_S2_S2__S1__S2__S2_Test t = ss[i];
                t.actor4();
            }
        }
        @Override
        public void purge() { ss = null; rs = null; s = null; }
    }

}
