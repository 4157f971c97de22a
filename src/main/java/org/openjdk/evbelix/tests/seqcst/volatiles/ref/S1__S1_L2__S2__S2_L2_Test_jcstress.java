/*
 * Drives a four-thread stress test over S1__S1_L2__S2__S2_L2_Test instances and tallies their
 * LLLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on one shared
 * instance, then runs trial batches so the config can adjust its stride count from measured time
 * and allocation. internalRun builds strideSize*strideCount instance/result pairs, starts four
 * inner worker threads, sleeps for config.time milliseconds and then raises control.stopping. Each
 * worker runs its actor over every pair stride by stride, calling awaitCheckpoint on the volatile
 * workerSync after each stride, then judges and clears its own quarter of the pairs. A stop is
 * seen only through a new WorkerSync built from control.stopping, after which each worker judges
 * its quarter once more without clearing and returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Inner worker classes read the outer config, control and workerSync, while the static API and
 * resource check threads see only what their constructors receive.
 */
public final class S1__S1_L2__S2__S2_L2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Set by internalRun before any worker starts, then replaced after each pass by whichever
     * worker wins tryStartUpdate; volatile so the replacement is visible to the other workers when
     * they read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared instance; actor1 and actor3 take no result argument, so r is
     * kept only to be dropped in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        LLLL_Result r;

            public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, LLLL_Result r) {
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
                t = null;
                s = null;
                r = null;
            }
        }

    /**
     * Passes the one shared result to actor2, the same result object that actor4 receives in the
     * same check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        LLLL_Result r;

            public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        LLLL_Result r;

            public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, LLLL_Result r) {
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
     * All four threads start before any is joined, so their actor calls may overlap on the single
     * instance s and result r. Joins go in actor order and a stored throwable is rethrown as soon
     * as its thread is joined, leaving later threads unjoined and unpurged. arbiter runs only
     * after all four joins, and the one result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        S1__S1_L2__S2__S2_L2_Test s = new S1__S1_L2__S2__S2_L2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();
        tActor1.join();
        if (tActor1.throwable() != null) throw tActor1.throwable();
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) throw tActor2.throwable();
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) throw tActor3.throwable();
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) throw tActor4.throwable();
        tActor4.purge();
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Unlike the main workers, each resource thread walks the whole array in a single loop with no
     * strides or checkpoints, and returns the allocation delta AllocProfileSupport reports across
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of the two readings: 1000 before and 4200 after gives
            // 3200.
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, but passes each pair's result to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, running actor3 over every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor2 resource thread, passing each pair's result to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith call builds size fresh pairs, runs the four
     * actors over them concurrently, records every judged result into the counter given to
     * sanityCheck, and adds its measurements to the caller's counters array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            // The start readings are taken before the arrays are filled, so the allocation total
            // includes both arrays and all size instance/result pairs.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_L2_Test s = new S1__S1_L2__S2__S2_L2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();
            // An interrupted join is swallowed: that thread's byte count is not added, it is not
            // purged, and control moves to the next join.
            try {
                tActor1.join();
                counters[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor2.join();
                counters[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor3.join();
                counters[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor4.join();
                counters[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) {
            }
            // Judging starts only after the four join blocks, and every pair is judged before any
            // is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // counters[0] thus receives each thread's own delta plus the whole-run delta measured
            // here, and counters[1] the elapsed nanoseconds; both are added to, so the caller's
            // totals build up over repeated calls.
            counters[0] += endMem - startMem;
            counters[1] += endTime - startTime;
        }
    }

    /**
     * The trial runs record their results into cnt, so the resource check also feeds the sanity
     * counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Each worker recomputes this same product, so strideSize and strideCount must stay
        // unchanged until the workers have read them or the loops and arrays would disagree in
        // length.
        int size = config.strideSize * config.strideCount;
        S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_L2__S2__S2_L2_Test();
            rs[i] = new LLLL_Result();
        }
        // Built before any thread starts, with stopping false and 4, the number of worker threads
        // added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; each later WorkerSync copies this flag when a worker
        // builds it.
        control.stopping = false;
        try {
            // A binding failure is ignored and the run continues unbound.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            }
        } catch (Exception e) {
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }
        // A time of zero or less skips the sleep, and an interrupted sleep ends it early; in both
        // cases stopping is raised right after.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Raising the flag does not stop the workers here: it takes effect only when a worker
        // builds the next WorkerSync from it, so the returned threads may still be running.
        control.stopping = true;
        return threads;
    }

    // Each actor consumes its own contiguous quarter of the results.
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test s, int strides, int actors) {
        // With strides 10: actor 0 takes [0,2), 1 takes [2,5), 2 takes [5,7) and 3 takes [7,10);
        // each bound uses the neighbour's formula, so the quarters never overlap and together
        // cover 0 to strides.
        int from = actors * strides / 4;
        int to = (actors + 1) * strides / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            // arbiter runs before record so the recorded result includes whatever arbiter writes
            // into it.
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Judges and records the same quarter as evbelix_ni_consume_final, then resets each pair to
     * nulls so the next pass starts from the same state.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test s, int strides, int actors) {
        int from = actors * strides / 4;
        int to = (actors + 1) * strides / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            S1__S1_L2__S2__S2_L2_Test s2 = ss[c];
            s2.arbiter(r);
            // The instance fields are cleared only after arbiter has run on this pair.
            s2.x1 = null;
            s2.x2 = null;
            cnt.record(r, 1);
            // The result is cleared only after record has been given it; clearing first would
            // record four nulls.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Non-static so it shares the outer config, control and workerSync with the other three
     * workers.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test t;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over every pair until a pass runs under a WorkerSync whose stopping
         * flag is set.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            Counter<LLLL_Result> cnt;
            // Matches the array length built in internalRun.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            cnt = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap, indexed 0 to 3 by actor.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Read once per pass into a local, so a replacement published by another worker
                // does not change the sync this worker uses for the rest of the pass.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // size is a multiple of strideSize, so strides end exactly at size: strideSize 100
                // and strideCount 3 give [0,100), [100,200), [200,300) with checkpoints 4, 8 and
                // 12.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by 4, the worker count given to WorkerSync, for each stride, and
                    // restarts at 0 because each pass uses a fresh sync.
                    checkpoint+=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stopping is checked only after a full pass. The last pass's results are then
                // consumed by evbelix_ni_consume_final, which does not clear them.
                if (sync.stopping) {
                    break;
                }
                // Handles quarter 0 of the pairs; the other workers take quarters 1 to 3, so every
                // pair is judged and cleared once per pass.
                evbelix_consume_reinit(cnt, ss, rs, t, size, 0);
                // Only the winner of tryStartUpdate publishes the next WorkerSync, copying
                // control.stopping into it; this is how the stop request from internalRun reaches
                // the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old sync, whether or not it published the
                // replacement.
                sync.postUpdate();
            } while (true);
            // If stopping is raised during pass 5 before the next sync is built, pass 5 is cleared
            // as usual, pass 6 runs under a stopping sync, and its results are judged here without
            // clearing.
            evbelix_ni_consume_final(cnt, ss, rs, t, size, 0);
            return cnt;
        }

        /**
         * Covers the half-open range [from, to), the same range every other worker runs for this
         * stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test t;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and stop protocol as actor1, with affinity slot 1 and quarter 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            Counter<LLLL_Result> cnt;
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            cnt = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint+=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 1: with size 10 this is indices 2 to 4.
                evbelix_consume_reinit(cnt, ss, rs, t, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(cnt, ss, rs, t, size, 1);
            return cnt;
        }

        /**
         * Unlike actor1, passes each pair's own result to the actor.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // Touch the result before handing it to the actor.
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test t;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass and stop protocol as actor1, with affinity slot 2 and quarter 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            Counter<LLLL_Result> cnt;
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            cnt = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint+=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 2: with size 10 this is indices 5 and 6.
                evbelix_consume_reinit(cnt, ss, rs, t, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(cnt, ss, rs, t, size, 2);
            return cnt;
        }

        /**
         * Runs actor3 with no result, like actor1.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        S1__S1_L2__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test t;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2__S2_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass and stop protocol as actor1, with affinity slot 3 and quarter 3, which always
         * ends at size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            Counter<LLLL_Result> cnt;
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            cnt = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint+=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 3: with size 10 this is indices 7 to 9.
                evbelix_consume_reinit(cnt, ss, rs, t, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(cnt, ss, rs, t, size, 3);
            return cnt;
        }

        /**
         * Like actor2, passes each pair's own result, so actor2 and actor4 write into the same
         * result objects.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // Touch the result before handing it to the actor.
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
