/*
 * Drives the test above from three worker threads and tallies the r1 to r5 outcomes. sanityCheck
 * runs each actor once on a fresh instance, then lets config.adjustStrideCount time full trials
 * through TestResourceEstimator. internalRun builds strideSize * strideCount slots, starts one
 * CounterThread per actor, sleeps config.time milliseconds and raises control.stopping. Each
 * worker runs its actor over every slot stride by stride, paced by the shared WorkerSync, then
 * arbitrates, records and resets its own third of the slots. The stop flag reaches workers only
 * through the next WorkerSync one of them builds, and a round under a stopping WorkerSync ends
 * with a final sweep.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

@SuppressWarnings("all")
public final class L1_S2_S3__L3_S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * The barrier for the current round, shared by the three actor threads. The thread that wins
     * tryStartUpdate replaces it each round, and volatile makes that replacement visible to the
     * others when they re-read it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L3_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor ends sanityCheck before any
     * stride estimation. Both steps record into the same __cnt.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> __cnt) throws Throwable {
        evbelix_sanityCheck_API(__cnt);
        evbelix_sanityCheck_Resource(__cnt);
    }

    /*  ------------------------    SANITY CHECK    ------------------------ */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API passes t as null. s is the instance actor1 runs on, and r
         * receives its read.
         */
        L1_S2_S3__L3_S1__S2_Test t;
        L1_S2_S3__L3_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // One call only. A throwable raised here is read back through throwable() after join
            // in evbelix_sanityCheck_API.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references lets the instance and result be collected once this thread
            // is done with them.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L3_S1__S2_Test t;
        L1_S2_S3__L3_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs actor2 once on the shared instance, writing its read of x3 into r.r2.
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
        L1_S2_S3__L3_S1__S2_Test t;
        L1_S2_S3__L3_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result, so this thread only writes x2 on s.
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
     * Runs all three actors once, concurrently, on one shared instance and result, then arbitrates
     * and records a single sample with count 1. Failures are rethrown in join order, so an actor1
     * failure is reported even if actor2 or actor3 also failed.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> __cnt) throws Throwable {
        L1_S2_S3__L3_S1__S2_Test t = new L1_S2_S3__L3_S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);

        // All three threads start before any join, so the actors can actually overlap instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();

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

        // arbiter runs only after all three joins, so it reads the final x1, x2 and x3 and fills
        // r3 to r5 of the same result the actors wrote.
        t.arbiter(r);
        __cnt.record(r, 1L);
    }

    /*  ------------------------    RESOURCE ESTIMATION    ------------------------ */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are parallel arrays: rs[i] holds the results of the actor call on ss[i]. count
         * is how many leading slots to run and must not exceed either length; here it equals
         * stride, the length of both.
         */
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The value returned is the change in AllocProfileSupport.getAllocatedBytes() across
            // the loop, which runWith adds into out[0].
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            // count is a primitive and is left as is; only the array references are released.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Same allocation measurement as the actor1 check, taken around the actor2 loop.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Same measurement around the actor3 loop. rs is passed along, but actor3 never
            // touches it.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * One trial per runWith call at the given stride. It adds bytes into out[0] and nanoseconds
     * into out[1] rather than overwriting them, and it records every arbitrated result into
     * counter, the __cnt given to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] out) {
            // Timing starts before the arrays are built, so out[1] covers setup, the three actor
            // loops, arbitration and recording.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and result per slot. All three threads walk the same slots, so
            // slot i sees actor1, actor2 and actor3 on ss[i] in whatever interleaving occurs.
            L1_S2_S3__L3_S1__S2_Test[] ss = new L1_S2_S3__L3_S1__S2_Test[stride];
            IIIII_Result[] rs = new IIIII_Result[stride];

            for (int c = 0; c < stride; c++) {
                L1_S2_S3__L3_S1__S2_Test s = new L1_S2_S3__L3_S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);

            // The threads start before any join so the three loops run concurrently over the
            // slots.
            t1.start();
            t2.start();
            t3.start();

            // Each thread's own allocation figure is added here, and the whole-trial difference
            // from this thread is added again at the end, so out[0] sums both.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Nothing to do
            }

            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Nothing to do
            }

            try {
                t3.join();
                out[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Nothing to do
            }

            // Arbitration waits until every join has been attempted, so each slot's final x1, x2
            // and x3 follow all three actor calls.
            for (int c = 0; c < stride; c++) {
                L1_S2_S3__L3_S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.arbiter(r);
            }

            // Recording is a separate pass, after every slot has been arbitrated.
            for (int c = 0; c < stride; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1L);
            }

            long stop = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            // Example: a trial that takes 2,000,000 ns raises out[1] by 2,000,000 on top of
            // whatever earlier calls left there.
            out[0] += (stopAlloc - startAlloc);
            out[1] += (stop - start);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> __cnt) throws Throwable {
        // config.strideSize and config.strideCount are read later by internalRun and the workers,
        // so this estimation must finish before internalRun runs.
        config.adjustStrideCount(new TestResourceEstimator(__cnt));
    }

    /*  ------------------------    THREADS    ------------------------ */

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 4 give 40 slots. The int product is not checked
        // for overflow.
        int totalStride = config.strideSize * config.strideCount;

        // Each slot is one independent trial, shared by all three worker threads and reused across
        // rounds after the reset in evbelix_consume_reinit.
        L1_S2_S3__L3_S1__S2_Test[] ss = new L1_S2_S3__L3_S1__S2_Test[totalStride];
        IIIII_Result[] rs = new IIIII_Result[totalStride];

        for (int c = 0; c < totalStride; c++) {
            L1_S2_S3__L3_S1__S2_Test s = new L1_S2_S3__L3_S1__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first barrier is not stopping and has 3 parties. It must be in place before the
        // threads start, because each worker reads workerSync at the top of its loop.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the threads start, so a replacement WorkerSync built by a worker carries
        // false until the sleep below ends.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // If binding throws, the run simply continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Thread affinity not supported, no big deal.
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        // List order matches the actors index 0, 1 and 2 that each thread passes to the consume
        // methods. test is always null here.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // When time is 0 or less, stopping is raised straight away. Workers still finish their
        // first round, after which the winner of tryStartUpdate builds the next barrier from
        // control.stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Workers learn of this only when the next WorkerSync is built from it. They finish the
        // round in progress and then one stopping round, or two rounds if a replacement was
        // already built before the flag flipped.
        control.stopping = true;

        // The returned threads are still running and each ends by returning its own Counter.
        return threads;
    }

    /*  ------------------------    CONSUMERS    ------------------------ */

    public static void evbelix_ni_consume_final(Counter<IIIII_Result> __cnt, L1_S2_S3__L3_S1__S2_Test[] ss,
                                                   IIIII_Result[] rs, L1_S2_S3__L3_S1__S2_Test test,
                                                   int totalStride, int actors) {
        // Splits the slots into three ranges by actors index. With totalStride 40, index 0 gets
        // [0,13), 1 gets [13,26) and 2 gets [26,40). Integer division keeps the ranges adjacent,
        // so every slot is covered exactly once.
        int min = totalStride * actors / 3;
        int max = totalStride * (actors + 1) / 3;
        for (int c = min; c < max; c++) {
            IIIII_Result r = rs[c];
            L1_S2_S3__L3_S1__S2_Test s = ss[c];
            // This is the last sweep, so the slot is arbitrated and recorded but not reset.
            s.arbiter(r);

            // final sweep
            __cnt.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> __cnt, L1_S2_S3__L3_S1__S2_Test[] ss,
                                                 IIIII_Result[] rs, L1_S2_S3__L3_S1__S2_Test test,
                                                 int totalStride, int actors) {
        // Same three-way split as the final sweep, so each worker consumes only its own third.
        int min = totalStride * actors / 3;
        int max = totalStride * (actors + 1) / 3;
        for (int c = min; c < max; c++) {
            IIIII_Result r = rs[c];
            L1_S2_S3__L3_S1__S2_Test s = ss[c];
            // arbiter reads x1, x2 and x3, so it must run before they are zeroed below. Zeroing
            // returns the instance to the state of a fresh one for the next round.
            s.arbiter(r);

            // re-initialize state
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;

            // mid-cycle sweep
            __cnt.record(r, 1L);

            // reinit results
            r.r1 = 0;
            // Results are cleared only after record has been called with them, so the next round's
            // actor1 and actor2 writes start from zero.
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /*  ------------------------    ACTORS    ------------------------ */

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * Every slot's instance and result is shared with the other two worker threads. test is
         * passed as null by internalRun.
         */
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Example: strideSize 10 and strideCount 4 give strides starting at 0, 10, 20 and 30.
            int totalStride = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int c;

            // Each worker keeps its own Counter, filled by the consume methods and returned when
            // the stopping round ends.
            Counter<IIIII_Result> __cnt = new Counter<>();
            if (config.localAffinity) {
                // actor1 uses entry 0 of the affinity map, actor2 entry 1 and actor3 entry 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the whole round uses one barrier even after another
                // thread replaces the field.
                WorkerSync s = workerSync;
                int sc = 0;
                for (c = 0; c < totalStride; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    // sc runs 3, 6 and so on up to 3 * strideCount, rising by 3 per stride to
                    // match the 3 parties given to each WorkerSync.
                    sc += 3;
                    s.awaitCheckpoint(sc);
                }

                // At this point, we are stopping. Do the final run.
                if (s.stopping) {
                    // Index 0 selects the first third of the slots for this thread's final sweep.
                    evbelix_ni_consume_final(__cnt, ss, rs, null, totalStride, 0);
                    return __cnt;
                }

                // Arbitrates, records and resets this thread's third before the barrier changes,
                // so the next round finds its slots zeroed.
                evbelix_consume_reinit(__cnt, ss, rs, null, totalStride, 0);
                // The WorkerSync built here takes control.stopping as it is at this moment, which
                // is how the stop request reaches all three workers.
                if (s.tryStartUpdate()) {
                    // We are moving to the next state
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old barrier, whether or not it built the
                // replacement.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on the slots in [c, max), one stride of the shared arrays.
         */
        private void evbelix_stride_actor1(int c, int max) {
            L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < max; i++) {
                L1_S2_S3__L3_S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Releases the shared arrays once the thread's work is finished.
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with affinity entry 1 and the middle third of the slots.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int c;

            Counter<IIIII_Result> __cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int sc = 0;
                for (c = 0; c < totalStride; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    sc += 3;
                    s.awaitCheckpoint(sc);
                }

                // At this point, we are stopping. Do the final run.
                if (s.stopping) {
                    // Index 1 selects the middle third of the slots for the final sweep.
                    evbelix_ni_consume_final(__cnt, ss, rs, null, totalStride, 1);
                    return __cnt;
                }

                // Resets the middle third of the slots for the next round.
                evbelix_consume_reinit(__cnt, ss, rs, null, totalStride, 1);
                if (s.tryStartUpdate()) {
                    // We are moving to the next state
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor2 on [c, max), storing its read of x3 into each slot's r2.
         */
        private void evbelix_stride_actor2(int c, int max) {
            L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < max; i++) {
                L1_S2_S3__L3_S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L3_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L3_S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L3_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with affinity entry 2 and the last third of the slots.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int c;

            Counter<IIIII_Result> __cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int sc = 0;
                for (c = 0; c < totalStride; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    sc += 3;
                    s.awaitCheckpoint(sc);
                }

                // At this point, we are stopping. Do the final run.
                if (s.stopping) {
                    // Index 2 selects the last third, which includes any remainder left by the
                    // integer division.
                    evbelix_ni_consume_final(__cnt, ss, rs, null, totalStride, 2);
                    return __cnt;
                }

                // Resets the last third of the slots for the next round.
                evbelix_consume_reinit(__cnt, ss, rs, null, totalStride, 2);
                if (s.tryStartUpdate()) {
                    // We are moving to the next state
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the instance array is indexed here.
         */
        private void evbelix_stride_actor3(int c, int max) {
            L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < max; i++) {
                L1_S2_S3__L3_S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            // Releases the shared arrays once the thread's work is finished.
            ss = null;
            rs = null;
            test = null;
        }
    }

}
