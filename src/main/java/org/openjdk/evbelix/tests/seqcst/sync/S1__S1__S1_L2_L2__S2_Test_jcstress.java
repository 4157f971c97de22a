/*
 * Drives a four-actor concurrency test on S1__S1__S1_L2_L2__S2_Test objects and tallies the
 * IIII_Result that each arbiter call fills in. sanityCheck first runs every actor once on a single
 * instance. It then hands a resource estimator to the config, which sizes the stride count from
 * measured allocation and time. internalRun allocates strideSize times strideCount instances with
 * matching results, starts one CounterThread per actor, sleeps for config.time milliseconds and
 * then raises control.stopping. The workers share the arrays and a volatile WorkerSync: each round
 * they walk all indices stride by stride, each arbitrates and records its own quarter, and a new
 * WorkerSync is published until one carrying the stopping flag ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

/**
 * Runner bound to IIII_Result; the four public worker classes are inner (non-static) classes so
 * they can read this runner's config, control and workerSync fields directly.
 */
public final class S1__S1__S1_L2_L2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current round, read by every worker at the top of each round and replaced
     * between rounds by whichever worker wins tryStartUpdate; volatile so a replacement written by
     * one worker is visible to the others' next read.
     */
    volatile WorkerSync workerSync;
    public S1__S1__S1_L2_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs first; a throwable from any actor propagates out of it, and the resource
     * check is then skipped.
     */
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * API-check thread that calls actor1 once on the shared instance; the t argument is passed
     * null by every caller here, and only s is used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references after join so the finished thread object no longer keeps the
         * instance and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * The only API-check actor that is handed the shared result object along with the instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs each actor exactly once, concurrently, on one fresh instance, then arbitrates and
     * records that single outcome, so each actor method is exercised before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2_L2__S2_Test s = new S1__S1__S1_L2_L2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order, so if several threads failed, the throwable of the
        // lowest-numbered one is rethrown and the later threads are neither checked nor purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so by the Java memory model's join rule it sees
        // every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Resource-check thread that runs actor1 over every instance in the array and returns the
     * bytes AllocProfileSupport reports as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The result is the difference of two readings taken around the loop; for example,
         * readings of 1000 and 1480 give 480.
         */
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            int t = 0;
            while (t < iters) {
                ss[t].actor1();
                t++;
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            int t = 0;
            while (t < iters) {
                ss[t].actor2();
                t++;
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the other resource threads, but actor3 is passed the result at the same index
     * as its instance, the pairing the arbiter later reads.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            int t = 0;
            while (t < iters) {
                ss[t].actor3(rs[t]);
                t++;
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            int t = 0;
            while (t < iters) {
                ss[t].actor4();
                t++;
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs one full trial of
     * the given size and adds its measured bytes and nanoseconds to the caller's accumulator.
     */
    private static class TestResourceEstimator implements ResourceEstimator{
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        /**
         * objectFootprintAndTime is used as a two-slot accumulator: slot 0 gains bytes and slot 1
         * gains elapsed nanoseconds. Values are added, not assigned, so repeated calls keep
         * summing.
         */
        public void runWith(int size, long[] objectFootprintAndTime) {
            // Both the time and allocation baselines are taken before the arrays are built, so
            // allocating the size instances and results counts toward the totals.
            long time = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2_L2__S2_Test[] ss = new S1__S1__S1_L2_L2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            int i = 0;
            while (i < size) {
                S1__S1__S1_L2_L2__S2_Test s = new S1__S1__S1_L2_L2__S2_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
                i++;
            }
            // Each thread walks the whole array with its own actor, so every instance is touched
            // by all four actors, though not in lockstep.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Slot 0 first gains each thread's own allocation figure; an InterruptedException
            // while joining skips that thread's addition and purge and moves on to the next
            // thread.
            try {
                t1.join();
                objectFootprintAndTime[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                objectFootprintAndTime[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                objectFootprintAndTime[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                objectFootprintAndTime[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration runs only after all joins, pairing ss[i] with rs[i], and every outcome
            // is recorded into the estimator's counter.
            i = 0;
            while (i < size) {
                ss[i].arbiter(rs[i]);i++;}
            int i1 = 0;
            while (i1 < size) {
                counter.record(rs[i1], 1L);i1++;}
            // The final slot-0 addition spans everything between the starting reading and this
            // one, on top of the per-thread figures already added.
            long time2 = System.nanoTime();
            long heapSize2 = AllocProfileSupport.getAllocatedBytes();
            objectFootprintAndTime[0] += heapSize2 - startBytes;
            objectFootprintAndTime[1] += time2 - time;
        }
    }
    /**
     * Lets the config size the stride count through the estimator; the counter passed in receives
     * every trial outcome recorded by runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * The product of strideSize and strideCount is the number of instances each round covers; for
     * example, strideSize 3 and strideCount 2 give 6 instances, walked in two strides of three.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int iters = config.strideSize * config.strideCount;
        S1__S1__S1_L2_L2__S2_Test[] ss = new S1__S1__S1_L2_L2__S2_Test[iters];
        IIII_Result[] rs = new IIII_Result[iters];
        int t = 0;
        while (t < iters) {
            ss[t] = new S1__S1__S1_L2_L2__S2_Test();
            rs[t] = new IIII_Result();
            t++;
        }
        // Built with stopping false, so the first round never ends the run. The earliest exit
        // follows a round whose WorkerSync was created after control.stopping was already true.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so any WorkerSync built between rounds carries false
        // until the timed sleep ends.
        control.stopping = false;
        // Binding failures are ignored, and the test then runs without a pinned runner thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }
        // Workers get null for the single-instance argument and operate only on the shared arrays.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With config.time of zero or less, the stop flag is raised at once, and the workers still
        // finish the rounds described above before exiting.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Setting this does not interrupt a round. It only reaches the workers through the next
        // WorkerSync built after this write, which they check once their full pass ends.
        control.stopping = true;
        return threads;
    }
    /**
     * Final, non-resetting consume for worker tid. It arbitrates and records indices from
     * tid*iters/4 up to, but not including, (tid+1)*iters/4. For example, iters 10 gives 0-2, 2-5,
     * 5-7 and 7-10 for tids 0 to 3, so the quarters cover each index once even when iters is not a
     * multiple of four.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s, int iters, int tid) {
        int depStrides = tid * iters / 4;
        int depNextStrides = (tid + 1) * iters / 4;
        int t = depStrides;
        while (t < depNextStrides) {
            IIII_Result r = rs[t];
            ss[t].arbiter(r);
            counter.record(r, 1L);t++;}
    }
    /**
     * Called by each worker between rounds, only when the round's WorkerSync was not stopping, and
     * with the same tid the worker later passes to the final consume.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s, int iters, int tid) {
        // Same quarter split as evbelix_ni_consume_final. Unlike that method, this one also
        // resets each object and result so the shared arrays can be reused for the next round.
        int depStrides = tid * iters / 4;
        int depNextStrides = (tid+1) * iters / 4;
        int t = depStrides;
        while (t < depNextStrides) {
            IIII_Result r = rs[t];
            S1__S1__S1_L2_L2__S2_Test s2 = ss[t];
            s2.arbiter(r);
            // Only x1 and x2 on the instance and r1 to r4 on the result are zeroed here; anything
            // else the actors or the arbiter change is left as it is.
            s2.x1 = 0;
            s2.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        t++;}
    }
    /**
     * Worker for actor1, using tid 0 and affinity slot 0; its run returns a private Counter
     * holding the outcomes of quarter 0 from every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;
        public EvbelixThread_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int iters = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync s;
            int c;
            int depStride;
            int depNextStride;
            while (true) {
                // Takes a fresh snapshot of the shared WorkerSync each round. The same s is used
                // for every checkpoint, the stopping test and postUpdate, so a replacement
                // published mid-round does not affect this round.
                s = workerSync; c = 0; depStride = 0; depNextStride = 0;
                while (depStride < iters) {
                    // Because iters is a whole number of strides, the last stride ends exactly at
                    // iters; with strideSize 3 and strideCount 2, the strides are 0-3 and 3-6.
                    depNextStride = depStride + strides;
                    evbelix_stride_actor1(depStride, depNextStride);
                    // The checkpoint target grows by four per stride, one per worker, matching the
                    // party count the WorkerSync is built with; after the second stride the target
                    // is 8.
                    c = c + 4;
                    s.awaitCheckpoint(c);depStride = depNextStride;
                    }
                // stopping is read only after the full pass, so a round is never cut short; a
                // stopping round skips the reset-and-update step and falls through to the final
                // consume.
                if (s.stopping) {
                    break;
                }
                // This worker arbitrates and resets quarter 0 of the arrays; the other three
                // workers take quarters 1 to 3 with their own tid values.
                evbelix_consume_reinit(counter, ss, rs, null, iters, 0);
                // The worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping, so the round it guards is the last one
                // once the runner has raised the flag.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old WorkerSync, winner or not, before the
                // loop reads workerSync again.
                s.postUpdate();
            }
            // The final consume does no reset, since the arrays are not reused after the last
            // round.
            evbelix_ni_consume_final(counter, ss, rs, null, iters, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices from depStrides up to, but not including, depNextStrides, reading
         * the arrays through local copies of the fields.
         */
        private void evbelix_stride_actor1(int depStrides, int depNextStrides) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int t = depStrides;
            while (t < depNextStrides) {
                ss[t].actor1();
            t++;}
        }

        /**
         * Clears this worker's references once the caller is done with it.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor2, using tid 1 and affinity slot 1, so it consumes the second quarter of
     * each round's indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;
        public EvbelixThread_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int iters = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync s;
            int c;
            int depStride;
            int depNextStride;
            while (true) {
                s = workerSync; c = 0; depStride = 0; depNextStride = 0;
                while (depStride < iters) {
                    depNextStride = depStride + strides;
                    evbelix_stride_actor2(depStride, depNextStride);
                    c = c + 4;
                    s.awaitCheckpoint(c);depStride = depNextStride;
                    }
                if (s.stopping) {
                    break;
                }
                // With tid 1 and iters 6, this worker arbitrates and resets indices 1 and 2, since
                // 1*6/4 is 1 and 2*6/4 is 3.
                evbelix_consume_reinit(counter, ss, rs, null, iters, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, iters, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int depStrides, int depNextStrides) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int t = depStrides;
            while (t < depNextStrides) {
                ss[t].actor2();
            t++;}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor3, using tid 2 and affinity slot 2; the only worker that passes each result
     * object into its actor.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;
        public EvbelixThread_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int iters = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync s;
            int c;
            int depStride;
            int depNextStride;
            while (true) {
                s = workerSync; c = 0; depStride = 0; depNextStride = 0;
                while (depStride < iters) {
                    depNextStride = depStride + strides;
                    evbelix_stride_actor3(depStride, depNextStride);
                    c = c + 4;
                    s.awaitCheckpoint(c);depStride = depNextStride;
                    }
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, iters, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, iters, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int depStrides, int depNextStrides) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int t = depStrides;
            while (t < depNextStrides) {
                // Each instance is paired with the result at the same index, the pair that arbiter
                // reads later in the consume step.
                S1__S1__S1_L2_L2__S2_Test s = ss[t];
                IIII_Result r = rs[t];
                int localTrap = r.evbelix_trap;
                s.actor3(rs[t]);
            t++;}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Worker for actor4, using tid 3 and affinity slot 3; its quarter always ends at iters,
     * because (3+1)*iters/4 equals iters.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;
        public EvbelixThread_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int iters = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            WorkerSync s;
            int c;
            int depStride;
            int depNextStride;
            while (true) {
                s = workerSync; c = 0; depStride = 0; depNextStride = 0;
                while (depStride < iters) {
                    depNextStride = depStride + strides;
                    evbelix_stride_actor4(depStride, depNextStride);
                    c = c + 4;
                    s.awaitCheckpoint(c);depStride = depNextStride;
                    }
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, iters, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // With iters 10, this final consume covers indices 7 to 9, the last block of the
            // array.
            evbelix_ni_consume_final(counter, ss, rs, null, iters, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int depStrides, int depNextStrides) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int t = depStrides;
            while (t < depNextStrides) {
                // Runs actor4 on every index of the current stride; it is passed no result object,
                // unlike actor3.
                ss[t].actor4();
            t++;}
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
