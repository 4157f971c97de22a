/*
 * Drives a four-actor concurrency test over S1__S1_L1__S2__S2_S1_Test objects and tallies the
 * III_Result outcomes in Counter instances. sanityCheck first runs every actor once on a single
 * object. It then hands a resource estimator to config, and the estimator runs, times and measures
 * allocation of whole batches. internalRun builds strideSize*strideCount test/result pairs and
 * starts four CounterThread workers, each applying one actor to every pair stride by stride; it
 * waits config.time milliseconds and then sets control.stopping. The workers share the arrays and
 * the volatile workerSync; after each full pass each worker judges and records its own quarter of
 * the pairs, and the pass run under a barrier that carries stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The inherited config and control fields supply sizes, timing, affinity settings and the stop
 * flag used throughout.
 */
public final class S1__S1_L1__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current pass of the four workers. Whichever worker wins tryStartUpdate
     * replaces it between passes, and it is volatile so each worker reading it at the top of a
     * pass sees the newest instance.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> evbelix_counter) throws Throwable {
        evbelix_sanityCheck_API(evbelix_counter);
        evbelix_sanityCheck_Resource(evbelix_counter);
    }

    /**
     * Thread that calls actor1 once on the shared object; purge drops its references after the
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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

    /**
     * Thread that calls actor2 once on the shared object; it is the only API-check actor given the
     * shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
     * Thread that calls actor3 once on the shared object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Thread that calls actor4 once on the shared object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once against one object and one result, then judges and records that
     * single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> evbelix_counter) throws Throwable {
        S1__S1_L1__S2__S2_S1_Test s = new S1__S1_L1__S2__S2_S1_Test();
        III_Result r = new III_Result();
        // The first argument is null; each thread's internalRun reads only s, plus r for actor2.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same object.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in order, and the first throwable found is rethrown. The later threads are
        // then left unjoined and unpurged, and the arbiter is skipped.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // arbiter runs only after all four joins, so by Java's join rule it sees every actor's
        // writes; the outcome is recorded with a count of one.
        s.arbiter(r);
        evbelix_counter.record(r, 1L);
    }

    /**
     * Applies actor1 to every object in the batch and returns the bytes reported around that loop
     * as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of two readings; for example, 1000 before and 1400
            // after gives 400.
            return after - before;
        }

        /**
         * count is the batch size, so ss needs at least count entries.
         */
        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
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
     * Applies actor2 to every pair in the batch and returns the bytes reported around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                // Each object is paired with the result at the same index; ss and rs are parallel
                // arrays.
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
     * Applies actor3 to every object in the batch and returns the bytes reported around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Applies actor4 to every object in the batch and returns the bytes reported around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount. Each runWith call runs one full batch of size pairs, adds
     * measured bytes to bytes[0] and elapsed nanoseconds to bytes[1], and records every outcome
     * into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> evbelix_counter;

        public TestResourceEstimator(Counter<III_Result> evbelix_counter) {
            this.evbelix_counter = evbelix_counter;
        }

        @Override
        public void runWith(int size, long[] bytes) {
            // Time and allocation are sampled before the arrays are built, so batch setup counts
            // toward both totals.
            long beforeTime = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1__S2__S2_S1_Test[] ss = new S1__S1_L1__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
    
            // Each index gets its own new test object and result, so actors at different indices
            // never share state.
            for (int c = 0; c < size; c++) {
                S1__S1_L1__S2__S2_S1_Test s = new S1__S1_L1__S2__S2_S1_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Every thread receives the whole batch, so each of the four actors visits every pair.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each thread's own allocation figure is added to bytes[0] as it is joined. If a join
            // is interrupted, that thread adds nothing and is not purged.
            try {t1.join(); bytes[0] += t1.result(); t1.purge();} catch (InterruptedException ie) {}
            try {t2.join(); bytes[0] += t2.result(); t2.purge();} catch (InterruptedException ie) {}
            try {t3.join(); bytes[0] += t3.result(); t3.purge();} catch (InterruptedException ie) {}
            try {t4.join(); bytes[0] += t4.result(); t4.purge();} catch (InterruptedException ie) {}

            // Arbitration starts only after all four joins, so every pair holds its final values.
            // Recording follows in a separate loop.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                evbelix_counter.record(rs[c], 1L);
            }
            
            long afterTime = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();

            // This whole-run figure is added on top of the per-thread figures already summed, so
            // bytes[0] grows by both amounts.
            bytes[0] += (after - before);
            // Elapsed time covers setup, all four actors, arbitration and recording.
            bytes[1] += (afterTime - beforeTime);
        }
    }

    /**
     * Whatever batches config.adjustStrideCount runs through the estimator record their outcomes
     * into evbelix_counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> evbelix_counter) throws Throwable {
        // Resource usage test: estimate what is the per-instance footprint
        config.adjustStrideCount(new TestResourceEstimator(evbelix_counter));
    }

    /**
     * Sets up and launches the measured run, and returns the worker threads once stopping has been
     * set. Outcomes come from each thread's own Counter, not from this method.
     */
    public java.util.ArrayList<CounterThread<III_Result>> internalRun() { 
        // Gives the total pair count. For example, strideSize 3 and strideCount 4 give 12, which
        // every worker walks as strides 0-2, 3-5, 6-8 and 9-11.
        int evbelix_size_l1 = config.strideSize*config.strideCount;
        S1__S1_L1__S2__S2_S1_Test[] evbelix_ss = new S1__S1_L1__S2__S2_S1_Test[evbelix_size_l1];
        III_Result[] evbelix_rs = new III_Result[evbelix_size_l1];
        // All pairs are allocated up front. The same objects are reused on every pass and reset
        // between passes by evbelix_consume_reinit.
        for (int evbelix_c = 0; evbelix_c < evbelix_size_l1; evbelix_c++) {
            S1__S1_L1__S2__S2_S1_Test evbelix_sample = new S1__S1_L1__S2__S2_S1_Test();
            III_Result evbelix_r = new III_Result();
            evbelix_ss[evbelix_c] = evbelix_sample;
            evbelix_rs[evbelix_c] = evbelix_r;
        }
        // The first barrier is built with stopping false, so no worker can stop after its first
        // pass. A stop is seen only through a later WorkerSync that copies control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so replacement barriers built during the run carry
        // false until the wait below ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        java.util.ArrayList<CounterThread<III_Result>> evbelix_threads = new java.util.ArrayList<CounterThread<III_Result>>(4);
        // Each worker class fixes its own tid, 0 for actor1 through 3 for actor4, which selects
        // its quarter of the pairs and its affinity map entry. The null third argument leaves each
        // worker's test field null.
        evbelix_threads.add(new EvbelixThread_actor1(evbelix_ss, evbelix_rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(evbelix_ss, evbelix_rs, null));
        evbelix_threads.add(new EvbelixThread_actor3(evbelix_ss, evbelix_rs, null));
        evbelix_threads.add(new EvbelixThread_actor4(evbelix_ss, evbelix_rs, null));
        for (CounterThread<III_Result> evbelix_t : evbelix_threads) {
            evbelix_t.start();
        }
        // With time 0 or less, stopping is set at once. Workers still run at least two passes,
        // because the first barrier always carries false.
        if (config.time > 0) {
            try {
                // An interrupt ends the wait early; the run is shorter but stops the same way.
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // safe to ignore
            }
        }
        // Workers never read this flag directly. It takes effect when the next replacement
        // WorkerSync copies it, and workers stop at the end of the pass run under that barrier.
        control.stopping = true;
        return evbelix_threads;
    }
    
    /**
     * Final tally for one worker's quarter of the pairs. Each pair is judged and recorded without
     * a reset, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> evbelix_counter, S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] evbelix_rs, S1__S1_L1__S2__S2_S1_Test s, int size, int tid) {
        // Slice bounds come from integer division. With size 10, tids 0 to 3 get [0,2), [2,5),
        // [5,7) and [7,10), covering each index exactly once. The products are int, so 4*size must
        // fit in an int.
        int evbelix_from = tid*size/4;
        int evbelix_to = (tid+1)*size/4;
        for (int evbelix_c = evbelix_from; evbelix_c < evbelix_to; evbelix_c++) {
            III_Result r = evbelix_rs[evbelix_c];
            S1__S1_L1__S2__S2_S1_Test evbelix_s = evbelix_ss[evbelix_c];
            evbelix_s.arbiter(r);
            evbelix_counter.record(r, 1L);
        }
    }
    
    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After judging and recording each
     * pair, it zeroes the test and result fields the next pass will write.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> evbelix_counter, S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] evbelix_rs, S1__S1_L1__S2__S2_S1_Test s, int size, int tid) {
        int evbelix_from = tid*size/4;
        int evbelix_to = (tid+1)*size/4;
        for (int evbelix_c = evbelix_from; evbelix_c < evbelix_to; evbelix_c++) {
            III_Result r = evbelix_rs[evbelix_c];
            S1__S1_L1__S2__S2_S1_Test evbelix_s = evbelix_ss[evbelix_c];
            evbelix_s.arbiter(r);
            // The reset must come after arbiter, which needs this pass's values.
            evbelix_s.x1 = 0;
            evbelix_s.x2 = 0;
            // Recording comes before the result fields are cleared, so the tallied outcome holds
            // this pass's values.
            evbelix_counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Worker with tid 0. It applies actor1 to every pair stride by stride, waits at a WorkerSync
     * checkpoint after each stride, and returns a Counter filled from the first quarter of the
     * pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = evbelix_ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over the pairs until a pass ends under a barrier whose stopping flag
         * is set.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            WorkerSync evbelix_workerSync;
            int checkpoint, evbelix_i;
            int evbelix_size_l1 = config.strideSize*config.strideCount;
            int evbelix_check = config.strideSize;
            // Each worker owns its counter, and only its own quarter of the pairs is recorded into
            // it.
            Counter<III_Result> evbelix_counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Uses entry 0 of the affinity map. Unlike the try-bind in internalRun, an
                // exception here is not caught and propagates out of internalRun.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the whole pass, including the stop check, uses one
                // barrier even if another worker publishes a new one.
                evbelix_workerSync = workerSync;
                checkpoint = 0;
                for (evbelix_i = 0; evbelix_i < evbelix_size_l1; evbelix_i += evbelix_check) {
                    evbelix_stride_actor1(evbelix_i, evbelix_i + evbelix_check);
                    // The target grows by 4 per stride, matching the four parties given to
                    // WorkerSync; with 4 strides the targets are 4, 8, 12 and 16.
                    checkpoint += 4;
                    evbelix_workerSync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this barrier was built, so all four workers holding it
                // take the same branch.
                if (evbelix_workerSync.stopping) {
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 0);
                    return evbelix_counter;
                }
                // This worker's quarter is judged, recorded and reset before any new barrier is
                // published.
                S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // barrier, which copies control.stopping at that moment.
                if (evbelix_workerSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls this after its reinit work, including the one that published
                // the new barrier.
                evbelix_workerSync.postUpdate();
            }
        }

        /**
         * Calls actor1 on indices [c, e). The bounds stay in range because the total is a whole
         * number of strides.
         */
        private void evbelix_stride_actor1(int evbelix_c, int evbelix_e) {
            S1__S1_L1__S2__S2_S1_Test[] evbelix_ss = this.ss;
            III_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_c; evbelix_i < evbelix_e; evbelix_i++) {
                evbelix_ss[evbelix_i].actor1();
            }
        }

        /**
         * Drops the array references after the run; the Counter already returned is a separate
         * object and keeps its tallies.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker with tid 1. It applies actor2 with the matching result to every pair, waits at a
     * checkpoint after each stride, and records the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = evbelix_ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            WorkerSync evbelix_workerSync;
            int checkpoint, evbelix_i;
            int evbelix_size_l1 = config.strideSize*config.strideCount;
            int evbelix_check = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Uses entry 1 of the affinity map; an exception here is not caught.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                evbelix_workerSync = workerSync;
                checkpoint = 0;
                for (evbelix_i = 0; evbelix_i < evbelix_size_l1; evbelix_i += evbelix_check) {
                    evbelix_stride_actor2(evbelix_i, evbelix_i + evbelix_check);
                    checkpoint += 4;
                    evbelix_workerSync.awaitCheckpoint(checkpoint);
                }
                if (evbelix_workerSync.stopping) {
                    // tid 1 selects the second quarter of the pairs; with size 10 that is [2,5).
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 1);
                    return evbelix_counter;
                }
                S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 1);
                if (evbelix_workerSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_workerSync.postUpdate();
            }
        }

        /**
         * Calls actor2 on indices [c, e), passing each pair's own result object.
         */
        private void evbelix_stride_actor2(int evbelix_c, int evbelix_e) {
            S1__S1_L1__S2__S2_S1_Test[] evbelix_ss = this.ss;
            III_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_c; evbelix_i < evbelix_e; evbelix_i++) {
                S1__S1_L1__S2__S2_S1_Test evbelix_s = evbelix_ss[evbelix_i];
                // Taken from the same index as the test object, since rs and ss are parallel.
                III_Result evbelix_r = rs[evbelix_i];
                int evbelix_dummy = evbelix_r.evbelix_trap; // force a null check of evbelix_r
                evbelix_s.actor2(evbelix_r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker with tid 2. It applies actor3 to every pair, waits at a checkpoint after each stride,
     * and records the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = evbelix_ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            WorkerSync evbelix_workerSync;
            int checkpoint, evbelix_i;
            int evbelix_size_l1 = config.strideSize*config.strideCount;
            int evbelix_check = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Uses entry 2 of the affinity map; an exception here is not caught.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                evbelix_workerSync = workerSync;
                checkpoint = 0;
                for (evbelix_i = 0; evbelix_i < evbelix_size_l1; evbelix_i += evbelix_check) {
                    evbelix_stride_actor3(evbelix_i, evbelix_i + evbelix_check);
                    checkpoint += 4;
                    evbelix_workerSync.awaitCheckpoint(checkpoint);
                }
                if (evbelix_workerSync.stopping) {
                    // tid 2 selects the third quarter of the pairs; with size 10 that is [5,7).
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 2);
                    return evbelix_counter;
                }
                S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 2);
                if (evbelix_workerSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_workerSync.postUpdate();
            }
        }

        /**
         * Calls actor3 on indices [c, e); results are not touched here.
         */
        private void evbelix_stride_actor3(int evbelix_c, int evbelix_e) {
            S1__S1_L1__S2__S2_S1_Test[] evbelix_ss = this.ss;
            III_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_c; evbelix_i < evbelix_e; evbelix_i++) {
                evbelix_ss[evbelix_i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker with tid 3. It applies actor4 to every pair, waits at a checkpoint after each stride,
     * and records the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S1_Test[] evbelix_ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = evbelix_ss;
            this.rs = rs;
            this.test = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            WorkerSync evbelix_workerSync;
            int checkpoint, evbelix_i;
            int evbelix_size_l1 = config.strideSize*config.strideCount;
            int evbelix_check = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Uses entry 3 of the affinity map; an exception here is not caught.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                evbelix_workerSync = workerSync;
                checkpoint = 0;
                for (evbelix_i = 0; evbelix_i < evbelix_size_l1; evbelix_i += evbelix_check) {
                    evbelix_stride_actor4(evbelix_i, evbelix_i + evbelix_check);
                    checkpoint += 4;
                    evbelix_workerSync.awaitCheckpoint(checkpoint);
                }
                if (evbelix_workerSync.stopping) {
                    // tid 3 selects the last quarter, whose upper bound (3+1)*size/4 equals size,
                    // so the final index is always covered.
                    S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 3);
                    return evbelix_counter;
                }
                S1__S1_L1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(evbelix_counter, this.ss, this.rs, this.test, evbelix_size_l1, 3);
                if (evbelix_workerSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_workerSync.postUpdate();
            }
        }

        /**
         * Calls actor4 on indices [c, e); results are not touched here.
         */
        private void evbelix_stride_actor4(int evbelix_c, int evbelix_e) {
            S1__S1_L1__S2__S2_S1_Test[] evbelix_ss = this.ss;
            III_Result[] rs = this.rs;
            for (int evbelix_i = evbelix_c; evbelix_i < evbelix_e; evbelix_i++) {
                evbelix_ss[evbelix_i].actor4();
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
