/*
 * Drives a four-actor concurrency test over arrays of S1_S1__S1_S1__S2__S2_Test instances and
 * tallies each instance's LL_Result in a Counter. sanityCheck first runs every actor once on a
 * single instance, then hands a TestResourceEstimator to the config so stride counts can be set
 * from measured allocation and time. internalRun builds strideSize*strideCount instances, starts
 * four CounterThreads, sleeps for the configured time and then raises control.stopping. Each
 * worker walks all instances stride by stride and calls into the shared volatile workerSync after
 * every stride. Between rounds it judges and resets only its own quarter of the instances. When a
 * round's sync object reports stopping, it judges its quarter one last time without resetting and
 * returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class S1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<LL_Result> {
    /**
     * Shared round coordinator for the four workers; volatile because a worker whose
     * tryStartUpdate succeeds replaces it between rounds while the others read it at the start of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
        
    }

    /**
     * Runs the API check and then the resource estimation in that order; an exception from either
     * propagates to the caller.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance s for the API check; t and r are only held so purge can
     * drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Called after join by the sanity check so the thread no longer pins the test objects.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 API-check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S1_S1__S2__S2_Test t;
        S1_S1__S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S1_S1__S2__S2_Test t, S1_S1__S1_S1__S2__S2_Test s, LL_Result r) {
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
     * Exercises every actor once on one shared instance and one shared result, so a throwing actor
     * surfaces before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1_S1__S1_S1__S2__S2_Test sanityTest = new S1_S1__S1_S1__S2__S2_Test();
        LL_Result sanityResult = new LL_Result();
        VoidThread sanity_t1 = new EvbelixThread_APICheck_actor1(null, sanityTest, sanityResult);
        VoidThread sanity_t2 = new EvbelixThread_APICheck_actor2(null, sanityTest, sanityResult);
        VoidThread sanity_t3 = new EvbelixThread_APICheck_actor3(null, sanityTest, sanityResult);
        VoidThread sanity_t4 = new EvbelixThread_APICheck_actor4(null, sanityTest, sanityResult);

        // All four start before any join, so the actors may overlap as in the real run.
        sanity_t1.start();
        sanity_t2.start();
        sanity_t3.start();
        sanity_t4.start();

        // Joins in actor order and rethrows the first recorded throwable in that order; once one
        // throws, the later threads are neither joined nor purged.
        sanity_t1.join();
        if (sanity_t1.throwable() != null) {
            throw sanity_t1.throwable();
        }
        sanity_t1.purge();
        sanity_t2.join();
        if (sanity_t2.throwable() != null) {
            throw sanity_t2.throwable();
        }
        sanity_t2.purge();
        sanity_t3.join();
        if (sanity_t3.throwable() != null) {
            throw sanity_t3.throwable();
        }
        sanity_t3.purge();
        sanity_t4.join();
        if (sanity_t4.throwable() != null) {
            throw sanity_t4.throwable();
        }
        sanity_t4.purge();

        // The arbiter runs only after all four joins succeeded, and the single outcome is recorded
        // with a count of 1.
        sanityTest.arbiter(sanityResult);
        counter.record(sanityResult, 1L);
    }

    /**
     * Runs actor1 across all size instances and reports the bytes allocated around that loop, as
     * read from AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Indexes run from 0 to iters-1, so iters must not exceed ss.length.
         */
        private void evbelix_check_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Readings are taken on this thread just before and after the loop, so thread creation and
         * start are outside the measured span.
         */
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        private void evbelix_check_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        private void evbelix_check_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        private void evbelix_check_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner for config.adjustStrideCount; outcomes of each trial go into the counter given
     * at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;
        
        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] collects bytes and res[1] elapsed nanoseconds; both are added to, never assigned,
         * so values from earlier calls stay in the array.
         */
        @Override
        public void runWith(int thrSize, long[] res) {
            long start_ts = System.nanoTime();
            long start_mem = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results for every trial, so no state carries over from a
            // previous estimate.
            S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[thrSize];
            LL_Result[] rs = new LL_Result[thrSize];

            for (int t = 0; t < thrSize; t++) {
                S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
                rs[t] = new LL_Result();
                ss[t] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, thrSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, thrSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, thrSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, thrSize);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join is swallowed; that thread's bytes are then not added and it is
            // not purged, but the remaining joins still run.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}

            // Judging comes after all joins and before recording, so each result is filled by the
            // arbiter before it is counted.
            for (int t = 0; t < thrSize; t++) {
                ss[t].arbiter(rs[t]);
            }

            for (int t = 0; t < thrSize; t++) {
                counter.record(rs[t], 1);
            }

            // This outer span covers setup, the actor threads, judging and recording; its bytes
            // are added on top of the per-thread bytes already summed into res[0].
            long end_ts = System.nanoTime();
            long end_mem = AllocProfileSupport.getAllocatedBytes();
            res[0] += (end_mem - start_mem);
            res[1] += (end_ts - start_ts);
        }
    }

        /**
         * Hands an estimator bound to the sanity counter to config.adjustStrideCount, so any
         * outcomes runWith records land in that counter.
         */
        private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
            config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Launches the workers and returns them without joining, so they may still be finishing their
     * last round when this returns.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Total instance count; for example strideSize 50 and strideCount 4 give 200 instances,
        // which every worker walks in 4 strides of 50.
        int thrSize = config.strideSize * config.strideCount;

        S1_S1__S1_S1__S2__S2_Test[] ss = new S1_S1__S1_S1__S2__S2_Test[thrSize];
        LL_Result[] rs = new LL_Result[thrSize];
        
        for (int t = 0; t < thrSize; t++) {
            S1_S1__S1_S1__S2__S2_Test s = new S1_S1__S1_S1__S2__S2_Test();
            LL_Result r = new LL_Result();
            ss[t] = s;
            rs[t] = r; 
        }
        
        // Built before any worker starts, with stopping false and a count of 4, one per worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; each replacement WorkerSync is seeded from this flag,
        // which is how a stop request reaches the workers.
        control.stopping = false;

        // A failed bind is ignored so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Let it be
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        // s is passed as null; workers take instances from ss by index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LL_Result> thread : threads) {
            thread.start();
        }

        // A zero or negative time skips the sleep and raises the stop at once; the first sync
        // object was built with stopping false, so workers still complete a round before seeing
        // it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // Ignore
            }
        }

        // Only control.stopping changes here; workers see it once a new WorkerSync is built from
        // it after a round.
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records one quarter of the instances without resetting them, for use after the
     * last round. Callers pass the total instance count as strideSize, and the bounds use integer
     * division: with 10 instances, index 0 covers 0..1, index 1 covers 2..4, index 2 covers 5..6
     * and index 3 covers 7..9, so the four quarters tile the range without overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int strideSize, int index) {
        
        int index_limit = ((index + 1)*strideSize/4);
        int i = index*strideSize/4;
        
        while (i < index_limit) {
            LL_Result r = rs[i];
            // The s parameter is overwritten on every step, so the value the caller passes has no
            // effect.
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
            i++;
        }
    }

    /**
     * Covers the same quarter as evbelix_ni_consume_final, but clears each instance's x1 and x2
     * and each result's r1 and r2 so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s, int strideSize, int index) {
        
        int index_limit = ((index + 1)*strideSize/4);
        int i = index*strideSize/4;
        
        while (i < index_limit) {
            LL_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            // Cleared only after the arbiter has run on this instance, so this round's values are
            // judged before the reset.
            s.x1 = null;s.x2 = null;
            counter.record(r, 1);
            // Result fields are cleared only after record, so the counter is given the round's
            // filled result.
            r.r1 = null;r.r2 = null;
            i++;
        }
    }

    /**
     * Worker for actor1: runs actor1 on every instance each round and owns quarter 0 for judging;
     * being an inner class, it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        
        public EvbelixThread_actor1(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<LL_Result> evbelix_iteration_actor1() {
            // Every worker walks all instances; only the judging is split four ways.
            int thrSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();
            int _index;

            if (config.localAffinity) {
                // Bound to entry 0 of the affinity map, one entry per worker.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // The volatile is read once per round, so every check in this round uses the same
                // sync object even if another worker swaps in a new one.
                WorkerSync logic = workerSync;
                int checkpoint = 0;
                // The checkpoint total rises by 4 per stride, the same count the WorkerSync was
                // built with, and awaitCheckpoint is called at each stride boundary.
                for (_index = 0; _index < thrSize; _index += strideSize) {

                    evbelix_stride_actor1(_index, _index + strideSize);

                    // Final flush, so that we know everyone's reasoned with WS.stopping
                    checkpoint += 4;
                    logic.awaitCheckpoint(checkpoint);
                }

                // Stopping is checked only after a full round of strides, so the final judging
                // never falls in the middle of a round.
                if (logic.stopping) break;

                // Judges and resets quarter 0; with 200 instances this covers indices 0..49.
                evbelix_consume_reinit(counter, ss, rs, null, thrSize, 0);

                // Only a worker whose tryStartUpdate succeeds builds the next sync object, seeded
                // with control.stopping; every worker calls postUpdate on the old one before its
                // next round.
                if (logic.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                logic.postUpdate();
            }
            
            // The last judging of quarter 0 skips the reset, since no further round follows.
            evbelix_ni_consume_final(counter, ss, rs, null, thrSize, 0);
            
            return counter;
        }

        /**
         * Half-open range [_l, _r): with strideSize 50 and _l 100, instances 100..149 run actor1.
         */
        private void evbelix_stride_actor1(int _l, int _r) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            int l = _l;
            int r = _r;

            for (int i = l; i < r; i++) {
                ss[i].actor1();
            }
            
        }
        
        /**
         * Drops the array references so the instances can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
   
    /**
     * Same round structure as EvbelixThread_actor1, but runs actor2, binds to affinity entry 1 and
     * judges quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        
        public EvbelixThread_actor2(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LL_Result> evbelix_iteration_actor2() {
            int thrSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();
            int _index;

            if (config.localAffinity) {
                // Entry 1 of the affinity map belongs to this second worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync logic = workerSync;
                int checkpoint = 0;
                for (_index = 0; _index < thrSize; _index += strideSize) {

                    evbelix_stride_actor2(_index, _index + strideSize);

                    // Final flush, so that we know everyone's reasoned with WS.stopping
                    checkpoint += 4;
                    logic.awaitCheckpoint(checkpoint);
                }

                if (logic.stopping) break;

                // Quarter 1; with 200 instances this covers indices 50..99.
                evbelix_consume_reinit(counter, ss, rs, null, thrSize, 1);

                if (logic.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                logic.postUpdate();
            }
            
            // Final judging of quarter 1, with no reset.
            evbelix_ni_consume_final(counter, ss, rs, null, thrSize, 1);
            
            return counter;
        }

        /**
         * Runs actor2 on instances _l up to but not including _r.
         */
        private void evbelix_stride_actor2(int _l, int _r) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            int l = _l;
            int r = _r;

            for (int i = l; i < r; i++) {
                ss[i].actor2();
            }
            
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
   
    /**
     * Same round structure as EvbelixThread_actor1, but runs actor3, binds to affinity entry 2 and
     * judges quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        
        public EvbelixThread_actor3(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LL_Result> evbelix_iteration_actor3() {
            int thrSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();
            int _index;

            if (config.localAffinity) {
                // Entry 2 of the affinity map belongs to this third worker.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync logic = workerSync;
                int checkpoint = 0;
                for (_index = 0; _index < thrSize; _index += strideSize) {

                    evbelix_stride_actor3(_index, _index + strideSize);

                    // Final flush, so that we know everyone's reasoned with WS.stopping
                    checkpoint += 4;
                    logic.awaitCheckpoint(checkpoint);
                }

                if (logic.stopping) break;

                // Quarter 2; with 200 instances this covers indices 100..149.
                evbelix_consume_reinit(counter, ss, rs, null, thrSize, 2);

                if (logic.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                logic.postUpdate();
            }
            
            // Final judging of quarter 2, with no reset.
            evbelix_ni_consume_final(counter, ss, rs, null, thrSize, 2);
            
            return counter;
        }

        /**
         * Runs actor3 on instances _l up to but not including _r.
         */
        private void evbelix_stride_actor3(int _l, int _r) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            int l = _l;
            int r = _r;

            for (int i = l; i < r; i++) {
                ss[i].actor3();
            }
            
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
   
    /**
     * Same round structure as EvbelixThread_actor1, but runs actor4, binds to affinity entry 3 and
     * judges quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1_S1__S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S1__S2__S2_Test s;
        
        public EvbelixThread_actor4(S1_S1__S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<LL_Result> evbelix_iteration_actor4() {
            int thrSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();
            int _index;

            if (config.localAffinity) {
                // Entry 3 of the affinity map belongs to this fourth worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync logic = workerSync;
                int checkpoint = 0;
                for (_index = 0; _index < thrSize; _index += strideSize) {

                    evbelix_stride_actor4(_index, _index + strideSize);

                    // Final flush, so that we know everyone's reasoned with WS.stopping
                    checkpoint += 4;
                    logic.awaitCheckpoint(checkpoint);
                }

                if (logic.stopping) break;

                // Quarter 3 ends exactly at the total, since 4*n/4 equals n; with 200 instances
                // this covers indices 150..199.
                evbelix_consume_reinit(counter, ss, rs, null, thrSize, 3);

                if (logic.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                logic.postUpdate();
            }
            
            // Final judging of quarter 3, with no reset.
            evbelix_ni_consume_final(counter, ss, rs, null, thrSize, 3);
            
            return counter;
        }

        /**
         * Runs actor4 on instances _l up to but not including _r.
         */
        private void evbelix_stride_actor4(int _l, int _r) {
            S1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            int l = _l;
            int r = _r;

            for (int i = l; i < r; i++) {
                ss[i].actor4();
            }
            
        }
        
        /**
         * Drops the array references once this worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
   
}
