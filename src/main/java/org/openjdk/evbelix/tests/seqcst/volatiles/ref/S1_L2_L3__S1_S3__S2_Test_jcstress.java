/*
 * Runs the three actors of the litmus test concurrently over arrays of test and result objects,
 * then runs the arbiter on each pair and tallies the outcomes in a Counter. sanityCheck runs
 * first: one pass on a single instance with plain threads, then a timed pass that lets the config
 * tune the stride count. internalRun allocates strideSize * strideCount pairs and starts one
 * CounterThread per actor. Each thread walks the shared arrays in strides, waiting at a checkpoint
 * after each stride on the current WorkerSync. Each then judges its own third of the array, and
 * one of them installs a new WorkerSync for the next round until a stop is seen.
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

public final class S1_L2_L3__S1_S3__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Shared by all three worker threads: each reads it once per round and one of them replaces it
     * between rounds, so it is volatile so the replacement is seen by the others.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S1_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs first, so an exception thrown by any actor or the arbiter surfaces before
     * the config's stride count is adjusted.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared instance s; t is stored and purged but never read, and
     * the caller passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the test and result objects can be collected once the check is
         * done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, LLLLL_Result r) {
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
     * Same as the actor1 check thread, but calls actor3, which writes x2 only.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, LLLLL_Result r) {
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
     * All three threads race on one fresh test instance and one result; the single outcome is
     * recorded with count 1, like any other sample.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        S1_L2_L3__S1_S3__S2_Test s = new S1_L2_L3__S1_S3__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Joins in actor order, so if several threads failed, the throwable rethrown is the first
        // in that order, and later threads are then not joined or purged.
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

        // The arbiter runs only after all three joins, so it reads the final x1, x2 and x3.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and reports the bytes allocated around that loop as
     * its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The result is the difference of two getAllocatedBytes readings taken on this thread
         * before and after the loop.
         */
        public long internalRun() {
            long count = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - count;
        }

        private void evbelix_check_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long count = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - count;
        }

        /**
         * Loops over every index even though actor2 ignores the result array.
         */
        private void evbelix_check_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long count = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - count;
        }

        /**
         * Same loop for actor3, which touches only x2 of each instance.
         */
        private void evbelix_check_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Handed to the config, which calls runWith with trial counts; each call also records its
     * outcomes in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocation figures to acc[0] and elapsed nanoseconds to acc[1] for one trial of
         * count instances, covering setup, the three actor threads, the arbiter and recording.
         */
        @Override
        public void runWith(int count, long[] acc) {
            long t1 = System.nanoTime();
            long s1 = AllocProfileSupport.getAllocatedBytes();

            S1_L2_L3__S1_S3__S2_Test[] test = new S1_L2_L3__S1_S3__S2_Test[count];
            LLLLL_Result[] res = new LLLLL_Result[count];

            for (int c = 0; c < count; c++) {
                S1_L2_L3__S1_S3__S2_Test t = new S1_L2_L3__S1_S3__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                test[c] = t;
                res[c] = r;
            }

            LongThread t1_p0 = new EvbelixThread_ResourceCheck_actor1(test, res, count);
            LongThread t1_p1 = new EvbelixThread_ResourceCheck_actor2(test, res, count);
            LongThread t1_p2 = new EvbelixThread_ResourceCheck_actor3(test, res, count);

            t1_p0.start();
            t1_p1.start();
            t1_p2.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the next thread is still joined.
            try {
                t1_p0.join();
                acc[0] += t1_p0.result();
                t1_p0.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t1_p1.join();
                acc[0] += t1_p1.result();
                t1_p1.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t1_p2.join();
                acc[0] += t1_p2.result();
                t1_p2.purge();
            } catch (InterruptedException e) {
                // continue
            }

            // Arbiter calls wait until all joins have returned, so no actor is still writing;
            // recording follows in a separate loop.
            for (int c = 0; c < count; c++) {
                test[c].arbiter(res[c]);
            }

            for (int c = 0; c < count; c++) {
                counter.record(res[c], 1);
            }

            // acc[0] receives each thread's own delta from above plus the s2 - s1 difference seen
            // by this thread.
            long t2 = System.nanoTime();
            long s2 = AllocProfileSupport.getAllocatedBytes();
            acc[0] += s2 - s1;
            acc[1] += t2 - t1;
        }
    }

    /**
     * How the stride count changes is decided inside adjustStrideCount; this method only supplies
     * the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers, lets them run for config.time milliseconds, then raises the stop flag
     * and returns the threads, which may still be in their last round.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // All rounds reuse one array of this size; for example strideSize 3 and strideCount 4 give
        // 12 pairs.
        int size = config.strideSize * config.strideCount;

        S1_L2_L3__S1_S3__S2_Test[] ss = new S1_L2_L3__S1_S3__S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L2_L3__S1_S3__S2_Test();
            rs[c] = new LLLLL_Result();
        }
        // Built for three parties with stop false; a stop is only picked up through the WorkerSync
        // that a worker builds between rounds.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the threads start, so a stop flag left from a previous run cannot end this
        // one early.
        control.stopping = false;

        // Binding is best effort; any exception is ignored and the run goes on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing to do
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        // With a time of zero or less there is no sleep and the stop is raised at once, yet the
        // workers still finish the round they are on.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }
        // Workers never read this flag directly; the next WorkerSync a worker builds copies it.
        control.stopping = true;
        return threads;
    }

    /**
     * Thread copy judges indices from size*copy/3 up to size*(copy+1)/3; with size 10 that is
     * 0..2, 3..5 and 6..9, so the three copies cover every index once without overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2_L3__S1_S3__S2_Test[] ss,
                                                 LLLLL_Result[] rs, S1_L2_L3__S1_S3__S2_Test ref, int size, int copy) {
        int id0 = size * copy / 3;
        int id1 = size * (copy + 1) / 3;
        for (int c = id0; c < id1; c++) {
            LLLLL_Result r = rs[c];
            S1_L2_L3__S1_S3__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same index split as the final pass, but each pair is also reset so the same arrays can be
     * run again in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2_L3__S1_S3__S2_Test[] ss,
                                               LLLLL_Result[] rs, S1_L2_L3__S1_S3__S2_Test ref, int size, int copy) {
        int id0 = size * copy / 3;
        int id1 = size * (copy + 1) / 3;
        for (int c = id0; c < id1; c++) {
            LLLLL_Result r = rs[c];
            S1_L2_L3__S1_S3__S2_Test s = ss[c];
            s.arbiter(r);
            // Back to null, the value the fields had when the objects were new, so each round
            // starts from the same initial state.
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            // Recorded before the result fields are cleared; clearing first would record all
            // nulls.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker for actor1, bound to the first entry of the affinity map; ref is always passed null
     * by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test ref;

        public EvbelixThread_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S1_S3__S2_Test ref) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops rounds over the whole array until a round's WorkerSync reports stopping, then
         * returns this thread's counter holding its third of the outcomes.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int newStride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the checkpoints, the stop check and the update below all
                // use the same object, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Because size is strideSize * strideCount, the last stride ends exactly at size;
                // with 3 and 4 the strides are [0,3), [3,6), [6,9), [9,12).
                for (int c = 0; c < size; c += newStride) {
                    int id0 = c;
                    int id1 = c + newStride;
                    evbelix_stride_actor1(id0, id1);
                    // Grows by 3 per stride, one per party given to WorkerSync, so after stride k
                    // the awaited value is 3k; with four strides it is 3, 6, 9, 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // A stopping round judges its share without reset and leaves the loop; the arrays
                // are not used again.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, ref, size, 0);
                // Only the thread whose tryStartUpdate returns true builds the next WorkerSync,
                // with the current control.stopping value; all three then call postUpdate on the
                // old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on each index in [id0, id1), writing its reads of x2 and x3 into the result
         * at the same index.
         */
        private void evbelix_stride_actor1(int id0, int id1) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = id0; c < id1; c++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ref = null;
        }
    }

    /**
     * Worker for actor2, bound to the second entry of the affinity map, judging the middle third
     * of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test ref;

        public EvbelixThread_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S1_S3__S2_Test ref) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1, with copy index 1 in both consume calls.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int newStride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += newStride) {
                    int id0 = c;
                    int id1 = c + newStride;
                    evbelix_stride_actor2(id0, id1);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, ref, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * The result array is loaded but actor2 writes nothing into it.
         */
        private void evbelix_stride_actor2(int id0, int id1) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = id0; c < id1; c++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ref = null;
        }
    }

    /**
     * Worker for actor3, bound to the third entry of the affinity map, judging the last third of
     * the arrays.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test ref;

        public EvbelixThread_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S1_S3__S2_Test ref) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as actor1, with copy index 2, so the final slice reaches size*3/3 =
         * size.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int newStride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += newStride) {
                    int id0 = c;
                    int id1 = c + newStride;
                    evbelix_stride_actor3(id0, id1);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, ref, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Writes x2 on each instance in [id0, id1); as with actor2, no result is filled in here.
         */
        private void evbelix_stride_actor3(int id0, int id1) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = id0; c < id1; c++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears the array references once the counter has been returned, so the arrays can be
         * collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            ref = null;
        }
    }
}
