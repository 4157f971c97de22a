/*
 * Drives a four-actor concurrency stress run for L1_S2__S1__S1_L2__S2_Test, whose outcomes are
 * stored in LLLL_Result objects. sanityCheck first runs one instance through all four actors and
 * the arbiter on separate threads. It then times stride-sized batches through
 * TestResourceEstimator so the config can adjust its stride count. internalRun allocates one test
 * instance and one result per slot and starts four CounterThreads, each calling its own actor
 * method over every slot, stride by stride, and meeting at WorkerSync checkpoints. At each round's
 * end every actor arbitrates, counts and resets its quarter of the slots, and a new WorkerSync
 * carrying control.stopping is published through the volatile workerSync field.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The Runner base supplies the config and control fields read throughout this class, including by
 * the inner actor thread classes.
 */
public final class L1_S2__S1__S1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Shared by the four actor threads of internalRun: each reads it once at the start of a round,
     * and the actor that wins tryStartUpdate replaces it with a fresh WorkerSync. Being volatile,
     * a replacement written by one actor is visible to the others when they read it for their next
     * round.
     */
    volatile WorkerSync workerSync;

    /**
     * Hands the forked config to the Runner constructor; no threads are created until sanityCheck
     * or internalRun is called.
     */
    public L1_S2__S1__S1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so an exception from any actor or the
     * arbiter surfaces before stride sizing begins; a Throwable from either step propagates to the
     * caller.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread that calls actor1 once on the shared instance s with the shared result r; internalRun
     * returns nothing, and a failure is read back through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
            // Clears all three references once the thread has been joined, so this thread object
            // no longer keeps the test instance or result reachable.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Calls actor3 with the shared result, mirroring the actor1 check thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3(r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor4, which, like actor2, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Runs every actor exactly once on a single instance and a single result, each on its own
     * thread, then arbitrates and records that one outcome into counter. The first constructor
     * argument of each check thread is passed as null; the threads' internalRun methods work only
     * with s and r.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s        = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result     r        = new org.openjdk.evbelix.infra.results.LLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread                a = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, s,r);
        org.openjdk.evbelix.infra.runners.VoidThread                b = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, s,r);
        org.openjdk.evbelix.infra.runners.VoidThread                c = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, s,r);
        org.openjdk.evbelix.infra.runners.VoidThread                d = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, s,r);

        // All four threads are started before any join, so the actor calls can overlap in time
        // instead of running one after another.
        a.start();
        b.start();
        c.start();
        d.start();

        // Joins run in order a, b, c, d, and a stored throwable is rethrown as soon as its thread
        // is joined, so one failing actor ends the check before the later threads are examined.
        a.join();
        if (a.throwable() != null) {
            throw a.throwable();
        }
        a.purge();

        b.join();
        if (b.throwable() != null) {
            throw b.throwable();
        }
        b.purge();

        c.join();
        if (c.throwable() != null) {
            throw c.throwable();
        }
        c.purge();

        d.join();
        if (d.throwable() != null) {
            throw d.throwable();
        }
        d.purge();


        // The arbiter runs only after all four joins have returned without a throwable, so it
        // reads the state the actors left behind.
        s.arbiter(r);

        // Records the single outcome with a count of 1 into the caller's counter.
        counter.record(r, 1);
    }

    /**
     * Resource-check variant of actor1: runs actor1 over the first size slots of ss and rs and
     * returns, as its long result, the allocation delta it measured.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The result is the difference between two getAllocatedBytes readings taken around the
            // loop; for example 4096 before and 5120 after gives 1024.
            long startFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endFp - startFp);
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            // size is the stride handed to runWith, which is also the length of both arrays there,
            // so every slot is visited once.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            // Drops the array references after the result has been read; size holds no objects and
            // is left as is.
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, except that actor2 takes no result, so its loop only
     * indexes ss.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endFp - startFp);
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs actor3 over every slot with the matching result, mirroring the actor1 resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endFp - startFp);
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                s.actor3(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs actor4 over every slot; like actor2, it needs no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endFp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endFp - startFp);
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator handed to config.adjustStrideCount: each runWith call runs one stride of fresh
     * instances through the four actors and the arbiter, then reports what that cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Outcomes produced while estimating are recorded into this counter, which is the one
         * passed to sanityCheck.
         */
        final Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to out instead of overwriting it: out[0] gains allocated bytes and out[1] gains
         * elapsed nanoseconds. Array setup, the four threads, arbitration and recording all fall
         * inside the measured span.
         */
        @Override
        public void runWith(int stride, long[] out) {
            long startTime = System.nanoTime();
            long startFP = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results are built on every call, so state left by an earlier
            // runWith never carries into this one.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[stride];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new LLLL_Result[stride];
            for (int s = 0; s < stride; s++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test inst = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[s] = inst;
                rs[s] = r;
            }
            // All four threads share the same two arrays, so each slot receives all four actor
            // calls, as in a real run.
            LongThread a = new EvbelixThread_ResourceCheck_actor1(ss,rs,stride);
            LongThread b = new EvbelixThread_ResourceCheck_actor2(ss,rs,stride);
            LongThread c = new EvbelixThread_ResourceCheck_actor3(ss,rs,stride);
            LongThread d = new EvbelixThread_ResourceCheck_actor4(ss,rs,stride);

            a.start();
            b.start();
            c.start();
            d.start();

            try {
                a.join();
                out[0] += a.result();
                a.purge();
            } catch (InterruptedException ie) {
                // Continue testing
            }
            try {
                b.join();
                out[0] += b.result();
                b.purge();
            } catch (InterruptedException ie) {
                // Continue testing
            }
            try {
                c.join();
                out[0] += c.result();
                c.purge();
            } catch (InterruptedException ie) {
                // Continue testing
            }
            try {
                d.join();
                out[0] += d.result();
                d.purge();
            } catch (InterruptedException ie) {
                // Continue testing
            }

            // Arbitration starts only after the join block for each thread, and it runs on this
            // thread slot by slot.
            for (int s = 0; s < stride; s++) {
                ss[s].arbiter(rs[s]);
            }

            // Each slot's outcome is counted once; for a stride of 100 the counter gains 100
            // records.
            for (int s = 0; s < stride; s++) {
                counter.record(rs[s], 1);
            }

            long endTime = System.nanoTime();
            long endFP = AllocProfileSupport.getAllocatedBytes();
            // out[0] therefore receives the four per-thread deltas plus this thread's own delta
            // from start to end; for example, per-thread deltas summing to 2000 and an outer delta
            // of 6000 add 8000.
            out[0] += (endFP - startFP);
            // Elapsed wall time in nanoseconds, measured from before the arrays were allocated.
            out[1] += (endTime - startTime);
        }
    }
    /**
     * Stride sizing is delegated to the config through adjustStrideCount, with this test's four
     * actors and arbiter as the measured workload.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays, starts the four actor threads, lets them run for config.time
     * milliseconds and then flags the stop. It returns while the threads are still running,
     * leaving each to finish its rounds and return its own counter.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        // Total slot count; for example strideSize 10 and strideCount 5 give 50 instances and 50
        // results, walked as five strides of ten.
        final int strides = strideSize * strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[strides];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[strides];
        // Every slot gets its own instance and result up front; the actors reuse these across
        // rounds, and evbelix_consume_reinit clears their fields between rounds.
        for (int s = 0; s < strides; s++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test inst = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test();
            org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
            ss[s] = inst;
            rs[s] = r;
        }

        // The first WorkerSync is built with stopping false, so the first round never ends the
        // run, even when the stop flag is raised early; 4 matches the number of actor threads
        // added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any thread starts; each later WorkerSync copies this flag when an actor
        // rebuilds it.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not care if affinity fails, carry on.
            }
        }

        // One entry per actor; the thread at index i binds to localAffinityMap[i] when local
        // affinity is on.
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new ArrayList<>(4);
        
        // Every actor thread gets the same ss and rs arrays; the inner classes are non-static, so
        // they also see this runner's workerSync, config and control.
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_actor1(ss,rs,null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_actor2(ss,rs,null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_actor3(ss,rs,null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test_jcstress.EvbelixThread_actor4(ss,rs,null));

        for (CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Raising control.stopping does not halt the threads directly: the actor that next
        // rebuilds workerSync copies it into the new WorkerSync, and the round run under that sync
        // takes the final path and returns.
        control.stopping = true;
        return threads;

    }

    /**
     * Final pass for one actor: it arbitrates and counts its quarter of the slots, with no reset
     * because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll, int strideSize, int sub) {
        // The strideSize parameter receives the total slot count from the actors, so the split
        // covers the whole array. With 10 slots, sub 0 to 3 get ranges 0..2, 2..5, 5..7 and 7..10;
        // each start equals the previous end, so every slot is taken exactly once.
        int strideStart = sub * strideSize / 4;
        int strideEnd = (sub + 1) * strideSize / 4;
        for (int s = strideStart; s < strideEnd; s++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[s];
            ss[s].arbiter(r);
            // Recording follows arbitration, so the recorded result includes anything arbiter
            // stored into r.
            counter.record(r, 1);
        }
    }

    /**
     * Per-round counterpart of evbelix_ni_consume_final: after arbitrating and recording, it sets
     * the instance fields x1 and x2 and all four result fields to null, so the next round's actors
     * start from null fields.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll, int strideSize, int sub) {
        // This uses the same quarter split as evbelix_ni_consume_final. Each actor arbitrates,
        // counts and resets only its own quarter, so no two threads touch the same entry here.
        int strideStart = sub * strideSize / 4;
        int strideEnd = (sub + 1) * strideSize / 4;
        for (int s = strideStart; s < strideEnd; s++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[s];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test inst = ss[s];
            inst.arbiter(r);
            // The instance is cleared only after arbiter has read it.
            inst.x1 = null;
            inst.x2 = null;
            // Recording must come before r1 to r4 are cleared, or every round would count an
            // all-null result.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

/**
 * Actor thread for actor1. It returns its own Counter, holding the outcomes of its quarter of the
 * slots across all rounds.
 */
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
    org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll;

    public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.sAll = sAll;
    }

    public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Round loop: each round walks every stride and waits at a checkpoint after each one, then
     * either finishes, or resets its quarter and takes part in publishing the next WorkerSync.
     */
    private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
        final int strideSize = config.strideSize;
        // Total slot count, the same product internalRun used to size ss and rs.
        final int strides = strideSize * config.strideCount;

        // A fresh counter per thread, so recording needs no sharing between actors.
        Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();
        WorkerSync sync;

        if (config.localAffinity) {
            // Pins this thread to entry 0 of the affinity map; the actor2 to actor4 threads use
            // entries 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // The sync is read once per round, so all checkpoints and the stop test of this round
            // use the same object, even if another actor publishes a replacement meanwhile.
            sync = workerSync;
            int actions = 0;
            // actions rises by 4 after each stride, so with strideCount 3 the checkpoints are
            // awaited at 4, 8 and 12.
            for (int base = 0; base < strides; base += strideSize) {
                // Actually run the test
                evbelix_stride_actor1(base, base + strideSize);
                actions += 4;
                sync.awaitCheckpoint(actions);
            }

            // Indicate we round the loop, then check for stopping condition
            if (sync.stopping) {
                // Sub 0 selects the first quarter of the slots; the other actors pass 1 to 3, so
                // the four final passes together count each slot once.
                evbelix_ni_consume_final(counter, ss, rs, sAll, strides, 0);
                return counter;
            }

            // Re-initialize the state for the next stride
            evbelix_consume_reinit(counter, ss, rs, sAll, strides, 0);

            // Try starting update, if we fail, then somebody else already updated the fields for us.
            if (sync.tryStartUpdate()) {
                // When tryStartUpdate returns true, this actor builds the next WorkerSync, copying
                // the current control.stopping, so a stop raised during this round ends the next
                // one.
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // ...and finally let us out of the awaiting loop
            sync.postUpdate();
         }
    }
    /**
     * Runs actor1 on slots from base up to but not including max, passing each slot's own result
     * object.
     */
    private void evbelix_stride_actor1(int base, int max) {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

        for (int c = base; c < max; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
            s.actor1(r);
        }
    }
    /**
     * Clears the array and sAll references once the thread is done with them.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        sAll = null;
    }
}
/**
 * Actor thread for actor2; it follows the same round protocol as the actor1 thread, with affinity
 * entry 1 and quarter 1 when consuming.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
    org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll;

    public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.sAll = sAll;
    }

    public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
        final int strideSize = config.strideSize;
        final int strides = strideSize * config.strideCount;

        Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();
        WorkerSync sync;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            sync = workerSync;
            int actions = 0;
            for (int base = 0; base < strides; base += strideSize) {
                // Actually run the test
                evbelix_stride_actor2(base, base + strideSize);
                actions += 4;
                sync.awaitCheckpoint(actions);
            }

            // Indicate we round the loop, then check for stopping condition
            if (sync.stopping) {
                // Final pass over quarter 1 of the slots before returning this thread's counter.
                evbelix_ni_consume_final(counter, ss, rs, sAll, strides, 1);
                return counter;
            }

            // Re-initialize the state for the next stride
            evbelix_consume_reinit(counter, ss, rs, sAll, strides, 1);

            // Try starting update, if we fail, then somebody else already updated the fields for us.
            if (sync.tryStartUpdate()) {
                // Same rebuild step as in the actor1 thread: the actor that gets true here
                // publishes the next sync with the current stop flag.
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // ...and finally let us out of the awaiting loop
            sync.postUpdate();
         }
    }
    /**
     * actor2 takes no result, so this loop only indexes ss.
     */
    private void evbelix_stride_actor2(int base, int max) {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

        for (int c = base; c < max; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
            s.actor2();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        sAll = null;
    }
}
/**
 * Actor thread for actor3; it follows the same round protocol, with affinity entry 2 and quarter 2
 * when consuming.
 */
