/*
 * Drives L1_L1__S1_L2__S2_Test in two phases. sanityCheck first runs each actor once on one shared
 * instance, then lets adjustStrideCount size the strides by timing whole batches. internalRun then
 * builds one array of state instances and one of results, and starts three workers that each run
 * one actor over every index, stride by stride. It returns those workers while they are still
 * running. Between strides the workers meet at WorkerSync checkpoints; between rounds each one
 * arbitrates, records and resets its own third of the indices, and one of them installs the next
 * WorkerSync, which carries the stop flag.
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

/**
 * Runs the three actors of L1_L1__S1_L2__S2_Test on separate threads over arrays of independent
 * trials. The rounds are separated by WorkerSync checkpoints, and each arbitrated result is
 * counted.
 */
public final class L1_L1__S1_L2__S2_Test_evbelix extends Runner<IIIII_Result> {

    /**
     * Volatile because one worker replaces it between rounds while the other workers read it.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_L2__S2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        // The API check goes first, so an actor that throws stops the run before any sizing
        // batches are built; both steps record into the same result counter.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 once on s with r; a throwable it raises is read back through throwable() after
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_L2__S2_Test t;
        L1_L1__S1_L2__S2_Test s;
        /**
         * r is the single result that all three API check threads write into.
         */
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_L2__S2_Test t, L1_L1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references so the instance and result can be collected after the check.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_L2__S2_Test t;
        L1_L1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_L2__S2_Test t, L1_L1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Calls actor3, which takes no result, so r is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_L2__S2_Test t;
        L1_L1__S1_L2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_L2__S2_Test t, L1_L1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs each actor once against a single shared instance so that exceptions surface early. The
     * first throwable in join order is rethrown. The arbiter runs only after all three threads
     * have been joined.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        // One instance and one result are shared by all three threads, so the actors contend on
        // the same fields in this check.
        L1_L1__S1_L2__S2_Test s = new L1_L1__S1_L2__S2_Test();

        IIIII_Result r = new IIIII_Result();

        // The first argument is null because internalRun only uses s and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads start before the first join, so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();

        t1.join();
        // If t1 threw, the method leaves before t2 and t3 are joined or purged.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // purge is reached only after a join that found no throwable.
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

