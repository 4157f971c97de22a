/*
 * Drives a four-actor concurrency test over instances of L1_L2__S1__S1__S2_L1_Test and gathers
 * LLLLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on a single
 * instance, then hands a TestResourceEstimator to the config so it can run trial batches and size
 * the stride count. internalRun then allocates totalStrides instance/result pairs, starts four
 * CounterThreads and sleeps for config.time before setting control.stopping. Each worker walks
 * every instance in batches, meets the others at WorkerSync checkpoints, then arbitrates and
 * records its own quarter of the pairs. The volatile workerSync field is the state the workers
 * share: each round reads it once, and one worker replaces it for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L2__S1__S1__S2_L1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Shared by all four workers and replaced between rounds; it is volatile so that a replacement
     * written by one worker is visible to the others when they next read it at the top of their
     * round loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs before the resource check, so an actor that throws fails
     * the run before any stride sizing starts; a Throwable from either step propagates to the
     * caller.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance s and passes it the shared result; purge nulls
     * every field once the thread has been joined, so the thread object no longer holds the
     * instance or the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s, LLLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor2 is called without the result, so this thread affects the outcome only through its
     * writes to the shared instance s.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s, LLLLL_Result r) {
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
     * Like the actor2 thread, actor3 takes no result argument and acts only on the shared instance
     * s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s, LLLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like the actor1 thread, actor4 is passed the shared result as well as the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actors on one fresh instance and one result, then joins them in order t1 to
     * t4. The first joined thread that holds a throwable has it rethrown, so a later thread's
     * failure is reported only if every earlier thread succeeded. arbiter runs after all four
     * joins have returned, so join ordering makes every actor's writes visible to it, and the
     * single result is recorded once with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // join waits for actor1 to finish before its throwable is read, so a failure cannot be
        // missed by checking too early.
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
        // Arbitration needs all four actors done; the purges before it have only cleared the
        // thread fields, and s and r are still held by the locals here.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop, which runWith adds to its allocation
     * total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - g0);
        }

        /**
         * Index c pairs each instance with its own result, so ss and rs must both hold at least
         * size entries.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 checker, but the loop calls actor2, which takes no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - g0);
        }

        /**
         * Only the instances are touched here; the results are written by actor1, actor4 and later
         * arbiter.
         */
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 checker, but the loop calls actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - g0);
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 checker, calling actor4 with each pair's result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long g0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - g0);
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure a trial run: runWith builds strides instance/result pairs, runs all
     * four actors over them on separate threads, then arbitrates and records each result in the
     * counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * reporting[0] accumulates allocated bytes and reporting[1] elapsed nanoseconds, and both
         * are added to rather than overwritten, so the caller can sum several calls; reporting
         * needs at least two slots. reporting[0] receives each thread's own delta plus the delta
         * measured around this whole method. With strides = 100, all four threads each walk
         * indices 0 to 99 over the same 100 pairs.
         */
        @Override
        public void runWith(int strides, long[] reporting) {
            long t0 = System.nanoTime();
            long g0 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[strides];
            LLLLL_Result[] rs = new LLLLL_Result[strides];
            // A fresh instance and result per index, so trial runs never share state with the API
            // check or with each other.
            for (int c = 0; c < strides; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's result and purge are skipped and the method
            // moves on to the next thread.
            try {
                t1.join();
                reporting[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                reporting[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                reporting[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                reporting[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after the four join blocks, then every result is recorded in
            // a second pass with a count of 1.
            for (int c = 0; c < strides; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < strides; c++) {
                counter.record(rs[c], 1);
            }
            // Time and allocation are read after recording, so the reported cost covers setup, the
            // actors, arbitration and counting.
            long t1v = System.nanoTime();
            long g1 = AllocProfileSupport.getAllocatedBytes();
            reporting[0] += (g1 - g0);
            reporting[1] += (t1v - t0);
        }
    }

    /**
     * Passes a fresh estimator bound to this counter, so results recorded during sizing runs go
     * into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One pair per stride: with strideSize 50 and strideCount 4, totalStrides is 200, and all
        // four workers act on all 200 pairs.
        final int totalStrides = config.strideSize * config.strideCount;
        final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[totalStrides];
        final LLLLL_Result[] rs = new LLLLL_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test();
            rs[c] = new LLLLL_Result();
        }
        // The first sync is built with false for stopping and a count of 4, one per worker; later
        // syncs take control.stopping when a worker replaces them.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so replacement syncs made in early rounds carry false
        // until the sleep below ends.
        control.stopping = false;
        // A failure to bind the driving thread is ignored; each worker still binds itself to its
        // own entry of config.localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        final ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same arrays and null as test; the consume methods use test only as
        // a local handle.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        // With time of zero or less there is no sleep and stopping is set at once; the workers
        // still complete at least the round that runs on the first sync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Setting stopping does not halt the workers directly: a worker sees it only through a
        // WorkerSync made at a later round switch, finishes that round, and then takes the final
        // consume path. The threads are returned still running, without a join.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the pairs without resetting them; workers call it on
     * their last round. Integer division makes the four ranges tile the array with no gap or
     * overlap: with totalStrides = 10, threads 0 to 3 get [0,2), [2,5), [5,7) and [7,10), and
     * thread 3 always ends at totalStrides.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test, int totalStrides, int thread) {
        int strideStart = (thread * totalStrides) / 4;
        int strideEnd = ((thread + 1) * totalStrides) / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after arbitrating and recording each pair it
     * nulls the instance fields x1 and x2 and the result fields r1 to r5, so the next round's
     * actors find those fields null again.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test, int totalStrides, int thread) {
        int strideStart = (thread * totalStrides) / 4;
        int strideEnd = ((thread + 1) * totalStrides) / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            // arbiter runs before any field is cleared, so it reads the values this round's actors
            // left.
            ss[c].arbiter(r);
            // Reinit test
            test = ss[c];
            test.x1 = null;
            test.x2 = null;
            // record is called while r still holds this round's values; the nulling below comes
            // after it.
            counter.record(r, 1);
            // Reinit result
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker for actor1, using affinity slot 0 and consume slot 0; it is an inner class so it can
     * read config, control and the runner's shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test;
        
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {return evbelix_iteration_actor1();}

        /**
         * Each round walks every pair in batches of strideSize and waits at a checkpoint after
         * each batch; the bound passed grows by threads_relevant per batch, so with strideCount 3
         * it is 4, 8 and 12. After the round the worker either does the final consume and returns
         * its counter, or resets its quarter and takes part in the round switch.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int threads = 4;
            final int threads_relevant = 4;
            final int totalStrides = config.strideSize * config.strideCount;
            final int stridesPerThreadBatch = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            // Binds this worker to affinity map entry 0; the four workers use entries 0 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stop test in this round use the
                // same sync even if another worker replaces the field.
                WorkerSync sync = workerSync;
                int currentThreadStrideBound = 0;
                for (int strideStart = 0; strideStart < totalStrides; strideStart += stridesPerThreadBatch) {
                    evbelix_stride_actor1(strideStart, strideStart + stridesPerThreadBatch);
                    currentThreadStrideBound += threads_relevant;
                    sync.awaitCheckpoint(currentThreadStrideBound);
                }
                // Taking stopping from this round's sync instead of control.stopping ties the
                // decision to the value fixed when that sync was built.
                if (sync.stopping) {
                    L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 0);
                    break;
                }
                L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping at that moment; every worker calls postUpdate
                // afterwards, whether or not it built one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, threads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the arrays into locals, then runs actor1 on each index in [strideStart,
         * strideEnd) and passes that index's result.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int traps = r.evbelix_trap;
                    s.actor1(r);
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
     * Same round structure as the actor1 worker, with affinity slot 1 and consume slot 1; its
     * stride loop calls actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test;
        
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {return evbelix_iteration_actor2();}

        /**
         * Identical loop to the actor1 worker's; only the stride method and slot index 1 differ,
         * and all four workers must pass the same bound sequence at their checkpoints.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int threads = 4;
            final int threads_relevant = 4;
            final int totalStrides = config.strideSize * config.strideCount;
            final int stridesPerThreadBatch = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int currentThreadStrideBound = 0;
                for (int strideStart = 0; strideStart < totalStrides; strideStart += stridesPerThreadBatch) {
                    evbelix_stride_actor2(strideStart, strideStart + stridesPerThreadBatch);
                    currentThreadStrideBound += threads_relevant;
                    sync.awaitCheckpoint(currentThreadStrideBound);
                }
                if (sync.stopping) {
                    L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 1);
                    break;
                }
                L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, threads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only instances are read from the arrays here, since actor2 takes no result.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = ss[c];
                    s.actor2();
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
     * Same round structure as the actor1 worker, with affinity slot 2 and consume slot 2; its
     * stride loop calls actor3 without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test;
        
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {return evbelix_iteration_actor3();}

        /**
         * Identical loop to the actor1 worker's, using slot index 2 for both affinity and the
         * consume quarter.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int threads = 4;
            final int threads_relevant = 4;
            final int totalStrides = config.strideSize * config.strideCount;
            final int stridesPerThreadBatch = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int currentThreadStrideBound = 0;
                for (int strideStart = 0; strideStart < totalStrides; strideStart += stridesPerThreadBatch) {
                    evbelix_stride_actor3(strideStart, strideStart + stridesPerThreadBatch);
                    currentThreadStrideBound += threads_relevant;
                    sync.awaitCheckpoint(currentThreadStrideBound);
                }
                if (sync.stopping) {
                    L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 2);
                    break;
                }
                L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, threads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only instances are read from the arrays here, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = ss[c];
                    s.actor3();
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
     * Same round structure as the actor1 worker, with affinity slot 3 and consume slot 3, which
     * takes the last quarter up to totalStrides.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss;
        LLLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test;
        
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss, LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {return evbelix_iteration_actor4();}

        /**
         * Identical loop to the actor1 worker's, using slot index 3 for both affinity and the
         * consume quarter.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int threads = 4;
            final int threads_relevant = 4;
            final int totalStrides = config.strideSize * config.strideCount;
            final int stridesPerThreadBatch = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int currentThreadStrideBound = 0;
                for (int strideStart = 0; strideStart < totalStrides; strideStart += stridesPerThreadBatch) {
                    evbelix_stride_actor4(strideStart, strideStart + stridesPerThreadBatch);
                    currentThreadStrideBound += threads_relevant;
                    sync.awaitCheckpoint(currentThreadStrideBound);
                }
                if (sync.stopping) {
                    L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 3);
                    break;
                }
                L1_L2__S1__S1__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, threads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on each index in [strideStart, strideEnd), passing that index's result as
         * the actor1 worker does.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1__S1__S2_L1_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int traps = r.evbelix_trap;
                    s.actor4(r);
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
