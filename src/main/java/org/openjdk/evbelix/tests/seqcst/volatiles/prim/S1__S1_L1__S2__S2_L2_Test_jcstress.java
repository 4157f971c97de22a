/*
 * Drives one concurrency test over S1__S1_L1__S2__S2_L2_Test objects with four threads, each
 * calling a different actor method on the same instances, and tallies the IIII_Result outcomes
 * that arbiter fills in. sanityCheck first runs every actor once on a single shared instance, then
 * hands config.adjustStrideCount a TestResourceEstimator that times trial runs and measures their
 * allocation. internalRun then allocates strideSize*strideCount instance/result pairs, starts the
 * four workers and sleeps for config.time before raising control.stopping. Workers walk the arrays
 * stride by stride, pausing at a WorkerSync checkpoint after each stride. After each full pass,
 * each worker arbitrates, records and resets its own quarter of the arrays, and one worker
 * installs a fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Inner worker classes below are non-static, so they read config, control and workerSync from this
 * runner instance; the static nested check classes take everything through their constructors.
 */
public final class S1__S1_L1__S2__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Every worker reads this once per pass into a local. The first worker whose tryStartUpdate
     * succeeds replaces it, and volatile makes the new instance visible to the others when they
     * begin their next pass.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L1__S2__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The one-shot API check runs before the resource estimate, so an exception from any actor or
     * from arbiter surfaces before stride counts are sized. Outcomes from both checks go into the
     * same counter.
     */
    @Override
   public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance. actor1 and actor3 take no result argument, while
     * actor2 and actor4 are handed r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops references after the join so the test object and result can be collected while
            // the thread object itself is still reachable.
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but passes the shared result r to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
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
     * Same shape again, calling actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape again, passing the shared result r to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S2__S2_L2_Test t;
        S1__S1_L1__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L2_Test t, S1__S1_L1__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Builds one instance and one result shared by all four threads, so the actors race on a
     * single object exactly once. Threads are joined in order 1 to 4, and the first non-null
     * throwable is rethrown at once; in that case the later threads are not joined or purged. Only
     * when all four finish without error does arbiter run, and a single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_L2_Test s = new S1__S1_L1__S2__S2_L2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join so their actor calls can overlap.
        t1.start(); t2.start(); t3.start(); t4.start();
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
        // arbiter runs only after every join, so under the Java memory model it sees all four
        // actors' effects.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Resource-check thread for actor1. It runs actor1 on every instance in ss[0..max) and returns
     * the difference between two allocated-byte readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int max;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int max) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.max = max;
        }

        @Override
        public long internalRun() {
            // Readings bracket only the loop, so thread start-up falls outside the measured span.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, max);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        /**
         * Walks indices 0 to max-1 in order. ss must hold at least max entries, which runWith
         * guarantees by sizing both arrays to max.
         */
        private void evbelix_check_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] r, int max) {
            for (int i = 0; i < max; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // Only the array references are cleared; max keeps its value.
            ss = null; rs = null;
        }
    }

    /**
     * Same pattern for actor2, passing rs[i] so each instance writes into the result paired with
     * it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int max;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int max) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.max = max;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, max);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] r, int max) {
            for (int i = 0; i < max; i++) {
                ss[i].actor2(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same pattern for actor3, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int max;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int max) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.max = max;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, max);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] r, int max) {
            for (int i = 0; i < max; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same pattern for actor4, passing rs[i] alongside ss[i].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int max;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int max) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.max = max;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, max);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] r, int max) {
            for (int i = 0; i < max; i++) {
                ss[i].actor4(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith call performs one complete trial with max
     * fresh pairs and adds its costs into the caller's results array. Every trial outcome is
     * recorded in the counter given at construction.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] accumulates bytes and results[1] accumulates nanoseconds. Both are added to
         * rather than assigned, so repeated calls sum up. Example: a trial whose threads report
         * 1,000, 2,000, 0 and 500 bytes and whose whole span allocates 40,000 bytes adds 43,500 to
         * results[0].
         */
        @Override
        public void runWith(int max, long[] results) {
            // Baselines are taken before the arrays are built, so allocating the max pairs counts
            // toward both totals.
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1__S2__S2_L2_Test[] ss = new S1__S1_L1__S2__S2_L2_Test[max];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[max];
            // Index c pairs ss[c] with rs[c], and the resource threads rely on that pairing.
            for (int c = 0; c < max; c++) {
                S1__S1_L1__S2__S2_L2_Test s = new S1__S1_L1__S2__S2_L2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, max);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, max);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, max);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, max);

            // All four start before the joins, so the actors overlap on the same instances as in
            // internalRun.
            t1.start(); t2.start(); t3.start(); t4.start();
            // An interrupted join skips both this thread's byte tally and its purge; the following
            // threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do not update results
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do not update results
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do not update results
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do not update results
            }

            // Arbitration runs only after all joins, so each result reflects the completed actor
            // calls. It is a separate pass from recording.
            for (int c = 0; c < max; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < max; c++) {
                counter.record(rs[c], 1L);
            }

            // End readings come after arbitration and recording, so their cost is part of the
            // measured trial.
            long newTime = System.nanoTime();
            long newBytes = AllocProfileSupport.getAllocatedBytes();

            // results[0] thus receives the per-thread deltas above plus this whole-trial delta.
            results[0] += (newBytes - bytes);
            results[1] += (newTime - time);
        }

    }
    /**
     * Passes the estimator to config.adjustStrideCount. The counter handed through collects the
     * outcomes of every trial it runs.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates max = strideSize * strideCount pairs, for example 100 * 10 = 1,000, and starts
     * four workers that share the same arrays. It returns them without joining once the run time
     * has passed and control.stopping is set; each worker's internalRun yields its own Counter.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        int max = config.strideSize * config.strideCount;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[max];
        S1__S1_L1__S2__S2_L2_Test[] ss = new S1__S1_L1__S2__S2_L2_Test[max];
        for (int c = 0; c < max; c++) {
            ss[c] = new S1__S1_L1__S2__S2_L2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // The first WorkerSync is built with stopping false for 4 parties, so at least one full
        // pass and one consume_reinit happen even with a zero run time. Later instances copy
        // control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because workers copy this flag into each new
        // WorkerSync they create.
        control.stopping = false;
        // A binding failure on this thread is ignored. Workers bind themselves separately to their
        // localAffinityMap entries.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        java.util.ArrayList<CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With time zero or less there is no sleep and stopping is raised at once. Workers still
        // finish their current pass, and they end only after a pass run on a WorkerSync built
        // while the flag was true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // created by a tryStartUpdate winner.
        control.stopping = true;
        return threads;
    }
    /**
     * Thread t arbitrates and records its quarter [t*max/4, (t+1)*max/4) after the last pass,
     * resetting nothing. Multiplying before dividing makes the four slices tile the array with no
     * gap or overlap: for max = 10 the bounds are 0, 2, 5, 7 and 10.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test s, int max, int t) {
        int begin = t * max / 4;
        int end = (t + 1) * max / 4;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Over thread t's quarter, this arbitrates each pair, zeroes x1 and x2 on the test object,
     * records the result and then zeroes r1 to r4, readying both for the next pass. The slices are
     * disjoint, so the four workers can run this at the same time without touching the same index.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test s, int max, int t) {
        int begin = t * max / 4;
        int end = (t + 1) * max / 4;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            S1__S1_L1__S2__S2_L2_Test s_c = ss[c];
            s_c.arbiter(r);
            s_c.x1 = 0;
            s_c.x2 = 0;
            // The record call sits before the zeroing, so it receives the result with this pass's
            // values still in place.
            counter.record(r, 1L);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It shares ss and rs with the other three workers, each calling its own
     * actor on the same index, and builds its own Counter from its quarter of the arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test test;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each outer iteration is one pass over all max pairs. The worker runs its actor stride by
         * stride, waiting at a checkpoint after each stride, then either stops or consumes and
         * resets its quarter before taking part in the WorkerSync swap.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int max = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; slots 1 to 3 go to the other
                // workers in order.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Copied once per pass, so the whole pass, including tryStartUpdate and
                // postUpdate, uses one instance even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Because max is strideSize * strideCount, batches end exactly at max. For
                // example, stride 100 and max 1,000 give ten batches and checkpoints 4, 8, ... 40.
                for (int batchStart = 0; batchStart < max; batchStart += stride) {
                    evbelix_stride_actor1(batchStart, batchStart + stride);
                    // The step of 4 matches the four parties the WorkerSync was built with.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full pass, so the last pass's results are left for
                // evbelix_ni_consume_final instead of being reset.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, max, 0);
                // Only the worker that wins tryStartUpdate installs the next WorkerSync, which
                // takes the current control.stopping value. The other workers keep using their
                // local sync.
                if (sync.tryStartUpdate()) {
                    S1__S1_L1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls this, winner or not, on the sync used for this pass.
                sync.postUpdate();
            }
            // Results of the final pass are arbitrated and recorded but not reset.
            evbelix_ni_consume_final(counter, ss, rs, null, max, 0);
            return counter;
        }

        /**
         * The array fields are read into locals once before the loop; c covers [begin, end) of the
         * current batch.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            S1__S1_L1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same structure as actor1's worker, but it uses affinity slot 1 and quarter 1, and passes
     * rs[c] to actor2.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test test;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int max = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int batchStart = 0; batchStart < max; batchStart += stride) {
                    evbelix_stride_actor2(batchStart, batchStart + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 1 covers indices max/4 up to 2*max/4, for example indices 2 to 4 when
                // max is 10.
                evbelix_consume_reinit(counter, ss, rs, null, max, 1);
                if (sync.tryStartUpdate()) {
                    S1__S1_L1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, max, 1);
            return counter;
        }

        /**
         * Each instance is paired with the result at the same index, so actor2 writes into the
         * result that arbiter and the counter later read for that index.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            S1__S1_L1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                S1__S1_L1__S2__S2_L2_Test m = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                m.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same structure as actor1's worker, but it uses affinity slot 2 and quarter 2, and calls
     * actor3 with no result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test test;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int max = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int batchStart = 0; batchStart < max; batchStart += stride) {
                    evbelix_stride_actor3(batchStart, batchStart + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 2 covers indices 2*max/4 up to 3*max/4, for example indices 5 and 6 when
                // max is 10.
                evbelix_consume_reinit(counter, ss, rs, null, max, 2);
                if (sync.tryStartUpdate()) {
                    S1__S1_L1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, max, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int begin, int end) {
            S1__S1_L1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same structure as actor1's worker, but it uses affinity slot 3 and quarter 3, and passes
     * rs[c] to actor4.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L1__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L1__S2__S2_L2_Test test;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int max = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int batchStart = 0; batchStart < max; batchStart += stride) {
                    evbelix_stride_actor4(batchStart, batchStart + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 3 ends at exactly max because 4*max/4 is max, for example indices 7 to 9
                // when max is 10.
                evbelix_consume_reinit(counter, ss, rs, null, max, 3);
                if (sync.tryStartUpdate()) {
                    S1__S1_L1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, max, 3);
            return counter;
        }

        /**
         * As in actor2's stride, ss[c] and rs[c] stay paired, so actor4 writes into the result
         * later arbitrated for that index.
         */
        private void evbelix_stride_actor4(int begin, int end) {
            S1__S1_L1__S2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                S1__S1_L1__S2__S2_L2_Test m = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                m.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

}
