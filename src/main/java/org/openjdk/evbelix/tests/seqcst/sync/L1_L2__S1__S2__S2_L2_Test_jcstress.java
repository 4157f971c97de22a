/*
 * Runs a four-actor concurrency test over L1_L2__S1__S2__S2_L2_Test objects and counts the
 * IIIII_Result outcomes in Counter instances. sanityCheck first runs each actor once on one shared
 * object. It then hands a size-based estimator to config.adjustStrideCount, which runs all four
 * actors over arrays of fresh objects while totalling allocated bytes and nanoseconds. internalRun
 * allocates strideSize * strideCount object/result pairs and starts four worker threads that sweep
 * the arrays stride by stride, meeting at a shared WorkerSync after each stride; it then sleeps
 * for config.time milliseconds and sets control.stopping. At the end of each sweep each worker
 * consumes its own quarter of the pairs, either resetting them for another round or, once stopping
 * has reached the current WorkerSync, recording them a last time and exiting.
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

public final class L1_L2__S1__S2__S2_L2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Holds the barrier for the current round. It is volatile because one worker replaces it
     * between rounds while the other three read it again at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Each APICheck thread calls one actor method once on the shared object s;
     * evbelix_sanityCheck_API passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;

        L1_L2__S1__S2__S2_L2_Test s;

        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor4 receive the shared result r, while actor2 and actor3 are called
            // without it.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Called only after join, so this thread object stops referencing the test object and
            // result once its actor has finished.
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;

        L1_L2__S1__S2__S2_L2_Test s;

        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;

        L1_L2__S1__S2__S2_L2_Test s;

        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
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
        L1_L2__S1__S2__S2_L2_Test t;

        L1_L2__S1__S2__S2_L2_Test s;

        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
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
     * One object and one result are shared by all four threads, so the actors race once on exactly
     * the same state.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_L2_Test s = new L1_L2__S1__S2__S2_L2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);


        // All four threads start before any join, so the actors can overlap.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // Joins run in actor order and rethrow the first failure found in that order, so a failure
        // in actor 3 surfaces only after actors 1 and 2 have been joined and checked.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();


        // Accept abritrary state
        s.arbiter(r);
        // Records the single outcome, with count 1, into the counter passed to sanityCheck.
        counter.record(r, 1);
    }


    /**
     * Runs actor1 over indices 0 to size-1 of the estimator's arrays and returns the bytes
     * allocated on its own thread while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // time holds an allocated-bytes reading, not a clock value; the difference becomes
            // this thread's result, which the estimator adds to metrics[0].
            long time = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            time = AllocProfileSupport.getAllocatedBytes() - time;
            return time;
        }

        private void evbelix_check_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            // Visits each index from 0 to size-1 in order; with size 0 the loop does nothing.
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
     * Same as the actor1 resource thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            time = AllocProfileSupport.getAllocatedBytes() - time;
            return time;
        }

        private void evbelix_check_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but it calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            time = AllocProfileSupport.getAllocatedBytes() - time;
            return time;
        }

        private void evbelix_check_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, and like it, it passes rs[c] to its actor.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            time = AllocProfileSupport.getAllocatedBytes() - time;
            return time;
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Lets config.adjustStrideCount try a given size: runWith builds size fresh pairs, runs the
     * four resource threads over all of them, then arbitrates and records every pair into the
     * sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] metrics) {
            // Both readings are taken before any allocation, so the setup arrays count toward
            // metrics[0] and the whole run counts toward metrics[1].
            long timeStart = System.nanoTime();
            long sizeStart = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S2__S2_L2_Test[] ss = new L1_L2__S1__S2__S2_L2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S2__S2_L2_Test s = new L1_L2__S1__S2__S2_L2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads get the same arrays, so every pair is touched by all four actors.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);


            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join is swallowed: that actor's bytes are left out of metrics[0] and
            // its purge is skipped, but the remaining joins still run.
            try {
                actor1.join();
                metrics[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                actor2.join();
                metrics[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                actor3.join();
                metrics[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                actor4.join();
                metrics[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ignore) {
            }


            // Arbitration waits until all four joins have returned, so each result is judged after
            // every actor has finished with it, unless a join was interrupted.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Records each result with count 1 into the counter shared with the API check.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long timeEnd = System.nanoTime();
            long sizeEnd = AllocProfileSupport.getAllocatedBytes();

            // metrics[0] sums the four per-thread byte counts plus this thread's delta for the
            // whole call; if each actor allocates 100 bytes and the whole call 500, it grows by
            // 900. metrics[1] gains the elapsed nanoseconds, and both are added to rather than
            // overwritten.
            metrics[0] += sizeEnd - sizeStart;
            metrics[1] += timeEnd - timeStart;
        }
    }

    /**
     * adjustStrideCount drives the estimator, and the outcomes it records land in the same counter
     * as the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator fact = new TestResourceEstimator(counter);
        config.adjustStrideCount(fact);
    }


    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // With strideSize 3 and strideCount 4, length is 12; each worker sweeps indices 0-2, 3-5,
        // 6-8 and 9-11, meeting the others after each stride.
        int stride = config.strideSize;
        int size = config.strideCount;
        int length = stride * size;

        L1_L2__S1__S2__S2_L2_Test[] ss = new L1_L2__S1__S2__S2_L2_Test[length];
 IIIII_Result[] rs = new IIIII_Result[length];
        // Every slot is filled before any worker starts, so workers never read a null entry.
        for (int c = 0; c < length; c++) {
            ss[c] = new L1_L2__S1__S2__S2_L2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first barrier is built with false for stopping and a count of 4, matching the four
        // workers; later barriers take control.stopping when the updater builds them.
        workerSync = new WorkerSync(false, /* thread-test-config */ 4, config.spinLoopStyle);
        // Cleared before the workers start, so a true value left over cannot reach the first
        // replacement barrier.
        control.stopping = false;

        // A failed bind of the calling thread is ignored, and the test still runs.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
            }
        }

        ArrayList<CounterThread<IIIII_Result>> arrayList = new ArrayList<>(4);
        // Each worker class uses a fixed tid and affinity slot, 0 for actor1 through 3 for actor4,
        // and all four share the same arrays.
        arrayList.add(new EvbelixThread_actor1(ss, rs, null));
        arrayList.add(new EvbelixThread_actor2(ss, rs, null));
        arrayList.add(new EvbelixThread_actor3(ss, rs, null));
        arrayList.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> e : arrayList) e.start();

        // With config.time 0 or less there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
            }
        }
        // Workers never read this flag directly; it reaches them only through the next barrier the
        // updater creates.
        control.stopping = true;
        // The workers may still be running when the list is returned; each ends after a round
        // whose barrier carries stopping.
        return arrayList;
    }

    /**
     * Splits length into four ranges by integer division. With length 10, tid 0 gets 0-1, tid 1
     * gets 2-4, tid 2 gets 5-6 and tid 3 gets 7-9, so every index is covered exactly once. Pairs
     * are arbitrated and recorded but not reset, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t, 
                                                 int length, int tid) {
        // The divisor 4 is the number of workers, one range per tid.
        int stride = 4;
        int start = (length * tid) / stride;
        int end = (length * (tid + 1)) / stride;

        for (int c = start; c < end; c++) {
 IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Does the per-round work for one quarter: it arbitrates and records each pair, then zeroes
     * s.x1, s.x2 and r.r1 to r.r5 so the next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t, 
                                               int length, int tid) {
        int stride = 4;
        // This uses the same quarter split as evbelix_ni_consume_final, so each index is consumed
        // and reset by exactly one worker per round.
        int start = (length * tid) / stride;
        int end = (length * (tid + 1)) / stride;

        for (int c = start; c < end; c++) {
 IIIII_Result r = rs[c];
            L1_L2__S1__S2__S2_L2_Test s = ss[c];

 // arbiter runs before x1 and x2 are zeroed, so it sees the state exactly as the actors left it.
 s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);

            // The result fields are zeroed only after record has been called with this round's
            // values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1. It sweeps the whole array in strides, applying actor1 to each pair, then
     * takes part in the consume-and-swap step at the end of each round until a round ends with
     * stopping set. As an inner class it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        L1_L2__S1__S2__S2_L2_Test t;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {

            // Computed from config with the same formula as internalRun, so it matches the arrays'
            // length.
            int length = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

 // Binds to slot 0 of localAffinityMap; the other workers use slots 1 to 3.
 if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Reads the barrier once per round; the local copy keeps the whole round on one
                // WorkerSync even after the updater publishes a new one.
                WorkerSync s = workerSync;
                int checks = 0;

                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // checks is the running number of arrivals at four per stride, one per worker,
                    // so after the third stride it is 12.
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }

                // When this round's barrier carries stopping, the worker records its quarter
                // without resetting it and leaves the loop, returning its counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, length, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, length, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // barrier, passing the current control.stopping; this is how the stop request
                    // set by internalRun reaches the workers.
                    if (s.tryStartUpdate()) {
                        // Updater thread!
                        workerSync = new WorkerSync(control.stopping, /* thread-test-config */ 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old barrier; for the updater this comes
                    // after the new barrier has been written.
                    s.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            // Covers indices start to end-1 of one stride, and actor1 writes into the matching
            // result rs[c].
            for (int c = start; c < end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
 IIIII_Result r = rs[c];
                int evbelixTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with tid 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        L1_L2__S1__S2__S2_L2_Test t;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {

            int length = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

 if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                // The local copy pins this round to one barrier, as in the actor1 worker.
                WorkerSync s = workerSync;
                int checks = 0;

                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, length, 1);
                    break;
                } else {
                    // Resets only the quarter for tid 1, indices (length*1)/4 up to (length*2)/4.
                    evbelix_consume_reinit(counter, ss, rs, t, length, 1);
                    if (s.tryStartUpdate()) {
                        // Updater thread!
                        workerSync = new WorkerSync(control.stopping, /* thread-test-config */ 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            // actor2 takes no result, so each step touches only ss[c].
            for (int c = start; c < end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with tid 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        L1_L2__S1__S2__S2_L2_Test t;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {

            int length = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

 if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync s = workerSync;
                int checks = 0;

                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }

                if (s.stopping) {
                    // Final recording covers indices (length*2)/4 up to (length*3)/4.
                    evbelix_ni_consume_final(counter, ss, rs, t, length, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, length, 2);
                    if (s.tryStartUpdate()) {
                        // Updater thread!
                        workerSync = new WorkerSync(control.stopping, /* thread-test-config */ 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            // actor3 takes no result, so each step touches only ss[c].
            for (int c = start; c < end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with tid 3 and affinity slot 3; like actor1, its
     * actor receives rs[c].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        L1_L2__S1__S2__S2_L2_Test[] ss;

        IIIII_Result[] rs;

        L1_L2__S1__S2__S2_L2_Test t;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {

            int length = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

 if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync s = workerSync;
                int checks = 0;

                for (int c = 0; c < length; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }

                if (s.stopping) {
                    // tid 3 takes the last quarter, ending at length itself, so the
                    // integer-division remainder always lands in a covered range.
                    evbelix_ni_consume_final(counter, ss, rs, t, length, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, length, 3);
                    if (s.tryStartUpdate()) {
                        // Updater thread!
                        workerSync = new WorkerSync(control.stopping, /* thread-test-config */ 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }


            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            // Covers indices start to end-1, and actor4 writes into the matching result rs[c] for
            // later arbitration.
            for (int c = start; c < end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
 IIIII_Result r = rs[c];
                int evbelixTrap = r.evbelix_trap;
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