public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
    org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll;

    public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.sAll = sAll;
    }

    public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
        final int strideSize = config.strideSize;
        final int strides = strideSize * config.strideCount;

        Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();
        WorkerSync sync;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            sync = workerSync;
            int actions = 0;
            for (int base = 0; base < strides; base += strideSize) {
                // Actually run the test
                evbelix_stride_actor3(base, base + strideSize);
                actions += 4;
                sync.awaitCheckpoint(actions);
            }

            // Indicate we round the loop, then check for stopping condition
            if (sync.stopping) {
                // Final pass over quarter 2 of the slots before returning this thread's counter.
                evbelix_ni_consume_final(counter, ss, rs, sAll, strides, 2);
                return counter;
            }

            // Re-initialize the state for the next stride
            evbelix_consume_reinit(counter, ss, rs, sAll, strides, 2);

            // Try starting update, if we fail, then somebody else already updated the fields for us.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // ...and finally let us out of the awaiting loop
            sync.postUpdate();
         }
    }
    /**
     * Runs actor3 on slots from base up to but not including max, passing each slot's result
     * object, as the actor1 thread does.
     */
    private void evbelix_stride_actor3(int base, int max) {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

        for (int c = base; c < max; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
            s.actor3(r);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        sAll = null;
    }
}
/**
 * Actor thread for actor4; it follows the same round protocol, with affinity entry 3 and the last
 * quarter when consuming.
 */