        // Joining all three threads gives this thread a happens-before edge to every actor write,
        // so the arbiter sees the final values.
        s.arbiter(r);
        // Recorded once with count 1, so the API check adds a single sample to result.
        result.record(r, 1L);
    }

    /**
     * Runs actor1 over indices 0 to size - 1 and returns the allocation difference around that
     * loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;

        /**
         * size must not exceed either array's length, or the loop throws.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // Only allocation reported around the loop is returned, so thread setup is not
            // counted.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor3 on each instance; rs is held, but the loop does not read it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Passed to adjustStrideCount; it records every trial it runs into result, so sizing batches
     * also count toward the outcome totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> result;

        public TestResourceEstimator(Counter<IIIII_Result> result) {
            this.result = result;
        }

        /**
         * Builds size fresh trials, runs the three actors over all of them on separate threads,
         * then arbitrates and records each trial. Allocated bytes go into sizes[0]: each actor
         * thread's own count plus this thread's total. Elapsed nanoseconds go into sizes[1].
         */
        public void runWith(int size, long[] sizes) {
            // Timing and allocation start before the arrays are built, so setup is counted in both
            // totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1_L2__S2_Test[] ss = new L1_L1__S1_L2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            // Each index gets a fresh state and result, so trials share no fields; with size 0 the
            // loops are empty, but the three threads still start and are joined.
            for (int c = 0; c < size; c++) {
                L1_L1__S1_L2__S2_Test s = new L1_L1__S1_L2__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's result and purge and moves on to the next
            // thread.
            try {
                t1.join();
                sizes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignore) {}

            try {
                t2.join();
                sizes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignore) {}

            try {
                t3.join();
                sizes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignore) {}

            // Arbitration waits for all three joins, so every actor write is visible.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Recording is a separate pass after all arbiter calls; each trial adds count 1.
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1L);
            }
            
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Adds rather than sets, so totals build up across calls on the same sizes array,
            // which needs at least two entries.
            sizes[0] += (endAlloc - startAlloc);
            sizes[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        // The estimator runs trials of a given size and reports the cost, which adjustStrideCount
        // uses to set the stride count.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every index has its own state and result object, so each index is one independent trial.
        // One round covers strideCount strides of strideSize trials.
        int size = config.strideSize * config.strideCount;
        // All three workers share these two arrays; within a round every actor calls into each
        // index, and the state fields are what the actors race on.
        L1_L1__S1_L2__S2_Test[] ss = new L1_L1__S1_L2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1__S1_L2__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The 3 here is the number of actor threads started below. Stopping starts false, so the
        // workers always run at least one full round.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before any worker starts, since the end of this method leaves it true and each
        // new WorkerSync copies it.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Whatever happens with thread binding, continue tests anyway...
            }
        }

        ArrayList<CounterThread<IIIII_Result>> ts = new ArrayList<CounterThread<IIIII_Result>>(3);

        // The third argument is null; the workers only store test and clear it in purge.
        CounterThread<IIIII_Result> t1 = new EvbelixThread_actor1(ss, rs, null);
        CounterThread<IIIII_Result> t2 = new EvbelixThread_actor2(ss, rs, null);
        CounterThread<IIIII_Result> t3 = new EvbelixThread_actor3(ss, rs, null);

        ts.add(t1);
        ts.add(t2);
        ts.add(t3);

        for (CounterThread t : ts) {
            t.start();
        }

        // Workers run while this thread sleeps. Setting control.stopping afterwards only reaches
        // the WorkerSync made for the next round, so workers finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
            }
        }

        // Returns without joining, so the caller gets threads that keep running until they finish
        // a round whose WorkerSync was built from the true flag.
        control.stopping = true;
        return ts;
    }

    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2_Test s, int size, int part) {
        // Splits [0, size) into three contiguous slices, one per actor thread, chosen by part 0, 1
        // or 2. For size 10 the slices are 0-3, 3-6 and 6-10. Multiplying before dividing makes
        // the slices meet exactly and cover every index even when size is not a multiple of 3.
        int nextElement = (part * size) / 3;
        int nextTouch = ((part + 1) * size) / 3;
        // Arbitrates and records each index of the slice once with count 1; unlike the reinit
        // pass, it leaves the state and result fields as they are.
        for (int c = nextElement; c < nextTouch; c++){
            IIIII_Result r = rs[c];
            L1_L1__S1_L2__S2_Test s2 = ss[c];
            s2.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Runs between rounds over this thread's slice. Each trial is arbitrated and recorded first,
     * then its state fields and result fields are zeroed so the next round starts from the initial
     * values. Recording must stay before the result is cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2_Test s, int size, int part) {
        // Same slice split as the final pass: for size 9, part 1 covers indices 3 to 5.
        int nextElement = (part * size) / 3;
        int nextTouch = ((part + 1) * size) / 3;
        for (int c = nextElement; c < nextTouch; c++){
            IIIII_Result r = rs[c];
            L1_L1__S1_L2__S2_Test s2 = ss[c];
            s2.arbiter(r);
            // Zeroing comes after arbiter, so the arbiter reads the round's final x1 and x2; 0
            // matches a new instance's int defaults.
            s2.x1 = 0;
            s2.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1. It consumes slice 0 of the trials between rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        /**
         * Both arrays are the ones internalRun built, shared with the other two workers.
         */
        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            // Returns only after a stop round has been consumed; the counter then holds every
            // round's slice 0 results.
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Read once per call, so every round uses the same size and stride.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            // One counter serves the whole run; every round's consume pass adds to it.
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Each actor binds to its own slot of localAffinityMap: 0, 1 or 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true){
                // The field is read once per round so every checkpoint in this round waits on the
                // same object, even after another worker installs the next one.
                WorkerSync s = workerSync;
                // p restarts at 0 because each round has a new WorkerSync; with strideCount 4 it
                // takes the values 3, 6, 9 and 12.
                int p = 0;

                // Every worker walks all size indices in the same stride order; only the consume
                // passes split them into thirds.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The value passed to awaitCheckpoint rises by 3 per stride, matching the 3
                    // workers given to WorkerSync. The step here, the WorkerSync count and the
                    // thirds used when consuming must all change together with the number of
                    // actors.
                    p += 3;
                    s.awaitCheckpoint(p);
                }
                
                // Stopping is only checked at round end, after every stride has run, so the last
                // round is always complete. Its results are counted but not reset because the
                // arrays are not reused.
                if (s.stopping) {
                    // Part 0 is the first third; the other two workers take parts 1 and 2 of the
                    // same arrays.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Runs only when the round is not the last; the reset gives the next round fresh
                // trials in the same objects.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate succeeds installs the next WorkerSync.
                // That object carries control.stopping, which makes the following round the last
                // once the run time has passed.
                if (s.tryStartUpdate()) {
                    // will be awaited on next iteration
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it installed the new WorkerSync.
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on indices from to to - 1, pairing each state with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            L1_L1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            // The upper bound never exceeds size because size is a whole number of strides.
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trapValue = r.evbelix_trap;

                s.actor1(r);
            }
        }


        /**
         * Drops the array and test references so they can be collected after the counter is
         * returned.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * Worker for actor2: same round loop as the actor1 worker, but it binds to localAffinityMap[1]
     * and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true){
                WorkerSync s = workerSync;
                int p = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    p += 3;
                    s.awaitCheckpoint(p);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // Only the update winner writes workerSync; the others keep their local s for
                // postUpdate.
                if (s.tryStartUpdate()) {
                    // will be awaited on next iteration
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(final int from, final int to) {
            L1_L1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trapValue = r.evbelix_trap;

                s.actor2(r);
            }
        }


        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * Worker for actor3: same round loop, binding to localAffinityMap[2] and consuming slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true){
                WorkerSync s = workerSync;
                int p = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    p += 3;
                    s.awaitCheckpoint(p);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    // will be awaited on next iteration
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(final int from, final int to) {
            L1_L1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            // actor3 takes no result, so rs is held here, but this loop reads only ss.
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2_Test s = ss[c];

                s.actor3();
            }
        }


        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    
}
