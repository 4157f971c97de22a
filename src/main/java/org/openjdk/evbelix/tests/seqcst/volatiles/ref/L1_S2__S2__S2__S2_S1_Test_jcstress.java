/*
 * Stress-runs four actor methods of L1_S2__S2__S2__S2_S1_Test at the same time on many independent
 * test instances and tallies the LLL_Result outcomes that the arbiter leaves. sanityCheck runs
 * first: one API pass on a single instance, then a resource pass that hands an estimator to the
 * config's adjustStrideCount. internalRun then fills shared arrays of test and result objects and
 * starts four worker threads. Each worker sweeps the arrays stride by stride, meeting the others
 * at WorkerSync checkpoints. Each worker then scores a quarter of the indices and either resets
 * them for another pass or finishes once the synchronizer reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Driver for one test class with four actors; the outer instance holds the config, control and the
 * shared synchronizer that the inner worker threads read.
 */
public final class L1_S2__S2__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four workers and replaced by whichever worker wins tryStartUpdate; volatile so
     * a replacement written by one thread is seen when the others re-read it at the top of their
     * loops.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check; a throwable from any actor in the API check
     * propagates out and the resource check is not reached.
     */
    public void sanityCheck(Counter<LLL_Result> currentResult) throws Throwable {
        evbelix_sanityCheck_API(currentResult);
        evbelix_sanityCheck_Resource(currentResult);
    }

    /**
     * Runs actor1 once for the API check, passing it the shared result object; actor2 to actor4
     * below take no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S2__S2__S2_S1_Test unusedTest;
        L1_S2__S2__S2__S2_S1_Test test;
        LLL_Result s;
        public EvbelixThread_APICheck_actor1(L1_S2__S2__S2__S2_S1_Test unusedTest, L1_S2__S2__S2__S2_S1_Test test, LLL_Result s) {
            super("EvbelixThread_APICheck_actor1");
            this.unusedTest = unusedTest;
            this.test = test;
            this.s = s;
        }

        public void internalRun() {
            test.actor1(s);
        }

        /**
         * Called after join so the thread object no longer holds the test and result, letting them
         * be collected while the thread object is still referenced.
         */
        public void purge() {
            unusedTest = null;
            test = null;
            s = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2 without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S2__S2__S2_S1_Test unusedTest;
        L1_S2__S2__S2__S2_S1_Test test;
        LLL_Result s;
        public EvbelixThread_APICheck_actor2(L1_S2__S2__S2__S2_S1_Test unusedTest, L1_S2__S2__S2__S2_S1_Test test, LLL_Result s) {
            super("EvbelixThread_APICheck_actor2");
            this.unusedTest = unusedTest;
            this.test = test;
            this.s = s;
        }

        public void internalRun() {
            test.actor2();
        }

        public void purge() {
            unusedTest = null;
            test = null;
            s = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, calling actor3 with no argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S2__S2__S2_S1_Test unusedTest;
        L1_S2__S2__S2__S2_S1_Test test;
        LLL_Result s;
        public EvbelixThread_APICheck_actor3(L1_S2__S2__S2__S2_S1_Test unusedTest, L1_S2__S2__S2__S2_S1_Test test, LLL_Result s) {
            super("EvbelixThread_APICheck_actor3");
            this.unusedTest = unusedTest;
            this.test = test;
            this.s = s;
        }

        public void internalRun() {
            test.actor3();
        }

        public void purge() {
            unusedTest = null;
            test = null;
            s = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, calling actor4 with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S2__S2__S2_S1_Test unusedTest;
        L1_S2__S2__S2__S2_S1_Test test;
        LLL_Result s;
        public EvbelixThread_APICheck_actor4(L1_S2__S2__S2__S2_S1_Test unusedTest, L1_S2__S2__S2__S2_S1_Test test, LLL_Result s) {
            super("EvbelixThread_APICheck_actor4");
            this.unusedTest = unusedTest;
            this.test = test;
            this.s = s;
        }

        public void internalRun() {
            test.actor4();
        }

        public void purge() {
            unusedTest = null;
            test = null;
            s = null;
        }
    }

    /**
     * Exercises every actor and the arbiter once on a single shared test instance and result, with
     * no stride or checkpoint machinery, and records the outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> currentResult) throws Throwable {
        L1_S2__S2__S2__S2_S1_Test test = new L1_S2__S2__S2__S2_S1_Test();
        LLL_Result s = new LLL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, test, s);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, test, s);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, test, s);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, test, s);
        // All four threads start before any join, so the actors can run concurrently on the same
        // instance.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();

        // Threads are joined in actor order, and each throwable is rethrown as soon as its thread
        // is joined; if actor1 and actor3 both fail, actor1's throwable is the one that surfaces.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
            throw t_actor4.throwable();
        }
        t_actor4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effects on the shared
        // instance.
        test.arbiter(s);
        // Exactly one outcome is recorded for this check.
        currentResult.record(s, 1);
    }

    /**
     * Resource-check worker for actor1: runs actor1 over every index with no checkpoint between
     * indices and returns how many bytes the allocation counter grew meanwhile.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Result is the counter after the loop minus the counter before it; for example 5000
         * before and 5800 after yields 800.
         */
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        /**
         * Walks indices 0 to size-1 in order; each call gets the result object at the same index.
         */
        private void evbelix_check_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1(rs[index]);
            }
        }

        /**
         * Clears only the array references; size is a primitive and needs no clearing.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor2; same measurement and loop as actor1, calling actor2 with
     * no argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor3; same measurement and loop, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor4; same measurement and loop, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to adjustStrideCount; each runWith call performs a full timed run on fresh
     * objects and records the outcomes into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> count;

        public TestResourceEstimator(Counter<LLL_Result> count) {
            this.count = count;
        }

        /**
         * Adds allocated bytes to accum[0] and elapsed nanoseconds to accum[1] instead of
         * overwriting them, so repeated calls sum into the same array.
         */
        public void runWith(int size, long[] accum) {
            // Both readings are taken before the arrays are built, so the setup allocation and
            // time are part of the totals.
            long CPU_TIME = System.nanoTime();
            long ALLOC_TIME = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S2__S2__S2_S1_Test[] ss = new L1_S2__S2__S2__S2_S1_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            // One fresh test and result per index; index c of ss is always paired with index c of
            // rs.
            for (int c = 0; c < size; c++) {
                L1_S2__S2__S2__S2_S1_Test test = new L1_S2__S2__S2__S2_S1_Test();
                LLL_Result s = new LLL_Result();
                rs[c] = s;
                ss[c] = test;
            }
            // All four threads receive the same arrays and each sweeps every index.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the method then moves on to the next thread.
            try {
                t_actor1.join();
                accum[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ie) {
                // swallow
            }
            try {
                t_actor2.join();
                accum[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ie) {
                // swallow
            }
            try {
                t_actor3.join();
                accum[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException ie) {
                // swallow
            }
            try {
                t_actor4.join();
                accum[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException ie) {
                // swallow
            }
            // Runs after all joins, so every index has been touched by all four actors before its
            // arbiter call.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Records each result with weight 1 into the counter passed to the constructor.
            for (LLL_Result s : rs) {
                count.record(s, 1);
            }
            long CPU_TIME_END = System.nanoTime();
            long ALLOC_TIME_END = AllocProfileSupport.getAllocatedBytes();
            // accum[0] receives both the per-thread counts added above and this overall count
            // measured around the whole run.
            accum[0] += (ALLOC_TIME_END - ALLOC_TIME);
            accum[1] += (CPU_TIME_END - CPU_TIME);
        }
    }

    /**
     * Delegates stride sizing to the config; the estimator also records the outcomes of its trial
     * runs into currentResult.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> currentResult) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(currentResult));
    }


    /**
     * Builds the arrays and the synchronizer, starts the four workers, waits config.time
     * milliseconds if it is positive, then raises the stop flag and returns the threads, which may
     * still be running.
     */
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Array length is stride size times stride count, for example 100 times 4 giving 400 test
        // and result pairs.
        int total = config.strideSize * config.strideCount;
        L1_S2__S2__S2__S2_S1_Test[] ss = new L1_S2__S2__S2__S2_S1_Test[total];
        LLL_Result[] rs = new LLL_Result[total];

        // Prefilled once here; later passes reuse these objects after evbelix_consume_reinit
        // resets them.
        for (int c = 0; c < total; c++) {
            L1_S2__S2__S2__S2_S1_Test test = new L1_S2__S2__S2__S2_S1_Test();
            LLL_Result s = new LLL_Result();
            rs[c] = s;
            ss[c] = test;
        }

        // The first synchronizer starts with stopping false and a party count of 4, one for each
        // worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts; a rebuilt WorkerSync copies this flag, so workers only
        // see it through the synchronizer.
        control.stopping = false;

        // Binding failures are ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        // Workers are created in actor order; that order matches the thread offsets 0 to 3 used
        // for affinity and for the quarter split.
        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<CounterThread<LLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }
        // With time 0 or less there is no wait and stopping is set at once, so workers end after
        // their first completed pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Takes effect only once a worker installs a new WorkerSync, which copies this value; the
        // workers then complete one more full pass and take the final-consume branch.
        control.stopping = true;
        return list;
    }

    /**
     * Final scoring for one thread's quarter: runs arbiter and records each result, leaving the
     * objects as they are since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter,
                                             L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs,
                                             L1_S2__S2__S2__S2_S1_Test actor,
                                             int size, int offset) {
        // Integer division splits the range into adjacent quarters that cover it completely; for
        // size 10 the offsets 0, 1, 2, 3 get [0,2), [2,5), [5,7) and [7,10).
        int start = (offset + 0) * size / 4;
        int end   = (offset + 1) * size / 4;

        // The quarters do not overlap, so no two workers run arbiter on the same index.
        for (int c = start; c < end; c++) {
            LLL_Result s = rs[c];
            ss[c].arbiter(s);
            counter.record(s, 1);
        }
    }

    /**
     * Scores one quarter like evbelix_consume_reinit's final counterpart, then clears the test's
     * and the result's fields so the same objects can be reused in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter,
                                             L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs,
                                             L1_S2__S2__S2__S2_S1_Test actor,
                                             int size, int offset) {
        int start = (offset + 0) * size / 4;
        int end   = (offset + 1) * size / 4;

        // Same quarter split as in evbelix_ni_consume_final. Each index is touched by exactly one
        // thread.
        for (int c = start; c < end; c++) {
            LLL_Result s = rs[c];
            L1_S2__S2__S2__S2_S1_Test t = ss[c];
            t.arbiter(s);
            // The test fields are cleared only after arbiter has run on them.
            t.x1 = null;
            t.x2 = null;
            counter.record(s, 1);
            // The result fields are cleared only after record has been called with this result.
            s.r1 = null;
            s.r2 = null;
            s.r3 = null;
        }
    }

    /**
     * Main-run worker for actor1; an inner class so it can read config and the outer workerSync
     * field, and it returns the counter of outcomes it scored.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test s;


        public EvbelixThread_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        /**
         * Returns only after the worker sees stopping on a synchronizer, so the counter covers
         * every pass this worker scored.
         */
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over all strides; each pass ends with this worker scoring its quarter,
         * then either stopping or resetting and waiting on the synchronizer before the next pass.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config here, so it has to match the length of the arrays built in
            // internalRun.
            int totalStride = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter counter = new Counter();
            // Offset 0 selects both this worker's affinity entry and the first quarter in the
            // consume methods; the other workers use 1, 2 and 3.
            int observed_evbelix_ThreadOffset = 0;
            // Requires localAffinityMap to have an entry at this offset.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[observed_evbelix_ThreadOffset]);
            }

            line:
            while (true) {
                // Re-read on every pass so the worker picks up a synchronizer installed by another
                // worker at the end of the previous pass.
                WorkerSync workerSync = L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int observed_evbelix_waitCheckpoint = 0;

                // We will run between the checkpoints until we hit the end
                int observed_evbelix_stride;
                // With stride size 3 and total 6 the ranges are [0,3) then [3,6), and the
                // checkpoint targets are 4 then 8.
                for (observed_evbelix_stride = 0; observed_evbelix_stride < totalStride; observed_evbelix_stride += localStrideSize) {
                    // ... then we will do the tight loop on [all..all+localStrideSize).
                    evbelix_stride_actor1(observed_evbelix_stride, observed_evbelix_stride + localStrideSize);

                    // Wait for all threads to reach end of the stride.
                    observed_evbelix_waitCheckpoint += 4;
                    workerSync.awaitCheckpoint(observed_evbelix_waitCheckpoint);
                }

                // stopping is read from this pass's synchronizer, which copied control.stopping
                // when it was built.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    break line;
                } else {
                    // Scoring and resetting happen before tryStartUpdate, so this worker's quarter
                    // is ready before it waits for the next pass.
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    // The new synchronizer is written to the field, but the local variable still
                    // refers to the old one, so postUpdate below is called on the old one.
                    if (workerSync.tryStartUpdate()) {
                        // We have overrun the marker. It is our duty to recreate the synchronizer underneath.
                        // Other threads would simply see the refreshed synchronizer.
                        L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.control.stopping,
                                4,
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle
                        );
                    }

                    // Wait for the new work to appear with the new synchronization object:
                    workerSync.postUpdate();

                    // The loop then goes to workSync field again and re-reads it.
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on each index from start up to end, one index at a time.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // This is the stride loop.
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int observed_evbelix_thisOffset = start;


            while (observed_evbelix_thisOffset < end) {
                L1_S2__S2__S2__S2_S1_Test s0;
                LLL_Result r0;
                int trap0;
                // Test and result are read from the same index so actor1 always gets the result
                // paired with its instance.
                s0 = ss[observed_evbelix_thisOffset+0];
                r0 = rs[observed_evbelix_thisOffset+0];
                trap0 = r0.evbelix_trap;
                s0.actor1(r0);
                observed_evbelix_thisOffset++;
            }
        }

        /**
         * Clears the arrays and the extra test reference held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Main-run worker for actor2; same pass, checkpoint and consume cycle as actor1, working on
     * the second quarter when scoring.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test s;


        public EvbelixThread_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter counter = new Counter();
            // Offset 1: second affinity entry and the second quarter, for example [2,5) when the
            // total is 10.
            int observed_evbelix_ThreadOffset = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[observed_evbelix_ThreadOffset]);
            }

            line:
            while (true) {
                WorkerSync workerSync = L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int observed_evbelix_waitCheckpoint = 0;

                // We will run between the checkpoints until we hit the end
                int observed_evbelix_stride;
                for (observed_evbelix_stride = 0; observed_evbelix_stride < totalStride; observed_evbelix_stride += localStrideSize) {
                    // ... then we will do the tight loop on [all..all+localStrideSize).
                    evbelix_stride_actor2(observed_evbelix_stride, observed_evbelix_stride + localStrideSize);

                    // Wait for all threads to reach end of the stride.
                    observed_evbelix_waitCheckpoint += 4;
                    workerSync.awaitCheckpoint(observed_evbelix_waitCheckpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    break line;
                } else {
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    if (workerSync.tryStartUpdate()) {
                        // We have overrun the marker. It is our duty to recreate the synchronizer underneath.
                        // Other threads would simply see the refreshed synchronizer.
                        L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.control.stopping,
                                4,
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle
                        );
                    }

                    // Wait for the new work to appear with the new synchronization object:
                    workerSync.postUpdate();

                    // The loop then goes to workSync field again and re-reads it.
                }
            }
            return counter;
        }

        /**
         * Runs actor2 on each index in the range; unlike actor1 it does not read the result array.
         */
        private void evbelix_stride_actor2(int start, int end) {
            // This is the stride loop.
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int observed_evbelix_thisOffset = start;


            while (observed_evbelix_thisOffset < end) {
                L1_S2__S2__S2__S2_S1_Test s0;
                s0 = ss[observed_evbelix_thisOffset+0];
                s0.actor2();
                observed_evbelix_thisOffset++;
            }
        }

        /**
         * Clears the arrays and the extra test reference held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Main-run worker for actor3; same cycle as actor1, scoring the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test s;


        public EvbelixThread_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter counter = new Counter();
            // Offset 2: third affinity entry and the third quarter, for example [5,7) when the
            // total is 10.
            int observed_evbelix_ThreadOffset = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[observed_evbelix_ThreadOffset]);
            }

            line:
            while (true) {
                WorkerSync workerSync = L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int observed_evbelix_waitCheckpoint = 0;

                // We will run between the checkpoints until we hit the end
                int observed_evbelix_stride;
                for (observed_evbelix_stride = 0; observed_evbelix_stride < totalStride; observed_evbelix_stride += localStrideSize) {
                    // ... then we will do the tight loop on [all..all+localStrideSize).
                    evbelix_stride_actor3(observed_evbelix_stride, observed_evbelix_stride + localStrideSize);

                    // Wait for all threads to reach end of the stride.
                    observed_evbelix_waitCheckpoint += 4;
                    workerSync.awaitCheckpoint(observed_evbelix_waitCheckpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    break line;
                } else {
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    if (workerSync.tryStartUpdate()) {
                        // We have overrun the marker. It is our duty to recreate the synchronizer underneath.
                        // Other threads would simply see the refreshed synchronizer.
                        L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.control.stopping,
                                4,
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle
                        );
                    }

                    // Wait for the new work to appear with the new synchronization object:
                    workerSync.postUpdate();

                    // The loop then goes to workSync field again and re-reads it.
                }
            }
            return counter;
        }

        /**
         * Runs actor3 on each index in the range with no result argument.
         */
        private void evbelix_stride_actor3(int start, int end) {
            // This is the stride loop.
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int observed_evbelix_thisOffset = start;


            while (observed_evbelix_thisOffset < end) {
                L1_S2__S2__S2__S2_S1_Test s0;
                s0 = ss[observed_evbelix_thisOffset+0];
                s0.actor3();
                observed_evbelix_thisOffset++;
            }
        }

        /**
         * Clears the arrays and the extra test reference held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Main-run worker for actor4; same cycle as actor1, scoring the last quarter, whose end is
     * always the full total.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test s;


        public EvbelixThread_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter counter = new Counter();
            // Offset 3: fourth affinity entry and the last quarter, for example [7,10) when the
            // total is 10.
            int observed_evbelix_ThreadOffset = 3;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[observed_evbelix_ThreadOffset]);
            }

            line:
            while (true) {
                WorkerSync workerSync = L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int observed_evbelix_waitCheckpoint = 0;

                // We will run between the checkpoints until we hit the end
                int observed_evbelix_stride;
                for (observed_evbelix_stride = 0; observed_evbelix_stride < totalStride; observed_evbelix_stride += localStrideSize) {
                    // ... then we will do the tight loop on [all..all+localStrideSize).
                    evbelix_stride_actor4(observed_evbelix_stride, observed_evbelix_stride + localStrideSize);

                    // Wait for all threads to reach end of the stride.
                    observed_evbelix_waitCheckpoint += 4;
                    workerSync.awaitCheckpoint(observed_evbelix_waitCheckpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    break line;
                } else {
                    evbelix_consume_reinit(counter, this.ss, this.rs, null, totalStride, observed_evbelix_ThreadOffset);
                    if (workerSync.tryStartUpdate()) {
                        // We have overrun the marker. It is our duty to recreate the synchronizer underneath.
                        // Other threads would simply see the refreshed synchronizer.
                        L1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.control.stopping,
                                4,
                                L1_S2__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle
                        );
                    }

                    // Wait for the new work to appear with the new synchronization object:
                    workerSync.postUpdate();

                    // The loop then goes to workSync field again and re-reads it.
                }
            }
            return counter;
        }

        /**
         * Runs actor4 on each index in the range with no result argument.
         */
        private void evbelix_stride_actor4(int start, int end) {
            // This is the stride loop.
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int observed_evbelix_thisOffset = start;


            while (observed_evbelix_thisOffset < end) {
                L1_S2__S2__S2__S2_S1_Test s0;
                s0 = ss[observed_evbelix_thisOffset+0];
                s0.actor4();
                observed_evbelix_thisOffset++;
            }
        }

        /**
         * Clears the arrays and the extra test reference held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