public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss;
    org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll;

    public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test sAll) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.sAll = sAll;
    }

    public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
        final int strideSize = config.strideSize;
        final int strides = strideSize * config.strideCount;

        Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();
        WorkerSync sync;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            sync = workerSync;
            int actions = 0;
            for (int base = 0; base < strides; base += strideSize) {
                // Actually run the test
                evbelix_stride_actor4(base, base + strideSize);
                actions += 4;
                sync.awaitCheckpoint(actions);
            }

            // Indicate we round the loop, then check for stopping condition
            if (sync.stopping) {
                // Final pass over quarter 3, the last quarter, which ends exactly at the total
                // slot count.
                evbelix_ni_consume_final(counter, ss, rs, sAll, strides, 3);
                return counter;
            }

            // Re-initialize the state for the next stride
            evbelix_consume_reinit(counter, ss, rs, sAll, strides, 3);

            // Try starting update, if we fail, then somebody else already updated the fields for us.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // ...and finally let us out of the awaiting loop
            sync.postUpdate();
         }
    }
    /**
     * actor4 takes no result, so, as in the actor2 thread, only ss is indexed.
     */
    private void evbelix_stride_actor4(int base, int max) {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;

        for (int c = base; c < max; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2__S1__S1_L2__S2_Test s = ss[c];
            s.actor4();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        sAll = null;
    }
}

}
